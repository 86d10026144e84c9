/*
 * Shows a contact phone number and email address read from LandingPage's static fields and makes
 * both tappable. Tapping the number opens the dialer with it filled in. Tapping the email builds a
 * send intent and opens Gmail directly if it is installed, or otherwise a chooser. One instance is
 * created lazily and then shared through getInstance(), and each resume sets the toolbar title.
 */
package com.talvinex.loader.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loaderuser.R;
import com.talvinex.loader.Activities.LandingPage;

public class ContactUsFragment extends Fragment {

    /**
     * Created on first getInstance() call and reused by every later call, with no synchronization.
     */
    public static ContactUsFragment instance = null;

    public static ContactUsFragment getInstance() {
        if (instance == null) {
            instance = new ContactUsFragment();
        }
        return instance;
    }

    /**
     * Returns true when PackageManager can find the package, and false when it throws
     * NameNotFoundException; it relies on getActivity(), so it only works while the fragment is
     * attached.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getActivity().getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_us, container, false);
        ((TextView)view.findViewById(R.id.contactus_mobile)).setText(LandingPage.contactNumber);
        ((TextView)view.findViewById(R.id.contactus_email)).setText(LandingPage.contactEmail);
        view.findViewById(R.id.contactus_mobile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is read again at click time, so it reflects LandingPage.contactNumber
                // as it is then, not as it was when the view was built.
                Uri number = Uri.parse("tel:" + LandingPage.contactNumber);
                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call.
                Intent phoneIntent = new Intent(Intent.ACTION_DIAL, number);
                startActivity(phoneIntent);
            }
        });
        view.findViewById(R.id.contactus_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type limits the handlers offered to apps that send email.
                emailIntent.setType("message/rfc822");
                // EXTRA_EMAIL takes an array of recipient addresses, here holding just the one
                // contact address.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new  String[] {LandingPage.contactEmail});
                // When Gmail is present the intent is bound to its package, which skips the
                // chooser.
                if (isPackageInstalled("com.google.android.gm")) {
                    emailIntent.setPackage("com.google.android.gm");
                    startActivity(emailIntent);
                } else {
                    // Without Gmail the user picks any app that handles the email intent, under
                    // the given chooser title.
                    startActivity(Intent.createChooser(emailIntent, "Send Email Using..."));
                }
            }
        });
        return view;
    }

    // Updates the toolbar title.
    @Override
    public void onResume() {
        super.onResume();
        LandingPage.toolbarActivityName.setText("Contact Us");
    }
}
