/*
 * Receives the reply text a bridge handler produces for a message from the page.
 */
package com.galvolix.sdk.jsbridge;

public interface ResponseCallback {
    void onResponse(String data);
}
