/*
 * Navigation drawer header that shows the signed-in user's nickname, level and icon, or a no-user
 * panel when the session holds no user info. It registers with the UserSessionManager singleton at
 * construction and on each attach, and unregisters on detach. At each of those registrations it
 * refreshes from the session's current info. Updates pushed by the session are posted to a
 * Handler, so showUserInfo runs on the thread that built the view.
 */
package com.talvetix.android.im.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talvetix.android.im.R;
import com.talvetix.android.im.UserBaseInfo;
import com.talvetix.android.im.UserSessionManager;
import com.talvetix.android.im.util.LayoutHelper;

public class MainHeadUserInfoLayout extends BaseLayoutView implements UserSessionManager.UserInfoListener {
	
	/**
	 * Created without an explicit looper, so it binds to the looper of the thread that constructs
	 * this view.
	 */
	private Handler handler = new Handler();
	private UserSessionManager session;

	public MainHeadUserInfoLayout(Context context) {
		this(context, null);
	}
	
	public MainHeadUserInfoLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public MainHeadUserInfoLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		session = UserSessionManager.getInstance(getContext());
		session.addUserInfoListener(this);
		showUserInfo(session.getUserInfo());
	}
	
	private void showUserInfo(final UserBaseInfo info) {
		if(info != null) {
			findViewById(R.id.id_layout_no_user_info).setVisibility(View.GONE);
			((TextView)findViewById(R.id.id_text_menu_user_nick)).setText(info.getNick());
			((TextView)findViewById(R.id.id_text_menu_user_level)).setText("Lv." + info.getLevel());
			ImageView iconImage = (ImageView)findViewById(R.id.id_image_menu_user_icon);
			ImageLoader.getInstance().displayImage(info.getIcon(), iconImage, LayoutHelper.buildDefaultOptions());
			
			ImageView headBgImage = (ImageView)findViewById(R.id.id_image_menu_head_bg);
			// The same icon URL is loaded into the header background as well.
			ImageLoader.getInstance().displayImage(info.getIcon(), headBgImage, LayoutHelper.buildOptionsWithRadius(0));
			
		} else {
			// Only the no-user panel is shown; the previous nickname and icons stay in their views
			// underneath it.
			findViewById(R.id.id_layout_no_user_info).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public ViewGroup getLayoutView() {
		// Inflated without a parent, so the returned root is not attached to any view here.
		return (ViewGroup)LayoutInflater.from(getContext()).inflate(R.layout.main_nav_header, null);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Listens again after a detach, and shows what changed in between.
		session.addUserInfoListener(this);
		showUserInfo(session.getUserInfo());
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The session outlives this header and its activity, so it lets go of the header here.
		session.removeUserInfoListener(this);
	}

	@Override
	public void onUserInfo(final UserBaseInfo info) {
		// Posting moves the view update onto the handler's thread, whichever thread the session
		// calls from.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				showUserInfo(info);
			}
		});
	}

}
