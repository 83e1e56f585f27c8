// Stand-in for the QQ share SDK, which no registry serves: only what the app calls.
package com.tencent.tauth;

public class UiError {
    /**
     * The error message.
     */
    public final String b;

    public UiError(String message) {
        this.b = message;
    }
}
