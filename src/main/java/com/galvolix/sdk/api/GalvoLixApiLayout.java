/*
 * Floating, draggable entry button that opens the game activity when tapped. Once it is inflated,
 * it hands its icon and its new-game point to OverlayController. Later it reads the pending game
 * from that class and reports each tap back to it. dispatchTouchEvent tells a tap from a drag: a
 * move farther than half the view's width or height starts a drag, and the drag shifts the view's
 * FrameLayout margins. On release, a tap opens the activity, and either way the view snaps to the
 * nearer side of its parent.
 */
package com.galvolix.sdk.api;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.talvetix.android.im.R;
import com.talvetix.android.im.activity.GalvoLixActivity;
import com.talvetix.android.im.util.LayoutHelper;

import org.json.JSONObject;

public class GalvoLixApiLayout extends RelativeLayout {

    /**
     * Raw screen coordinates of the last touch point. Each drag step moves the view by the change
     * from these values, and they are reset to -1 on release.
     */
    private float lastTouchX, lastTouchY;
    /**
     * Set once a gesture passes the drag threshold and kept until release, so the rest of that
     * gesture keeps dragging and the release is not treated as a tap.
     */
    private boolean dragging = false;

    public GalvoLixApiLayout(Context context) {
        super(context);
    }

    public GalvoLixApiLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalvoLixApiLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both views must exist in the inflated layout, because OverlayController's handler later
        // changes them directly.
        OverlayController.attach(getContext(), findViewById(R.id.id_kk_game_entry_icon), findViewById(R.id.id_kk_game_new_game_point));
    }

    /**
     * Starts the game activity from the pending payload, adding FLAG_ACTIVITY_NEW_TASK because the
     * context need not be an activity. With no payload, or with click_page 0, it opens the
     * platform page. With click_page 1 it also passes game_info as a JSON string extra. Any other
     * click_page value, or a payload that fails to parse, starts nothing.
     */
    private void openGameActivity() {
        String url = OverlayController.getPendingUrl();
        if (url != null) {
            try {
                JSONObject mapObj = new JSONObject(url);
                if (mapObj != null && mapObj.has("click_page")) {
                    int urlType = mapObj.getInt("click_page");
                    Intent refLinkIntent = new Intent();
                    refLinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    if (urlType == 0) { // --- 直接打开游戏平台
                        refLinkIntent.setClass(getContext(), GalvoLixActivity.class);
                        getContext().startActivity(refLinkIntent);
                    } else if (urlType == 1) { // --- 直接打开游戏 或广告链接
                        if (mapObj.has("game_info")) {
                            JSONObject mapItem = mapObj.getJSONObject("game_info");
                            refLinkIntent.putExtra("game_info", mapItem.toString());
                        }
                        refLinkIntent.setClass(getContext(), GalvoLixActivity.class);
                        getContext().startActivity(refLinkIntent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else { // --- 直接打开游戏平台
            Intent refLinkIntent = new Intent();
            refLinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            refLinkIntent.setClass(getContext(), GalvoLixActivity.class);
            getContext().startActivity(refLinkIntent);
        }
        // Runs after every path, including a JSON failure, so the payload is cleared and the
        // new-game point hidden even when no activity was started.
        OverlayController.consumeClick();
    }

    /**
     * Adds the finger's travel since the last event to the margins: with lastTouchX 100 and xPos
     * 130, leftMargin grows by 30. The cast needs the parent to be a FrameLayout.
     */
    private void dragBy(float xPos, float yPos) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.leftMargin += (xPos - lastTouchX);
        params.topMargin += (yPos - lastTouchY);
        setLayoutParams(params);
    }

    private void snapToEdge() {
        ViewGroup parent = (ViewGroup) getParent();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        int left = params.leftMargin;
        int top = params.topMargin;
        int pWidth = parent.getWidth();
        int pHeight = parent.getHeight();
        View pointView = findViewById(R.id.id_kk_game_new_game_point);
        RelativeLayout.LayoutParams pointParams = (LayoutParams) pointView.getLayoutParams();
        // Chooses the side by comparing the view's left edge with the parent's midpoint. In a
        // 1080-wide parent, a leftMargin of 600 snaps right to 1080 minus the view width, and 400
        // snaps left to 0.
        if (left >= pWidth / 2) {
            params.leftMargin = pWidth - getWidth();
            // On the right edge the new-game point sits at the layout's left, and on the left edge
            // it is moved right by the scaled width of 95.
            pointParams.leftMargin = 0;
        } else {
            params.leftMargin = 0;
            pointParams.leftMargin = LayoutHelper.scaleWidth(95);
        }
        // Pulls the view back up when its bottom would pass the parent's bottom. Otherwise the top
        // margin is reset to 0 only when the second test holds.
        if (top + getHeight() > pHeight) {
            params.topMargin = pHeight - getHeight();
        } else if (top - getHeight() < 0) {
            params.topMargin = 0;
        }
        setLayoutParams(params);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = ev.getRawX();
                lastTouchY = ev.getRawY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float x = ev.getRawX();
                float y = ev.getRawY();
                // A move counts as a drag only beyond half the view's size from the last point, so
                // smaller jitter still ends as a tap on release.
                if (dragging || Math.abs(x - lastTouchX) > getWidth() / 2 || Math.abs(y - lastTouchY) > getHeight() / 2) {
                    dragging = true;
                    dragBy(x, y);
                    lastTouchX = x;
                    lastTouchY = y;
                    // Consumes the move once dragging, and updates the reference point so the next
                    // step moves only by its own delta.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    openGameActivity();
                }
                dragging = false;
                lastTouchX = lastTouchY = -1;
                // Snaps after taps as well as drags, so the entry always rests against a side.
                snapToEdge();
                return true;
        }
        // Returns true for every event and never calls super, so child views receive no touches
        // and all handling happens here.
        return true;
    }
}
