/*
 * Fallback handler that ignores the incoming data and answers any non-null callback with a fixed
 * text.
 */
package com.galvolix.sdk.jsbridge;

public class DefaultBridgeHandler implements BridgeHandler {

    String handlerName = "DefaultHandler";

    @Override
    public void handle(String data, ResponseCallback function) {
        if (function != null) {
            function.onResponse("DefaultHandler response data");
        }
    }
}
