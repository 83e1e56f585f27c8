/*
 * Shows the settings screen, where each clickable row goes through one onClick switch. A row
 * either opens an in-app document page, starts an update check or signs the user out. onCreate
 * must run first, because it registers the listeners and fetches the shared UserSessionManager
 * that the sign-out branch needs. The back key and the toolbar up arrow both close the screen with
 * the same slide-out animation.
 */
package com.talvetix.android.im.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.talvetix.android.im.R;
import com.talvetix.android.im.UserSessionManager;
import com.talvetix.android.im.util.ApkInstaller;
import com.tencent.bugly.beta.Beta;

public class ChatSettingsActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Set only in onCreate, and the sign-out branch of onClick needs it to be set.
	 */
	private UserSessionManager sessionManager;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{ 
			// Back closes the screen only when the key is released, so one press finishes it once;
			// the event is still passed to the superclass afterwards.
			if (event.getAction() == KeyEvent.ACTION_UP)
			{
				finish();
				overridePendingTransition(R.anim.activity_anim_empty,R.anim.activity_out);
			}
		}
		return super.dispatchKeyEvent(event);
	}


	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.id_layout_user_agreement:
		{
			// Both document rows open PrivacyActivity with a title and a page address as extras,
			// and only those two values differ between them.
			Intent intent = new Intent();
			intent.setClass(this, PrivacyActivity.class);
			intent.putExtra("title", "用户协议");
			intent.putExtra("url", "http://static.example/static-data/html/doc/user_agreement.html");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			overridePendingTransition(R.anim.activity_in,R.anim.activity_anim_empty);
			break;	
		}
		case R.id.id_layout_user_privacy:
		{
			Intent intent = new Intent();
			intent.setClass(this, PrivacyActivity.class);
			intent.putExtra("title", "隐私政策");
			intent.putExtra("url", "http://static.example/static-data/html/doc/privacy.html");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			overridePendingTransition(R.anim.activity_in,R.anim.activity_anim_empty);
			break;	
		}
		case R.id.id_layout_check_version:
		{
			// Starts an update check through the Bugly Beta module; this screen does nothing more
			// with the result.
			Beta.checkUpgrade(true, false);
			break;	
		}
		case R.id.id_btn_exit_login:
		{
			// The session is cleared before authenticate is called, so the new authentication
			// starts from an empty session; the screen then closes without an animation.
			sessionManager.clearSession();
			sessionManager.authenticate();
			finish();
			break;
		}
		}
	}


	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_settings_layout);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setHomeAsUpIndicator(R.drawable.ic_back);
		findViewById(R.id.id_btn_exit_login).setOnClickListener(this);
		findViewById(R.id.id_layout_user_agreement).setOnClickListener(this);
		findViewById(R.id.id_layout_user_privacy).setOnClickListener(this);
		findViewById(R.id.id_layout_check_version).setOnClickListener(this);
		findViewById(R.id.id_layout_clear_cache).setOnClickListener(this);
		TextView curVersionTxt = (TextView)findViewById(R.id.id_cur_version);
		curVersionTxt.setText(ApkInstaller.getVersionName(this));
		bar.setTitle("设置");
		// No click can arrive before onCreate returns, so fetching the session manager last still
		// sets it before onClick can use it.
		sessionManager = UserSessionManager.getInstance(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.activity_anim_empty,R.anim.activity_out);
			return true;
		default:
			return super.onOptionsItemSelected(menuItem);
		}
	}

	/**
	 * Returning true lets the options menu show without changing it.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}
}
