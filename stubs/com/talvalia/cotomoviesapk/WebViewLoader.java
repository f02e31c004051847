/*
 * Stand-in for the ad service's web view loader, which is not rebuilt here: it loads no ad into
 * the web view, so it never reports back.
 */
package com.talvalia.cotomoviesapk;

import android.content.Context;
import android.webkit.WebView;

public class WebViewLoader {

    public interface WebViewCallback {
        void onFinished();
    }

    public WebViewLoader(Context context, WebView webView, WebViewCallback callback) {
    }
}
