/*
 * Shows a privacy policy web page inside a fragment. A progress view and the WebView swap
 * visibility as each page starts and finishes loading, and the LandingPage toolbar title is set
 * whenever the fragment resumes. A single instance is kept in a static field and handed out by
 * getInstance.
 */
package com.talvinex.loader.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.loaderuser.R;
import com.talvinex.loader.Activities.LandingPage;

public class PrivacyPolicyFragment extends Fragment {

    /**
     * Holds the one fragment that getInstance hands out. It stays set after first use, so every
     * later call returns that same object.
     */
    public static PrivacyPolicyFragment instance = null;

    /**
     * Creates the fragment lazily on the first call. No arguments bundle is set, so onCreateView
     * needs nothing passed in.
     */
    public static PrivacyPolicyFragment getInstance() {
        if (instance == null) {
            instance = new PrivacyPolicyFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflateView, ViewGroup view, Bundle bundle){
        // Passing false leaves attachment to the fragment machinery. The container only provides
        // layout parameters here.
        final View rootView = inflateView.inflate(R.layout.fragment_web_page_view, view, false);

        final WebView webView = (WebView) rootView.findViewById(R.id.webpageview_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // The client swaps the progress view and the WebView on each navigation, not just the
        // first load.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                rootView.findViewById(R.id.webpageview_progress).setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Hiding the WebView until onPageFinished keeps a half-loaded page from showing
                // under the progress view.
                webView.setVisibility(View.GONE);
                rootView.findViewById(R.id.webpageview_progress).setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returns the default decision, so links stay inside this WebView instead of
                // opening another app.
                return super.shouldOverrideUrlLoading(view, url);
            }

        });
        webView.loadUrl("https://website.example/privacypolicy.php");

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar title is a static field on LandingPage, so it is set again every time onResume()
        // runs.
        LandingPage.toolbarActivityName.setText("Privacy Policy");
    }

}
