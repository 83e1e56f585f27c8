/*
 * Runs one game in a BridgeWebView and handles both single-player scoring and two-player matching
 * through GameWebController callbacks. onCreate reads the AppItem passed as game_info, registers
 * this screen as the shared UserSessionManager's bridge, and then builds the views, where the page
 * URL is loaded. The single-player callbacks onReady and onScore switch between the loading
 * overlay and the result panel, and keep daily and all-time best scores in the user_score
 * preferences. The match callbacks move between the battle layout and the result layout. onDestroy
 * closes the socket, destroys the web view and detaches this screen from the session.
 */
package com.talvetix.android.im.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvolix.sdk.jsbridge.BridgeWebView;
import com.talvetix.android.im.AppItem;
import com.talvetix.android.im.GameWebController;
import com.talvetix.android.im.R;
import com.talvetix.android.im.UserSessionManager;
import com.talvetix.android.im.util.ApkInstaller;
import com.talvetix.android.im.util.LayoutHelper;
import com.talvetix.android.im.view.GalvoLixBattleLayout;
import com.talvetix.android.im.view.GalvoLixBattleResultLayout;
import com.talvetix.android.im.view.listener.BattleListener;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

public class MatchBattleActivity extends BaseActivity implements View.OnClickListener, 
View.OnTouchListener,GameWebController.GameCallback,UserSessionManager.NoopListener,GalvoLixBattleResultLayout.OnTryAgainListener,BattleListener{
	//素材
	private BridgeWebView webView;
	private GameWebController gameBridge;
	private GalvoLixBattleLayout battleLayout;
	private GalvoLixBattleResultLayout resultLayout;
	private ViewGroup loadingView;
	private ViewGroup resultView;
	private ViewGroup resultBackgroundView;
	private ImageView newScoreImage;

	//数据
	private AppItem gameInfo;
	private UserSessionManager sessionManager;
	private SharedPreferences scorePrefs;
	private boolean toggled = false;
	private Handler handler = new Handler();
	private String gameKey;
	/**
	 * Only ever 1 here, so initViews always loads the page and onResume never finishes the screen.
	 */
	private int state = 1;
	/**
	 * When true, finish first starts GalvoLixActivity again before closing this screen.
	 */
	private boolean returnToLobby = false;//是否需要返回游戏大厅

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.id_kk_game_btn_restart:
		{
			// Restart hides the new-record badge, shows the loading overlay and reloads the page.
			// onReady hides the overlay again.
			newScoreImage.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
			resultBackgroundView.setVisibility(View.VISIBLE);
			resultView.setVisibility(View.GONE);
			webView.reload();
			break;
		}
		case R.id.id_kk_game_btn_change_game:
		{
			// Leaves without calling onExitGame, so no game record is submitted.
			finish();
			break;
		}
		}
	}

	@Override
	public void onRetry() {
		
	}

	@Override public void onScore(float score) {
		// On the score screen back leaves at once. onReady turns the confirmation back on.
		battleLayout.setConfirmExit(false);
		//设置当前游戏积分
		TextView currentScoreText = (TextView)findViewById(R.id.id_kk_game_single_cur_score);
		currentScoreText.setText(score+gameInfo.getUnit());
		//设置今日最高积分
		Calendar calendar = Calendar.getInstance();
		// The day key is the date as yyyyMMdd read as an int. For example, 5 March 2026 gives
		// 20260305.
		int day = calendar.get(Calendar.YEAR)*10000+(calendar.get(Calendar.MONTH)+1)*100+calendar.get(Calendar.DATE);
		// The default 0 never equals a real date, so a game with no stored day takes its first
		// score as that day's base.
		int lastDay = scorePrefs.getInt("day_"+gameInfo.getId(), 0);
		if(day!=lastDay)
		{
			// On a new day the current score becomes the day's best, so the comparison below
			// cannot beat it and the badge stays hidden for the first score of the day.
			scorePrefs.edit().putFloat("day_base_score_"+gameInfo.getId(), score).commit();
			scorePrefs.edit().putInt("day_"+gameInfo.getId(), day).commit();
		}
		float dayBestScore = scorePrefs.getFloat("day_base_score_"+gameInfo.getId(), score);
		TextView dayBestScoreText = (TextView)findViewById(R.id.id_kk_game_single_day_bast_score);
		//如果是反向计数游戏
		newScoreImage.setVisibility(View.GONE);
		// Rank 1 counts higher scores as better and rank 0 lower ones; any other rank never shows
		// the badge. Example at rank 1: a stored day best of 80 and a score of 95 show the badge
		// and store 95.
		if((gameInfo.getRank() == 1&&dayBestScore<score)||gameInfo.getRank() == 0&&dayBestScore>score)
		{
			newScoreImage.setRotation(-30.0f);
			newScoreImage.setVisibility(View.VISIBLE);
			dayBestScore = score;
			scorePrefs.edit().putFloat("day_base_score_"+gameInfo.getId(), score).commit();
		}
		dayBestScoreText.setText(dayBestScore+gameInfo.getUnit());
		// 设置历史最高积分
		float historyBestScore = scorePrefs.getFloat("history_base_score_"+gameInfo.getId(), score);
		// History is compared with the day best, not the raw score. Example at rank 1: a history
		// of 120 and a day best of 95 keep 120; a history of 90 becomes 95.
		if((gameInfo.getRank() == 1&&historyBestScore<dayBestScore)||gameInfo.getRank() == 0&&historyBestScore>dayBestScore)
		{
			historyBestScore = dayBestScore;
			scorePrefs.edit().putFloat("history_base_score_"+gameInfo.getId(), dayBestScore).commit();
		}
		TextView historyBestScoreText = (TextView)findViewById(R.id.id_kk_game_history_score);
		historyBestScoreText.setText(historyBestScore+gameInfo.getUnit());
		loadingView.setVisibility(View.GONE);
		resultBackgroundView.setVisibility(View.VISIBLE);
		resultView.setVisibility(View.VISIBLE);
		if(sessionManager!=null)
		{
			// The score goes to the session only after the local best values are saved and shown.
			sessionManager.submitScore(score);
		}
	}
	
	@Override
	public void onResult(int myPlayerNo, int winPlayerNo) {
		battleLayout.setVisibility(View.GONE);
		resultLayout.setVisibility(View.VISIBLE);
		// myPlayerNo 1 shows a win and -1 a loss; for any other value neither is called.
		if(myPlayerNo == 1)
		{
			resultLayout.showWin();
		}else if(myPlayerNo == -1)
		{
			resultLayout.showLose();
		}
	}

	@Override
	public void onTips(String msg) {
		resultLayout.setTryAgainLabel(msg);
	}

	@Override
	public void onUserCard(String userId, String iconUrl, int sex, int age) {
		// Shows the local user's display name and the opponent's. The battle view returns two
		// seconds later, and removing the callback first keeps only the latest delay.
		resultLayout.setPlayerNames(ApkInstaller.getDisplayName(ApkInstaller.getUserId(MatchBattleActivity.this)), ApkInstaller.getDisplayName(userId));
		handler.removeCallbacks(showBattleRunnable);
		handler.postDelayed(showBattleRunnable, 2000);
	}

	@Override
	public void onReady() {
		//应该在这个地方改为游戏可退出
		battleLayout.setConfirmExit(true);
		loadingView.setVisibility(View.GONE);
		resultBackgroundView.setVisibility(View.GONE);
	}

	@Override
	public void onMatchStart() {
		toggled = !toggled;
		gameBridge.connectSocket(gameKey,ApkInstaller.getUserId(this));
	}


	@Override
	public void onMatch() {
		battleLayout.setVisibility(View.GONE);
		resultLayout.setVisibility(View.VISIBLE);
		resultLayout.showLeaving();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Consumes every touch, so taps on the result background do not reach the views beneath
		// it.
		return true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{ 
			// Back is swallowed on both press and release. The screen is left only through the
			// change-game button or callbacks such as onExitGame and onCancelMatching.
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onInteractionPaused() {
		// Resumes play on the bridge, swaps the result layout back to the battle layout and resets
		// its try-again state.
		gameBridge.playGame();
		battleLayout.setVisibility(View.VISIBLE);
		resultLayout.setVisibility(View.GONE);
		resultLayout.resetTryAgain();
	}

	@Override
	public void onInteractionResumed() {
		
	}

	@Override
	public void finish() {
		if(returnToLobby)
		{
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(this, GalvoLixActivity.class);
			startActivity(intent);
		}
		super.finish();
	}

	@Override
	public void onTryAgain() {
		gameBridge.sendTryAgain(ApkInstaller.getUserId(this));
	}

	@Override
	public void onCancelMatching() {
		finish();
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutHelper.hideSystemBars(this);
		setContentView(R.layout.kk_game_match_battle_layout);
		sessionManager = UserSessionManager.getInstance(this);
		// The session holds this screen as its bridge until onDestroy clears it.
		sessionManager.setBridge(this);
		gameInfo = (AppItem)getIntent().getSerializableExtra("game_info");
		sessionManager.addGame(gameInfo);
		MobclickAgent.onEvent(this, "start_game_"+gameInfo.getId());
		scorePrefs = getSharedPreferences("user_score", Context.MODE_PRIVATE);
		// The orientation comes from the game's own setting and is applied after the preferences
		// are opened.
		setRequestedOrientation(gameInfo.getOrientation());
		initViews();
	}
	
	private void initViews()
	{
		webView = (BridgeWebView)findViewById(R.id.id_webview_js);
		loadingView =(ViewGroup)findViewById(R.id.id_kk_game_loading);
		resultView = (ViewGroup)findViewById(R.id.id_kk_game_single_result);
		resultBackgroundView = (ViewGroup)findViewById(R.id.id_kk_game_single_load_result_bg);
		newScoreImage = (ImageView)findViewById(R.id.id_kk_game_image_new_score);
		resultBackgroundView.setOnTouchListener(this);
		// Special-type games skip the loading overlay, and back asks before leaving from the start.
		if(gameInfo.isSpecialType())
		{
			loadingView.setVisibility(View.GONE);
			resultBackgroundView.setVisibility(View.GONE);
		}
		gameBridge = new GameWebController(this, webView);
		gameBridge.setCallback(this);
		gameBridge.setGame(gameInfo);
		battleLayout = (GalvoLixBattleLayout)findViewById(R.id.id_kk_game_layout_battling);
		battleLayout.setOnGalvoLixExitListener(this);
		battleLayout.setGalvoLix(gameInfo);
		// Only special-type games ask before leaving at the start; for the others, onReady turns
		// the confirmation on.
		battleLayout.setConfirmExit(gameInfo.isSpecialType());
		resultLayout = (GalvoLixBattleResultLayout)findViewById(R.id.id_kk_game_layout_result);
		resultLayout.setOnGalvoLixExitListener(this);
		resultLayout.setOnClickTryAgainListener(this);
		if(state == 1)
		{
			battleLayout.setVisibility(View.VISIBLE);
			resultLayout.setVisibility(View.GONE);
			String url = gameInfo.getUrl();
			webView.loadUrl(url);
		}
		findViewById(R.id.id_kk_game_btn_change_game).setOnClickListener(this);
		findViewById(R.id.id_kk_game_btn_restart).setOnClickListener(this);
	}
	private Runnable showBattleRunnable = new Runnable() {
		@Override
		public void run() {
			//进入战斗模式
			battleLayout.setVisibility(View.VISIBLE);
			resultLayout.setVisibility(View.GONE);
		}
	};

	@Override protected void onDestroy() {
		if(gameBridge!=null)
		{
			// The socket is closed before the web view is torn down.
			gameBridge.disconnectSocket();
			gameBridge.reload();
			webView.removeAllViews();
			webView.destroy();
		}
		// The session outlives this screen, so it lets go of it here.
		sessionManager.setBridge(null);
		super.onDestroy();
	}

	@Override
	public void onExitGame() {
		// Only this exit submits the game record; the change-game button and onCancelMatching do
		// not.
		sessionManager.submitGameRecord();
		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override protected void onResume() {
		super.onResume();
		if(state == -1)
		{
			finish();
		}
		MobclickAgent.onResume(this);
	}
}
