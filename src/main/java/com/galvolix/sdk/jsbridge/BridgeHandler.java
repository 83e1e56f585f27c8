/*
 * Handles the data of one message from the page and replies through the given callback.
 */
package com.galvolix.sdk.jsbridge;

public interface BridgeHandler {

    void handle(String data, ResponseCallback function);
}
