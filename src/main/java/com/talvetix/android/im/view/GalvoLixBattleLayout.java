/*
 * In-game overlay with a back button and an exit confirmation panel. When confirmExit is false,
 * the back button calls the BattleListener at once. When it is true, the back button shows or
 * hides the panel, whose OK button calls the listener and whose Cancel button hides it.
 * setGalvoLix picks the tip text and the OK label by whether the game is a special type. No
 * listener call is made while no listener is set.
 */
package com.talvetix.android.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talvetix.android.im.AppItem;
import com.talvetix.android.im.R;
import com.talvetix.android.im.view.listener.BattleListener;

public class GalvoLixBattleLayout extends BaseFrameView implements View.OnClickListener {
	
	private ViewGroup exitLayout;
	private TextView exitTipsText;
	private Button exitOkButton;
	private BattleListener exitListener;
	private AppItem game;
	/**
	 * Defaults to true, so the back button opens the panel until setConfirmExit(false) is called.
	 */
	private boolean confirmExit = true;

	public GalvoLixBattleLayout(Context context) {
		this(context, null);
	}
	
	public GalvoLixBattleLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public GalvoLixBattleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews();
	}
	
	private void initViews() {
		// Inflating with this view as root adds the layout's children to it, which the
		// findViewById lookups below depend on.
		LayoutInflater.from(getContext()).inflate(R.layout.game_battle_layout, this);
		
		exitTipsText = (TextView)findViewById(R.id.id_kk_game_text_exit_tips);
		findViewById(R.id.id_kk_game_btn_gaming_back).setOnClickListener(this);
		exitLayout = (ViewGroup)findViewById(R.id.id_kk_game_exit_layout);
		exitOkButton = (Button)findViewById(R.id.id_btn_kk_game_exit_ok);
		exitOkButton.setOnClickListener(this);
		findViewById(R.id.id_btn_kk_game_exit_cancel).setOnClickListener(this);
	}
	
	public void setConfirmExit(boolean confirmExit) {
		this.confirmExit = confirmExit;
	}
	
	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		if(viewId == R.id.id_kk_game_btn_gaming_back) {
			if(!confirmExit) {
				if(exitListener == null) {
					return;
				}
				exitListener.onExitGame();
				return;
			}
			// A second press of back while the panel is open closes it, returning to the game
			// without exiting.
			if(exitLayout.getVisibility() == View.VISIBLE) {
				exitLayout.setVisibility(View.GONE);
			} else {
				exitLayout.setVisibility(View.VISIBLE);
			}
		} else if(viewId == R.id.id_btn_kk_game_exit_ok) {
			if(exitListener == null) {
				return;
			}
			exitListener.onExitGame();
		} else if(viewId == R.id.id_btn_kk_game_exit_cancel) {
			exitLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The game is dereferenced at once, so it must not be null.
	 */
	public void setGalvoLix(AppItem game) {
		this.game = game;
		if(game.isSpecialType()) {
			exitTipsText.setText(R.string.kk_battle_game_exit_tips);
			exitOkButton.setText(R.string.kk_battle_game_exit_ok);
		} else {
			exitTipsText.setText(R.string.kk_single_game_exit_tips);
			exitOkButton.setText(R.string.kk_single_game_exit_ok);
		}
	}
	
	public void setOnGalvoLixExitListener(BattleListener exitListener) {
		this.exitListener = exitListener;
	}
}
