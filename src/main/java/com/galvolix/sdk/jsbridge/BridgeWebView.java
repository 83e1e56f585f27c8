package com.galvolix.sdk.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A WebView joined to native code. The page signals with a kk:// URL, native asks for its queue,
 * and the page answers with kk://return/{function}/{data}. Messages are BridgeMessage JSON; those
 * without a handler name go to the default handler, and answers go back by responseId.
 */
public class BridgeWebView extends WebView {
    private static final String FETCH_QUEUE = "_fetchQueue";

    private Map<String, ResponseCallback> responseCallbacks = new HashMap<String, ResponseCallback>();
    private Map<String, BridgeHandler> messageHandlers = new HashMap<String, BridgeHandler>();
    private BridgeHandler defaultHandler = new DefaultBridgeHandler();
    /**
     * Messages sent before the page has finished loading; null once they have been dispatched.
     */
    private List<BridgeMessage> startupMessage = new ArrayList<BridgeMessage>();

    public BridgeWebView(Context context) {
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new BridgeWebViewClient(this, null));
    }

    /**
     * Names the bridge script that is loaded from the installed scripts once a page has finished.
     */
    public void setExJs(String js) {
        setWebViewClient(new BridgeWebViewClient(this, js));
    }

    public List<BridgeMessage> getStartupMessage() {
        return startupMessage;
    }

    public void setStartupMessage(List<BridgeMessage> startupMessage) {
        this.startupMessage = startupMessage;
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handler != null) {
            messageHandlers.put(handlerName, handler);
        }
    }

    public void callHandler(String handlerName, String data) {
        BridgeMessage m = new BridgeMessage();
        m.setHandlerName(handlerName);
        m.setData(data);
        queueMessage(m);
    }

    public void callHandlerWithoutData(String handlerName) {
        callHandler(handlerName, null);
    }

    private void queueMessage(BridgeMessage m) {
        if (startupMessage != null) {
            startupMessage.add(m);
        } else {
            dispatchMessage(m);
        }
    }

    /**
     * Hands one message to the page's bridge script, from the main thread.
     */
    void dispatchMessage(BridgeMessage m) {
        String json = m.toJson().replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n");
        final String script = "javascript:WebViewJavascriptBridge._handleMessageFromNative('" + json + "');";
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            loadUrl(script);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    loadUrl(script);
                }
            });
        }
    }

    /**
     * Asks the page for the messages it has queued; they come back through handleReturnData.
     */
    void flushMessageQueue() {
        responseCallbacks.put(FETCH_QUEUE, new ResponseCallback() {
            @Override
            public void onResponse(String data) {
                for (BridgeMessage m : BridgeMessage.parseList(data)) {
                    handleMessage(m);
                }
            }
        });
        loadUrl("javascript:WebViewJavascriptBridge." + FETCH_QUEUE + "();");
    }

    private void handleMessage(BridgeMessage m) {
        if (m.getResponseId() != null) {
            ResponseCallback callback = responseCallbacks.remove(m.getResponseId());
            if (callback != null) {
                callback.onResponse(m.getResponseData());
            }
            return;
        }
        ResponseCallback responseFunction = null;
        final String callbackId = m.getCallbackId();
        if (callbackId != null) {
            responseFunction = new ResponseCallback() {
                @Override
                public void onResponse(String data) {
                    BridgeMessage response = new BridgeMessage();
                    response.setResponseId(callbackId);
                    response.setResponseData(data);
                    queueMessage(response);
                }
            };
        }
        BridgeHandler handler = m.getHandlerName() != null ? messageHandlers.get(m.getHandlerName()) : defaultHandler;
        if (handler != null) {
            handler.handle(m.getData(), responseFunction);
        }
    }

    /**
     * url is kk://return/{function}/{data}, already decoded.
     */
    void handleReturnData(String url) {
        String rest = url.substring("kk://return/".length());
        int slash = rest.indexOf('/');
        String function = slash < 0 ? rest : rest.substring(0, slash);
        String data = slash < 0 ? "" : rest.substring(slash + 1);
        ResponseCallback callback = responseCallbacks.remove(function);
        if (callback != null) {
            callback.onResponse(data);
        }
    }
}
