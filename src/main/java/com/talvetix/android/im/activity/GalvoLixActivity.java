/*
 * Hosts the game list screen and, when it was started with a game_info extra, hands that game on
 * to MatchBattleActivity. onCreate keeps the extra as JSON text. Each onResume checks permissions
 * and, while the text is still held, schedules launchGameRunnable one second later; onPause
 * cancels that pending launch. The runnable turns the JSON into an AppItem, starts the battle
 * screen and clears the text, so a given game is launched only once. Permission results go to the
 * shared UserSessionManager.
 */
package com.talvetix.android.im.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.talvetix.android.im.AppItem;
import com.talvetix.android.im.R;
import com.talvetix.android.im.UserSessionManager;
import com.talvetix.android.im.util.AppUtils;
import com.talvetix.android.im.util.LayoutHelper;
import com.talvetix.android.im.view.tab.TabItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GalvoLixActivity extends BaseActivity
{
	private UserSessionManager sessionManager;
	/**
	 * Requested together with request code 0; onRequestPermissionsResult reads only the first
	 * result, which is the READ_PHONE_STATE one.
	 */
	private String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE,Manifest.permission.WRITE_EXTERNAL_STORAGE};
	private ViewPager viewPager = null;
	private List<TabItem> tabs = new ArrayList<TabItem>();
	/**
	 * Created while the activity is built on the main thread, so the delayed launch runs on the UI
	 * thread.
	 */
	private Handler handler = new Handler();
	/**
	 * JSON text of the game to launch; null means nothing is pending.
	 */
	private String gameInfo;
	@Override protected void onCreate(Bundle savedInstanceState) {
		// Status bar, image loader and portrait orientation are set before super.onCreate, and the
		// top padding pushes the content below the translucent status bar.
		AppUtils.setTranslucentStatusBar(this);
		LayoutHelper.initImageLoader(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		LayoutHelper.setTranslucentNavigation(this);
		setContentView(R.layout.kk_game_list_layout);		
		View mainLayout = findViewById(R.id.id_layout_game_list_main);
		mainLayout.setPadding(0,AppUtils.getStatusBarHeight(this), 0, 0);
		sessionManager = UserSessionManager.getInstance(this);
		Intent intent = getIntent();
		if(intent.hasExtra("game_info"))
		{
			gameInfo = intent.getStringExtra("game_info");
		}
	}

	@Override protected void onDestroy() {
		super.onDestroy();
	}

	@Override protected void onPause() {
		// A launch still pending is dropped when the screen is left; onResume posts it again.
		handler.removeCallbacks(launchGameRunnable);
		super.onPause();
	}
	
	
	private void checkPermissions()
	{
		try
		{
			// Below API 23, nothing is checked and setPermissionGranted is not called here.
			if(Build.VERSION.SDK_INT >= 23) {
				int readPhonePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
				int writeExternalPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
				// A request is made only when both permissions are missing; if either one is
				// granted, the else branch records permission as granted. Any pending launch is
				// cancelled before the system dialog is shown.
				if (readPhonePermission != PackageManager.PERMISSION_GRANTED&&writeExternalPermission != PackageManager.PERMISSION_GRANTED) {
					handler.removeCallbacks(launchGameRunnable);
					ActivityCompat.requestPermissions(this, permissions, 0);
				}else
				{
					sessionManager.setPermissionGranted();
				}
			}
		} catch (Exception e) {
			// Any exception from the check is printed and swallowed, so onResume still goes on to
			// schedule the launch.
			e.printStackTrace();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An interrupted request delivers no results.
		if(grantResults.length > 0)
		{
			// Only grantResults[0] is passed on, which is the READ_PHONE_STATE outcome given the
			// order of the permissions array.
			sessionManager.setPermissionResult(grantResults[0]);
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override protected void onResume() {
		super.onResume();
		checkPermissions();
		if(gameInfo!=null)
		{
			// Removing first keeps at most one launch queued when onResume runs more than once.
			handler.removeCallbacks(launchGameRunnable);
			handler.postDelayed(launchGameRunnable,1000);	
		}
	}


	private Runnable launchGameRunnable = new Runnable() {
		@Override
		public void run() {
			if(gameInfo!=null)
			{
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					// If the JSON does not parse, the error is printed and the battle screen still
					// starts, without a game_info extra.
					intent.putExtra("game_info", AppItem.fromJson(new JSONObject(gameInfo)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.setClass(GalvoLixActivity.this, MatchBattleActivity.class);
				startActivity(intent);
				// Cleared after starting, so later resumes do not launch the game again.
				gameInfo = null;
			}
		}
	};
}
