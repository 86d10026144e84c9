/*
 * Lets other code push a changed profile name and image to the header.
 */
package com.talvinex.loader.Utils;

/**
 * Implemented by the activity that shows the profile header; an empty argument means that part did
 * not change.
 */
public interface ProfileListener {
    void updateUserHeader(String profileName, String profileImage);
}
