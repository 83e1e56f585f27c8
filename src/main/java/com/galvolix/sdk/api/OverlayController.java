/*
 * Static hub shared by the floating entry and the host app. attach must run first, because it sets
 * the application context, preferences and handler that setPendingUrl and consumeClick use. A
 * payload set by the host shows the entry's new-game point. A tap clears the payload, stores
 * "is_click" in preferences and restores the default icon. View changes go through OverlayHandler,
 * which uses the looper of the thread that called attach.
 */
package com.galvolix.sdk.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.galvolix.common.Callback;
import com.talvetix.android.im.R;

public class OverlayController {
    private static final String tag = "a";
    private static Callback noop = new Callback() {
    };

    private static Callback emptyCallback = new Callback() {
    };

    private static Context appContext;
    private static String pendingUrl;
    private static OverlayHandler handler;
    private static SharedPreferences prefs;

    private OverlayController() {
    }

    /**
     * Called by the floating entry once it is inflated: its icon and its new-game point become the
     * views that the handler updates.
     */
    static void attach(Context context, View iconView, View contentView) {
        appContext = context.getApplicationContext();
        // Kept so consumeClick can write the "is_click" flag without needing a context.
        prefs = appContext.getSharedPreferences("galvolix_api", Context.MODE_PRIVATE);
        // Each attach creates a new handler, so a re-inflated entry replaces the views that later
        // messages update.
        handler = new OverlayHandler();
        handler.iconView = iconView;
        handler.contentView = contentView;
    }

    /**
     * Hands the entry a pending game (JSON with "click_page" and "game_info") that the next tap
     * opens; the new-game point shows until then.
     */
    public static void setPendingUrl(String url) {
        // The payload is read on the next tap; the message only makes the new-game point visible.
        pendingUrl = url;
        handler.sendEmptyMessage(OverlayHandler.what_new_game);
    }

    static String getPendingUrl() {
        return pendingUrl;
    }

    static void consumeClick() {
        pendingUrl = null;
        // commit writes synchronously on the calling thread, so the flag is stored before the icon
        // reset is queued.
        prefs.edit().putBoolean("is_click", true).commit();
        handler.sendEmptyMessage(OverlayHandler.what_click);
    }

    static class OverlayHandler extends Handler {
        /**
         * Message codes. what_switch sets the icon from encoded image bytes in msg.obj,
         * what_new_game shows the point, and what_click restores the icon and hides the point.
         */
        static final int what_switch = 0;
        static final int what_new_game = 1;
        static final int what_click = 2;

        private View iconView;
        private View contentView;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case OverlayHandler.what_switch:
                    // A what_switch message whose obj is not a byte array leaves the icon
                    // unchanged.
                    if (msg.obj instanceof byte[]) {
                        byte[] bytes = (byte[]) msg.obj;
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        Drawable drawable = new BitmapDrawable(appContext.getResources(), bitmap);
                        iconView.setBackground(drawable);
                    }
                    break;
                case OverlayHandler.what_new_game:
                    contentView.setVisibility(View.VISIBLE);
                    break;
                case OverlayHandler.what_click:
                    iconView.setBackgroundResource(R.drawable.galvolix_icon);
                    contentView.setVisibility(View.GONE);
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
