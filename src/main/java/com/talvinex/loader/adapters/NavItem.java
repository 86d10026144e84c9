/*
 * One menu row: htmlText is parsed as HTML for the icon, text is the label.
 */
package com.talvinex.loader.adapters;

@SuppressWarnings("unused")
public class NavItem {

    public String htmlText;
    public String text;

}
