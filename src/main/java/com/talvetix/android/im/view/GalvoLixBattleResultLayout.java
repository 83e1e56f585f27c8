/*
 * Result screen after a two-player match, showing both names, a win or lose message, and a
 * try-again button whose label, background and enabled state follow the rematch flow. The finished
 * flag makes the first showWin or showLose call stick; later calls are ignored until showLeaving
 * or resetTryAgain clears it. Clicking try again notifies the OnTryAgainListener and then disables
 * the button with a waiting label. Go home calls the BattleListener when one is set.
 */
package com.talvetix.android.im.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talvetix.android.im.R;
import com.talvetix.android.im.view.listener.BattleListener;

public class GalvoLixBattleResultLayout extends BaseFrameView implements View.OnClickListener {
	
	private TextView myNameText;
	private TextView userNameText;
	private TextView stateText;
	private Button tryAgainButton;
	private Button goHomeButton;
	private BattleListener exitListener;
	private OnTryAgainListener tryAgainListener;
	/**
	 * True once a win or lose message is shown; it keeps the other outcome from overwriting it.
	 */
	private boolean finished = false;

	public GalvoLixBattleResultLayout(Context context) {
		this(context, null);
	}
	
	public GalvoLixBattleResultLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public GalvoLixBattleResultLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews();
	}
	
	private void initViews() {
		finished = false;
		LayoutInflater.from(getContext()).inflate(R.layout.game_battle_result_layout, this);
		
		myNameText = (TextView)findViewById(R.id.id_kk_game_result_my_name);
		userNameText = (TextView)findViewById(R.id.id_kk_game_result_user_name);
		tryAgainButton = (Button)findViewById(R.id.id_kk_game_battle_result_try_again);
		goHomeButton = (Button)findViewById(R.id.id_kk_game_battle_result_go_home);
		stateText = (TextView)findViewById(R.id.id_kk_game_text_result_state);
		
		tryAgainButton.setOnClickListener(this);
		goHomeButton.setOnClickListener(this);
		
	}
	
	/**
	 * Shows the leave label on a disabled button and clears finished, so a later result can be
	 * shown again.
	 */
	public void showLeaving() {
		finished = false;
		tryAgainButton.setBackgroundResource(R.drawable.kk_game_result_btn_try_again_e);
		tryAgainButton.setText(R.string.kk_game_user_leave);
		tryAgainButton.setEnabled(false);
	}
	
	/**
	 * Changes only the label and background, not the enabled state, so a button disabled by
	 * onClick or showLeaving stays disabled.
	 */
	public void setTryAgainLabel(String tryAgain) {
		tryAgainButton.setBackgroundResource(R.drawable.kk_game_result_btn_try_again_s);
		tryAgainButton.setText(tryAgain);
	}
	
	public void setPlayerNames(String myName, String userName) {
		myNameText.setText(myName);
		userNameText.setText(userName);
	}
	
	/**
	 * Example: showWin followed by showLose leaves the win text in semi-transparent red, because
	 * the first call set finished.
	 */
	public void showWin() {
		if(!finished) {
			stateText.setText(R.string.kk_game_win_game);
			stateText.setTextColor(Color.parseColor("#AAFF0000"));
			finished = true;
		}
	}
	
	public void showLose() {
		if(!finished) {
			stateText.setText(R.string.kk_game_lose_game);
			stateText.setTextColor(Color.parseColor("#AA000000"));
			finished = true;
		}
	}
	
	/**
	 * Puts the button back in its clickable starting state and clears finished for the next round.
	 */
	public void resetTryAgain() {
		this.finished = false;
		tryAgainButton.setBackgroundResource(R.drawable.kk_game_result_btn_try_again);
		tryAgainButton.setText(R.string.kk_game_try_again_text);
		tryAgainButton.setEnabled(true);
	}
	
	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		// The listener runs before the button changes, so a label it sets synchronously is
		// replaced by the waiting label below.
		if(viewId == R.id.id_kk_game_battle_result_try_again) {
			if(tryAgainListener != null) {
				tryAgainListener.onTryAgain();
			}
			tryAgainButton.setBackgroundResource(R.drawable.kk_game_result_btn_try_again_e);
			tryAgainButton.setText(R.string.kk_game_writing_try_again);
			tryAgainButton.setEnabled(false);
		} else if(viewId == R.id.id_kk_game_battle_result_go_home) {
			if(exitListener == null) {
				return;
			}
			exitListener.onExitGame();
		}
	}
	
	public void setOnClickTryAgainListener(OnTryAgainListener tryAgainListener) {
		this.tryAgainListener = tryAgainListener;
	}
	
	public void setOnGalvoLixExitListener(BattleListener exitListener) {
		this.exitListener = exitListener;
	}
	
	/**
	 * Callback for a press on the try-again button.
	 */
	public interface OnTryAgainListener {
		public void onTryAgain();
	}
}
