package com.galvolix.sdk.jsbridge;

import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class BridgeWebViewClient extends WebViewClient {
    private BridgeWebView bridge;
    /**
     * Script name injected in place of the default bridge script; when it is null,
     * WebViewJavascriptBridge.js is loaded instead.
     */
    private String injectedScript = null;

    public BridgeWebViewClient(BridgeWebView webView, String js) {
        this.bridge = webView;
        injectedScript = js;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // Loaded on every finished page, before the bridge script.
        BridgeUtil.loadScript(view, "KKWebSocket", true);

        if (injectedScript != null) {
            BridgeUtil.loadScript(view, injectedScript, true);
        } else {
            BridgeUtil.loadScript(view, "WebViewJavascriptBridge.js", false);
        }
        if (bridge.getStartupMessage() != null) {
            for (BridgeMessage m : bridge.getStartupMessage()) {
                bridge.dispatchMessage(m);
            }
            // Clears the startup queue so a later page load does not deliver the same messages
            // again.
            bridge.setStartupMessage(null);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // On N and later the URL is decoded and matched like the string overload; below N the
        // request falls through to the default handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String url = request.getUrl().toString();
            try {
                url = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (url.startsWith("kk://return/")) {
                bridge.handleReturnData(url);
                return true;
            } else if (url.startsWith("kk://")) {
                bridge.flushMessageQueue();
                return true;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            url = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        //仔细看到数据是封装在 kk://return/{function}/returncontentdata格式的url中
        if (url.startsWith("kk://return/")) {
            bridge.handleReturnData(url);
            return true;
        } else if (url.startsWith("kk://")) {
            bridge.flushMessageQueue();
            return true;
        }
        // Returning false lets the WebView load every other URL itself.
        return false;
    }
}
