package com.talvetix.android.im.view.listener;

/**
 * Told when the player leaves a game or cancels the search for an opponent.
 */
public interface BattleListener {
    void onExitGame();

    void onCancelMatching();
}
