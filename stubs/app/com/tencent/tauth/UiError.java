// Stand-in for the QQ share SDK, which no registry serves: only what the app calls.
package com.tencent.tauth;

public class UiError {
    public final String errorMessage;

    public UiError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
