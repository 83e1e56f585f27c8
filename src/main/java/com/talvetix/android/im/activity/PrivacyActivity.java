/*
 * Loads the page in a plain WebView placed in the titled content frame.
 */
package com.talvetix.android.im.activity;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talvetix.android.im.R;

/**
 * Shows the page of the "url" extra under the "title" extra.
 */
public class PrivacyActivity extends TitledActivity {

    @Override
    protected String getTitleText() {
        return getIntent().getStringExtra("title");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // Setting a WebViewClient keeps link navigation inside this WebView; JavaScript is left at
        // the WebView default, which is off.
        webView.setWebViewClient(new WebViewClient());
        ((ViewGroup) findViewById(R.id.id_layout_titled_content)).addView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
