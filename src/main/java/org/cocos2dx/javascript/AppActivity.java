/*
 * Hosts a Cocos2dx game with a full-screen matching view laid over it. The intent carries the game
 * and the user as serializable extras. The game's name labels the view, and the activity listens
 * for exit and cancel, both of which finish it. A static reference lets the engine's scripts,
 * which call static methods, reach the live activity. Both static entry points post their view
 * work to the UI thread and do nothing once no activity is registered.
 */
package org.cocos2dx.javascript;

import android.os.Bundle;
import android.view.ViewGroup;

import com.talvetix.android.im.AppItem;
import com.talvetix.android.im.UserBaseInfo;
import com.talvetix.android.im.view.GameMatchingView;
import com.talvetix.android.im.view.listener.BattleListener;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * A downloaded battle game on the game engine. The matching view covers the game until the
 * engine's scripts report the opponent (setOpponent) and the game is ready (gameReady).
 */
public class AppActivity extends Cocos2dxActivity implements BattleListener {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity, so a
     * newer activity created before the old one is destroyed keeps its registration.
     */
    private static AppActivity instance;
    private GameMatchingView matchingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // The game_info extra is required here, since its name is read unconditionally below.
        AppItem game = (AppItem) getIntent().getSerializableExtra("game_info");
        matchingView = new GameMatchingView(this, (UserBaseInfo) getIntent().getSerializableExtra("user_info"));
        matchingView.setGameName(game.getName());
        matchingView.setOnGalvoLixExitListener(this);
        // addContentView stacks the view on top of the engine's content instead of replacing it,
        // so the game keeps loading underneath.
        addContentView(matchingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Called by the engine's scripts once an opponent is found.
     */
    public static void setOpponent(final String nick, final String icon, final int sex, final String city) {
        // Reading the field once into a local gives the posted task the same activity even if the
        // field is cleared before the task runs.
        final AppActivity activity = instance;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.matchingView.showOpponent(nick, icon, sex, city);
                }
            });
        }
    }

    /**
     * The game starts: the matching view goes.
     */
    public static void gameReady() {
        final AppActivity activity = instance;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((ViewGroup) activity.matchingView.getParent()).removeView(activity.matchingView);
                }
            });
        }
    }

    @Override
    public void onExitGame() {
        finish();
    }

    @Override
    public void onCancelMatching() {
        finish();
    }
}
