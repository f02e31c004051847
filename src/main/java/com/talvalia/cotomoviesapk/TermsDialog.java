package com.talvalia.cotomoviesapk;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;

/**
 * The terms and conditions: a web view showing the given url.
 */
public class TermsDialog extends AlertDialog.Builder {

    public TermsDialog(Context context, String url) {
        super(context);
        WebView webView = new WebView(context);
        webView.loadUrl(url);
        setView(webView);
    }
}
