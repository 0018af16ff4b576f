/*
 * Keeps the owning BTWebView's zoom level current: each time the WebView reports a new scale, it
 * is copied into that view's mCurrentScale field.
 */
package com.lanrito.androidwebviewselection;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BTWebViewClient extends WebViewClient {
    private final BTWebView btWebView;

    public BTWebViewClient(BTWebView btWebView) {
        this.btWebView = btWebView;
    }

    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        btWebView.mCurrentScale = newScale;
    }

}
