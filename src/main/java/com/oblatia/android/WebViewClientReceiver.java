package com.oblatia.android;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * MainActivity's WebView client: shows the offline view when the main page fails to load, and
 * clears MainActivity.isShowingOffline when a page starts loading.
 */
public class WebViewClientReceiver extends WebViewClient {
    private MainActivity activity;

    WebViewClientReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        MainActivity.isShowingOffline = false;
    }

    // The WebView calls this form only for the main frame; newer WebViews reach it through the
    // default onReceivedError(WebView, WebResourceRequest, WebResourceError).
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        MainActivity.isShowingOffline = true;
        activity.findViewById(R.id.linearLayout).setVisibility(View.VISIBLE);
    }
}
