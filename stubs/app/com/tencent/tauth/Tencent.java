// Stand-in for the QQ share SDK, which no registry serves: only what the app calls. It hands the
// share to the QQ app when that is installed, and otherwise reports through onError that QQ is not
// on the phone.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener);
    }

    private void share(Activity activity, Bundle params, IUiListener listener) {
        try {
            activity.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
        } catch (Exception e) {
            listener.onError(new UiError("QQ is not installed on this phone"));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(QQ_PACKAGE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, params.getString("title"));
        intent.putExtra(Intent.EXTRA_TEXT, params.getString("summary") + " " + params.getString("targetUrl"));
        activity.startActivity(intent);
        listener.onComplete(null);
    }
}
