/*
 * Shows a web page inside a WebView with JavaScript enabled, hiding the WebView behind a progress
 * view while each page loads. One instance is created lazily and then shared through
 * getInstance(). On each resume it sets the title text on LandingPage's static toolbar view.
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

public class AboutUsFragment extends Fragment {

    /**
     * Created on first getInstance() call and reused by every later call, with no synchronization.
     */
    public static AboutUsFragment instance = null;

    public static AboutUsFragment getInstance() {
        if (instance == null) {
            instance = new AboutUsFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_web_page_view, container, false);
        final WebView webView = (WebView) rootView.findViewById(R.id.webpageview_webview);
        webView.getSettings().setJavaScriptEnabled(true);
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
                // Each page start hides the WebView and shows the progress view, and
                // onPageFinished reverses this, so every navigation inside the WebView shows the
                // spinner.
                webView.setVisibility(View.GONE);
                rootView.findViewById(R.id.webpageview_progress).setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The default WebViewClient result is false, so links load inside this WebView
                // rather than in another app.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        // The page starts loading as soon as the view is created, and the progress toggling above
        // covers this first load too.
        webView.loadUrl("https://company.example/aboutus.php");
        return rootView;
    }

    // Updates the toolbar title.
    @Override
    public void onResume() {
        super.onResume();
        LandingPage.toolbarActivityName.setText("About Us");
    }
}
