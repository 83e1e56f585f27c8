package com.galvolix.sdk.jsbridge;

import android.util.Log;
import android.webkit.WebView;

import com.talvetix.android.im.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

public class BridgeUtil {
    private static final String TAG = "BridgeUtil";

    /**
     * Runs a bridge script in the page: with installed true, name.js from the installed scripts
     * folder; otherwise the asset called name. A missing script is logged and skipped.
     */
    public static void loadScript(WebView view, String name, boolean installed) {
        try {
            InputStream in = installed ? new FileInputStream(AppUtils.getJsbDir(view.getContext()) + name + ".js")
                    : view.getContext().getAssets().open(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int read;
            while ((read = in.read(buf)) != -1) {
                out.write(buf, 0, read);
            }
            in.close();
            view.loadUrl("javascript:" + out.toString("UTF-8"));
        } catch (Exception e) {
            Log.e(TAG, "script " + name + " not loaded: " + e.getMessage());
        }
    }
}
