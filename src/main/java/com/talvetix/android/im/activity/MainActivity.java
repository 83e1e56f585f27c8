/*
 * Runs the main screen: a pager with three game tabs, a toolbar whose up button opens a navigation
 * drawer, and a friends menu item. Drawer choices are not acted on at once.
 * onNavigationItemSelected and the no-user button store the chosen id in pendingMenuItemId and
 * close the drawer, and onDrawerClosed then opens the matching screen and resets the id.
 * onDrawerOpened and onDrawerClosed also set and clear drawerContentView, which dispatchKeyEvent
 * uses so that back closes an open drawer. Selecting the third tab logs in with the stored token,
 * and each resume checks permissions again and reports to Umeng analytics.
 */
package com.talvetix.android.im.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.talvetix.android.im.R;
import com.talvetix.android.im.UserSessionManager;
import com.talvetix.android.im.adapter.TabIndicatorAdapter;
import com.talvetix.android.im.util.LayoutHelper;
import com.talvetix.android.im.view.BattleGameView;
import com.talvetix.android.im.view.BattleHistoryView;
import com.talvetix.android.im.view.SingleGameView;
import com.talvetix.android.im.view.magicindicator.MagicIndicator;
import com.talvetix.android.im.view.magicindicator.ViewPagerHelper;
import com.talvetix.android.im.view.magicindicator.buildins.commonnavigator.CommonNavigator;
import com.talvetix.android.im.view.tab.TabItem;
import com.talvetix.android.im.view.tab.TabPagerAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements 
NavigationView.OnNavigationItemSelectedListener, 
ViewPager.OnPageChangeListener,
DrawerLayout.DrawerListener,View.OnClickListener
{
	/**
	 * Requested together with request code 0; onRequestPermissionsResult reads only the first
	 * result, which is the READ_PHONE_STATE one.
	 */
	private String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE,Manifest.permission.WRITE_EXTERNAL_STORAGE};
	/**
	 * -1 means no drawer choice is waiting; any other value is a menu or view id that
	 * onDrawerClosed acts on.
	 */
	private int pendingMenuItemId = -1;
	private DrawerLayout drawerLayout;
	/**
	 * Non-null only between onDrawerOpened and onDrawerClosed.
	 */
	private View drawerContentView;
	private ViewPager viewPager = null;
	private List<TabItem> tabs = new ArrayList<TabItem>();
	private UserSessionManager sessionManager;
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		//当用户点击物理返回按键时，若侧边栏菜单已展开，则收起菜单。
		if(keyCode == KeyEvent.KEYCODE_BACK&&drawerContentView!=null&&drawerLayout.isDrawerOpen(drawerContentView))
		{ 
			// The key-down event is also consumed, and only key-up closes the drawer, so one back
			// press closes it once and does not leave the screen.
			if (event.getAction() == KeyEvent.ACTION_UP)
				drawerLayout.closeDrawers();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}


	private void checkPermissions()
	{
		if(Build.VERSION.SDK_INT >= 23) {
			int readPhonePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
			int writeExternalPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// A request is made only when both permissions are missing; if either is granted,
			// permission is recorded as granted. Below API 23 nothing happens at all.
			if (readPhonePermission != PackageManager.PERMISSION_GRANTED&&writeExternalPermission != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, permissions, 0);
			}else
			{
				sessionManager.setPermissionGranted();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		// Handled like a drawer item: the id is stored now, and the screen opens once the drawer
		// has finished closing.
		case R.id.id_text_btn_no_user:
			pendingMenuItemId = R.id.id_text_btn_no_user;
			drawerLayout.closeDrawers();
		}
	}


	private void setupNavigation(NavigationView navigationView) {
		navigationView.setNavigationItemSelectedListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The image loader is set up before super.onCreate, so it is ready before any tab view is
		// built.
		LayoutHelper.initImageLoader(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Set a Toolbar to replace the ActionBar.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar bar = getSupportActionBar();
		// The up indicator shows a menu icon, and onOptionsItemSelected turns android.R.id.home
		// into opening the drawer.
		bar.setHomeAsUpIndicator(R.drawable.ic_menu);
		bar.setTitle("");
		bar.setDisplayHomeAsUpEnabled(true);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerLayout.addDrawerListener(this);
		// Setup drawer view
		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		if (navigationView != null) {
			setupNavigation(navigationView);
		}


		sessionManager = UserSessionManager.getInstance(this);
		viewPager = (ViewPager)findViewById(R.id.id_kg_view_pager);
		// The order of the tabs fixes their positions: index 2 is the third tab, which
		// onPageSelected ties to a token login. All three views share the one session manager.
		tabs.add(new TabItem("单机", new SingleGameView(this,sessionManager)));
		tabs.add(new TabItem("对战", new BattleGameView(this,sessionManager)));
		tabs.add(new TabItem("约玩", new BattleHistoryView(this,sessionManager)));
		TabPagerAdapter pagerAdapter = new TabPagerAdapter(tabs);
		viewPager.setAdapter(pagerAdapter);

		MagicIndicator magicIndicator = (MagicIndicator) findViewById(R.id.id_kg_magic_indicator);
		magicIndicator.setBackgroundColor(Color.TRANSPARENT);
		CommonNavigator commonNavigator = new CommonNavigator(this);
		// The indicator adapter gets the same tabs list as the pager, so titles and pages stay
		// matched by index.
		commonNavigator.setAdapter(new TabIndicatorAdapter(viewPager,tabs));
		magicIndicator.setNavigator(commonNavigator);
		// Binding lets page scrolls move the indicator line in step with the pager.
		ViewPagerHelper.bind(magicIndicator, viewPager);
		viewPager.addOnPageChangeListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			drawerLayout.openDrawer(GravityCompat.START);
			return true;
		// This case breaks out of the switch and reaches the superclass call, so that call decides
		// the return value.
		case R.id.menu_friends:
		{
			Intent intent = new Intent(this, MyFriendsActivity.class);
			intent.putExtra("cheese_name", "");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			overridePendingTransition(R.anim.activity_in,R.anim.activity_anim_empty);
			break;	
		}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
		pendingMenuItemId = menuItem.getItemId();//获取用户选择的菜单项
		drawerLayout.closeDrawers();//关闭drawer侧边栏菜单
		// Returning false leaves the tapped item unmarked in the navigation view.
		return false;
	}


	@Override
	public void onDrawerClosed(@NonNull View drawerView) {
		// Cleared first, so back no longer treats the drawer as open.
		drawerContentView = null;
		// A close by swipe or back leaves the id at -1, so nothing opens.
		if(pendingMenuItemId!=-1)
		{
			Intent intent = null;
			switch(pendingMenuItemId)
			{
			case R.id.nav_info:
				// Without user info, the profile entry opens SysNickNameActivity instead of
				// UserInfoActivity.
				if(sessionManager.getUserInfo()!=null)
				{
					intent = new Intent(this, UserInfoActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					overridePendingTransition(R.anim.activity_in,R.anim.activity_anim_empty);	
				}else
				{
					intent = new Intent(this, SysNickNameActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					overridePendingTransition(R.anim.activity_in,R.anim.activity_anim_empty);	
				}
				break;
			case R.id.nav_settings:
				intent = new Intent(this, ChatSettingsActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_in,R.anim.activity_anim_empty);
				break;
			case R.id.id_text_btn_no_user:
				intent = new Intent(this, SysNickNameActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_in,R.anim.activity_anim_empty);		
			}
		}
		// Reset after every close, so each choice is used only once.
		pendingMenuItemId = -1;
	}

	@Override
	public void onDrawerOpened(@NonNull View drawerView) {
		drawerContentView = drawerView;
		// The no-user button gets its listener each time the drawer opens rather than in onCreate.
		View btnNoUser = findViewById(R.id.id_text_btn_no_user);
		btnNoUser.setOnClickListener(this);
	}

	@Override
	public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
	}

	@Override
	public void onDrawerStateChanged(int newState) {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An interrupted request delivers no results.
		if(grantResults.length > 0)
		{
			sessionManager.setPermissionResult(grantResults[0]);
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Position 2 is the third tab added in onCreate.
		if(position == 2)
		{
			sessionManager.loginWithToken();
		}
	}

	@Override protected void onPause() {
		super.onPause();
		// Umeng gets the pause after the superclass, and onResume reports the matching resume.
		MobclickAgent.onPause(this);
	}

	@Override protected void onResume() {
		super.onResume();
		// This runs on every resume, so setPermissionGranted may be called each time the screen
		// returns to the foreground.
		checkPermissions();
		MobclickAgent.onResume(this);
	}
}
