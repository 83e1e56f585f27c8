// Stand-in for the QQ share SDK, which no registry serves: only what the app calls.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
