/*
 * Loads a remote rate page into a WebView and toggles a progress view against it during loading.
 * The WebViewClient hides the page and shows the progress view whenever a page starts, then shows
 * the page and hides the progress view when it finishes. getInstance returns one lazily created
 * shared instance, and onResume puts this screen's title on the landing page's static toolbar
 * label.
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

public class RateCardFragment extends Fragment
{
    public static RateCardFragment instance = null;

    public static RateCardFragment getInstance()
    {
        // Lazily created once and then reused, so every caller receives the same object; the
        // public static field can be overwritten elsewhere.
        if (instance == null)
            instance = new RateCardFragment();
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(R.layout.fragment_web_page_view, container, false);
        final WebView webView = (WebView) rootView.findViewById(R.id.webpageview_webview);
        // Enabled before the first loadUrl call so that scripts on the loaded page run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                // Looked up through the rootView captured from this onCreateView call, so the
                // callback always acts on the layout inflated here.
                rootView.findViewById(R.id.webpageview_progress).setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                // Fires on every navigation inside the view, so following a link hides the page
                // again until that page finishes.
                webView.setVisibility(View.GONE);
                rootView.findViewById(R.id.webpageview_progress).setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Defers to the base WebViewClient, so followed links load inside this WebView and
                // still pass through the start and finish callbacks.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        webView.loadUrl("https://haulway.example/ratecard.php");
        return rootView;
    }

    // Sets the toolbar title for this screen
    @Override
    public void onResume()
    {
        super.onResume();
        // Relies on LandingPage having already bound its static toolbar label before this fragment
        // is resumed.
        LandingPage.toolbarActivityName.setText("Fair Estimation");
    }
}
