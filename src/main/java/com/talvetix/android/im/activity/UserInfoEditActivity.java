/*
 * Shows the signed-in user's profile and lets the user change the head image, nick, sex, birthday
 * and the "agin" text through a popup editor, two dialogs and an image picker. Each edit changes
 * only a field and its row label. A commit sends all the fields to updateProfile. When a head
 * image is picked and upload settings are present, the image is uploaded first. The settings
 * arrive through onNotice after requestUploadConfig, and the upload callback then saves with the
 * resulting URL. Views and dialogs exist only when the session had user info at creation.
 */
package com.talvetix.android.im.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talvetix.android.im.AppInfo;
import com.talvetix.android.im.R;
import com.talvetix.android.im.SocketClient;
import com.talvetix.android.im.UserBaseInfo;
import com.talvetix.android.im.UserSessionManager;
import com.talvetix.android.im.util.AppUtils;
import com.talvetix.android.im.util.ConstellationUtils;
import com.talvetix.android.im.util.LayoutHelper;
import com.talvetix.android.im.view.TimePickerLayout;
import com.talvetix.android.im.view.magicindicator.buildins.UIUtil;
import com.yuyh.library.imgsel.ISNav;
import com.yuyh.library.imgsel.config.ISListConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Profile editor: edits are kept in fields until the commit button sends them all through
 * sessionManager.updateProfile. The screen closes when the state listener reports online.
 */
public class UserInfoEditActivity extends BaseActivity implements View.OnClickListener, SocketClient.StateListener, SocketClient.ErrorListener
{
	/**
	 * When null, initUserInfoViews builds nothing, and every view and dialog field below stays
	 * null.
	 */
	private UserBaseInfo userInfo;
	private UserSessionManager sessionManager;
	private AlertDialog timePickerDialog;
	private ViewGroup timePickerView;
	private AlertDialog sexDialog;
	private EditText dialogEdit;
	private PopupWindow editPopup;
	private TextView dialogTitle;
	private ImageView headImage;
	private ISListConfig imagePickerConfig;
	private ViewGroup loadingView;
	/**
	 * These are working copies loaded from userInfo. The edit handlers change them and
	 * commitUserInfo sends them together. age stays -1 until loaded.
	 */
	private String nick;
	private int sex;
	private String sign;
	private String birthday;
	private String constellation;
	private int age = -1;
	private String phoneNo;
	private long uid;
	/**
	 * localImagePath is the picked file. remoteImageUrl is its uploaded address, and it is cleared
	 * whenever a new file is picked so that the file is uploaded again.
	 */
	private String localImagePath;
	private String remoteImageUrl;
	private SharedPreferences prefs;
	/**
	 * Upload settings taken from a notice. While null, commits keep the current icon.
	 */
	private AppInfo ossConfig;

	/**
	 * Fills the rows from userInfo and builds the popup, both dialogs and the picker config once.
	 * Later clicks only show and hide them.
	 */
	private void initUserInfoViews()
	{
		if (userInfo != null)
		{
			headImage = (ImageView) findViewById(R.id.id_btn_edit_head_img);
			headImage.setOnClickListener(this);
			ImageLoader.getInstance().displayImage(userInfo.getIcon(), headImage, LayoutHelper.buildOptionsWithRadius(200));
			findViewById(R.id.id_layout_edit_nick).setOnClickListener(this);
			findViewById(R.id.id_layout_edit_sex).setOnClickListener(this);
			findViewById(R.id.id_layout_edit_age).setOnClickListener(this);
			findViewById(R.id.id_layout_edit_agin).setOnClickListener(this);

			nick = userInfo.getNick();
			sex = userInfo.getSex();
			sign = userInfo.getSign();
			age = userInfo.getAge();
			constellation = userInfo.getConstellation();
			// Birthday starts as a date-only string. The picker OK handler replaces it with a date
			// followed by " 08:00:00".
			birthday = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(userInfo.getBtday());

			((TextView) findViewById(R.id.id_text_edit_nick)).setText(nick);
			((TextView) findViewById(R.id.id_text_edit_sex)).setText(sex == 1 ? "男" : "女");
			((TextView) findViewById(R.id.id_text_edit_age)).setText(userInfo.getAge() + "岁" + "·" + userInfo.getConstellation());
			((TextView) findViewById(R.id.id_text_edit_agin)).setText(sign);

			loadingView = (ViewGroup) findViewById(R.id.id_layout_loading);

			// The dialog cannot be cancelled from outside, so only its own cancel and OK buttons
			// close it.
			timePickerDialog = new AlertDialog.Builder(this).create();
			timePickerDialog.setCancelable(false);
			timePickerView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.register_time_picker_layout, null);
			LayoutHelper.adaptViewTree(this, timePickerView);
			timePickerView.findViewById(R.id.id_btn_cancel_settings_time).setOnClickListener(this);
			timePickerView.findViewById(R.id.id_btn_ok_settings_time).setOnClickListener(this);
			timePickerDialog.setView(timePickerView);

			ViewGroup sexLayout = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.edit_user_info_sex_layout, null);
			LayoutHelper.adaptViewTree(this, sexLayout);
			sexLayout.findViewById(R.id.id_btn_cancel_select_sex).setOnClickListener(this);
			sexLayout.findViewById(R.id.id_btn_ok_select_sex).setOnClickListener(this);
			((RadioButton) sexLayout.findViewById(R.id.id_radio_select_sex_woman)).setChecked(sex == 0);
			((RadioButton) sexLayout.findViewById(R.id.id_radio_select_sex_man)).setChecked(sex == 1);
			sexDialog = new AlertDialog.Builder(this).create();
			sexDialog.setCancelable(false);
			sexDialog.setView(sexLayout);

			ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.edit_userinfo_dialog_layout, null);
			LayoutHelper.adaptViewTree(this, viewGroup);
			dialogEdit = (EditText) viewGroup.findViewById(R.id.id_dialog_edit_content);
			dialogTitle = (TextView) viewGroup.findViewById(R.id.id_dialog_title_text);
			viewGroup.findViewById(R.id.id_dialog_edit_cancel).setOnClickListener(this);
			viewGroup.findViewById(R.id.id_dialog_edit_ok).setOnClickListener(this);
			// The popup is focusable so its EditText can take input. The height is then fixed to
			// 180dp.
			editPopup = new PopupWindow(viewGroup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			editPopup.setAnimationStyle(R.style.popwin_anim_style);
			editPopup.setHeight(UIUtil.dip2px(this, 180.0));
			editPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			editPopup.setOnDismissListener(new PopupWindow.OnDismissListener()
			{
				@Override
				public void onDismiss()
				{
					setWindowAlpha(1.0f);
					// The edited text is applied only when the popup was closed with the OK button
					if ((int) editPopup.getContentView().getTag() == R.id.id_dialog_edit_ok)
					{
						// The tag on dialogEdit records which row opened the popup, so one popup
						// serves both editable texts.
						int resId = (int) dialogEdit.getTag();
						if (resId == R.id.id_layout_edit_agin)
						{
							sign = dialogEdit.getText().toString();
							((TextView) findViewById(R.id.id_text_edit_agin)).setText(sign);
						}
						else if (resId == R.id.id_layout_edit_nick)
						{
							nick = dialogEdit.getText().toString();
							((TextView) findViewById(R.id.id_text_edit_nick)).setText(nick);
						}
					}
				}
			});

			// The selector library loads its thumbnails through Glide via this adapter.
			ISNav.getInstance().init(new com.yuyh.library.imgsel.common.ImageLoader()
			{
				@Override
				public void displayImage(Context context, String path, ImageView imageView)
				{
					com.bumptech.glide.Glide.with(context).load(path).into(imageView);
				}
			});

			// Allows a single image, cropped to a square at 250 by 250, with no camera option.
			imagePickerConfig = new ISListConfig.Builder()
					.multiSelect(false)
					.rememberSelected(false)
					.btnBgColor(Color.GRAY).btnTextColor(Color.BLUE)
					.statusBarColor(getResources().getColor(R.color.main_color))
					.backResId(R.drawable.ic_back).title("选择图片")
					.titleColor(Color.WHITE)
					.titleBgColor(getResources().getColor(R.color.main_color))
					.cropSize(1, 1, 250, 250)
					.needCrop(true).needCamera(false).allImagesText("最新").maxNum(1)
					.build();
		}
	}

	// Uploads the picked head image first when needed, then saves the profile
	private void commitUserInfo()
	{
		// There are four outcomes. With no settings or no picked file, the current icon is saved.
		// With an earlier upload, its URL is reused. Otherwise the file is uploaded and the save
		// happens in the callback.
		if (ossConfig != null)
		{
			if (localImagePath != null)
			{
				// The extension keeps its dot, e.g. ".jpg"; a name without a dot gives none.
				String fileName = new File(localImagePath).getName();
				fileName = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));
				// Key is basekey, uid times 1024, "/", the time, "/", the time again, uid and the
				// extension. For example, basekey "k", uid 7, time 1000 and "a.jpg" give
				// "k7168/1000/10007.jpg". Each time call reads the clock separately.
				final String remoteKey = new StringBuilder().append(ossConfig.appVersion).append(uid * 1024).append("/").append(System.currentTimeMillis()).append("/").append(System.currentTimeMillis()).append(uid).append(fileName).toString();
				// After a successful upload, a repeat commit skips the upload and saves with the
				// stored URL.
				if (remoteImageUrl == null)
				{
					AppUtils.uploadFile(this, ossConfig.appName, ossConfig.appIcon, remoteKey, ossConfig.appUrl, ossConfig.appDesc, ossConfig.appTag, localImagePath, null, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>()
					{
						@Override
						public void onSuccess(PutObjectRequest request, PutObjectResult result)
						{
							// The save waits for the stored upload and is posted to the UI thread.
							// Public URL is the endpoint, a slash, then the object key.
							remoteImageUrl = ossConfig.appIcon + "/" + remoteKey;
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									sessionManager.updateProfile(uid, remoteImageUrl, nick, sex, age, constellation, birthday, sign);
								}
							});
						}

						@Override
						public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException)
						{
							// Nothing is saved; the loading view goes so that the user can commit again.
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									loadingView.setVisibility(View.GONE);
									AppUtils.showToast(UserInfoEditActivity.this, "头像上传失败");
								}
							});
						}
					});
				}
				else
				{
					sessionManager.updateProfile(uid, remoteImageUrl, nick, sex, age, constellation, birthday, sign);
				}
			}
			else
			{
				sessionManager.updateProfile(uid, userInfo.getIcon(), nick, sex, age, constellation, birthday, sign);
			}
		}
		else
		{
			sessionManager.updateProfile(uid, userInfo.getIcon(), nick, sex, age, constellation, birthday, sign);
		}
	}

	/**
	 * Dims the whole window to 0.6 while the popup shows. The popup's dismiss listener sets it
	 * back to 1.0.
	 */
	public void setWindowAlpha(float alpha)
	{
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		lp.alpha = alpha;
		getWindow().setAttributes(lp);
	}

	/**
	 * The loading view shown at commit is hidden only here or on upload failure. Offline reports
	 * leave the screen as it is.
	 */
	@Override
	public void onStateChanged(boolean online)
	{
		if (online)
		{
			loadingView.setVisibility(View.GONE);
			finish();
		}
	}

	/**
	 * Only a notice whose "state" is true sets the upload settings. bucket, endpoint, aid, sid,
	 * token and basekey are stored in the AppInfo fields appName, appIcon, appUrl, appDesc, appTag
	 * and appVersion. Any parse error is printed and ignored.
	 */
	@Override
	public void onNotice(String message)
	{
		try
		{
			JSONObject object = new JSONObject(message);
			if (object.has("state") && object.getBoolean("state"))
			{
				ossConfig = new AppInfo();
				ossConfig.appName = object.getString("bucket");
				ossConfig.appIcon = object.getString("endpoint");
				ossConfig.appUrl = object.getString("aid");
				ossConfig.appDesc = object.getString("sid");
				ossConfig.appTag = object.getString("token");
				ossConfig.appVersion = object.getString("basekey");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Back acts on release, and the event still reaches super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
		{
			finish();
			overridePendingTransition(R.anim.activity_anim_empty, R.anim.activity_out);
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * While the popup shows, touches on the activity's own window are dropped, so no row can be
	 * reopened underneath it. The popup sits in a separate window and still gets its touches.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		if (editPopup != null && editPopup.isShowing())
		{
			return false;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Code 100 matches the request made when the head image is clicked. The result is accepted
		// only if exactly one path comes back and that file exists.
		if (requestCode == 100 && resultCode == RESULT_OK && data != null)
		{
			List<String> paths = data.getStringArrayListExtra("result");
			if (paths.size() == 1)
			{
				File file = new File(paths.get(0));
				if (file.exists())
				{
					localImagePath = paths.get(0);
					// Clearing the URL makes the next commit upload this file rather than reuse an
					// older upload.
					remoteImageUrl = null;
					ImageLoader.getInstance().displayImage("file://" + localImagePath, headImage, LayoutHelper.buildOptionsWithRadius(200));
				}
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.id_btn_commit_info:
			{
				// Without user info no field was loaded, so there is nothing to commit.
				if (userInfo != null)
				{
					loadingView.setVisibility(View.VISIBLE);
					commitUserInfo();
				}
			}
			break;
			case R.id.id_btn_edit_head_img:
			{
				if (ossConfig == null)
				{
					// Without upload settings, they are asked for first. The picker opens either
					// way.
					sessionManager.requestUploadConfig(phoneNo, uid, 0);
				}
				ISNav.getInstance().toListActivity(this, imagePickerConfig, 100);
			}
			break;
			case R.id.id_layout_edit_agin:
			{
				// Both text rows share this opening sequence. Only the title, hint, start text and
				// tag differ.
				if (!editPopup.isShowing())
				{
					// The -1 tag marks the popup as not confirmed. If it closes any way other than
					// the OK button, the dismiss listener discards the text.
					editPopup.getContentView().setTag(-1);
					// The popup is anchored to the decor view, offset by half its width and its
					// full height.
					editPopup.showAsDropDown(getWindow().getDecorView(), getWindow().getDecorView().getWidth() / 2, getWindow().getDecorView().getHeight());
					setWindowAlpha(0.6f);
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					dialogTitle.setText("个性签名");
					dialogEdit.setHint("戳这里输入个性签名");
					String tmp = ((TextView) findViewById(R.id.id_text_edit_agin)).getText().toString();
					dialogEdit.setText(tmp);
					dialogEdit.setTag(R.id.id_layout_edit_agin);
					dialogEdit.setSelection(tmp.length());
				}
			}
			break;
			case R.id.id_layout_edit_nick:
			{
				if (!editPopup.isShowing())
				{
					editPopup.getContentView().setTag(-1);
					editPopup.showAsDropDown(getWindow().getDecorView(), getWindow().getDecorView().getWidth() / 2, getWindow().getDecorView().getHeight());
					setWindowAlpha(0.6f);
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					dialogTitle.setText("昵称");
					dialogEdit.setHint("戳这里输入昵称");
					String tmp = ((TextView) findViewById(R.id.id_text_edit_nick)).getText().toString();
					dialogEdit.setText(tmp);
					dialogEdit.setTag(R.id.id_layout_edit_nick);
					dialogEdit.setSelection(tmp.length());
				}
			}
			break;
			case R.id.id_layout_edit_sex:
			{
				if (!sexDialog.isShowing())
				{
					sexDialog.show();
				}
			}
			break;
			case R.id.id_layout_edit_age:
			{
				if (!timePickerDialog.isShowing())
				{
					((TimePickerLayout)timePickerView.findViewById(R.id.id_register_setting_time_picker)).setUserDate(birthday);
					timePickerDialog.show();
				}
			}
			break;
			case R.id.id_dialog_edit_ok:
			{
				if (editPopup.isShowing())
				{
					// The tag must be set before dismiss, because the dismiss listener reads it to
					// decide whether to apply the text.
					editPopup.getContentView().setTag(R.id.id_dialog_edit_ok);
					editPopup.dismiss();
				}
			}
			break;
			case R.id.id_dialog_edit_cancel:
			{
				if (editPopup.isShowing())
				{
					editPopup.getContentView().setTag(R.id.id_dialog_edit_cancel);
					editPopup.dismiss();
				}
			}
			break;
			case R.id.id_btn_cancel_settings_time:
			{
				if (timePickerDialog.isShowing())
				{
					timePickerDialog.cancel();
				}
			}
			break;
			case R.id.id_btn_ok_settings_time:
			{
				TimePickerLayout timePickerLayout = (TimePickerLayout) timePickerView.findViewById(R.id.id_register_setting_time_picker);
				// Constellation comes from the picked month and day. Age is only the difference in
				// years, so the current year minus a picked year 30 earlier gives 30, whatever the
				// month.
				String constellationTmp = ConstellationUtils.getConstellation(Integer.parseInt(timePickerLayout.getMonth()), Integer.parseInt(timePickerLayout.getDay()));
				age = Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(timePickerLayout.getYear());
				constellation = constellationTmp;
				// With year Y, month M and day D as the picker returns them, birthday becomes
				// "Y-M-D 08:00:00". Reopening the picker passes this string back to setUserDate.
				birthday = new StringBuilder().append(timePickerLayout.getYear()).append("-").append(timePickerLayout.getMonth()).append("-").append(timePickerLayout.getDay()).append(" 08:00:00").toString();
				String tmp = age + "岁" + "·" + constellation;
				((TextView) findViewById(R.id.id_text_edit_age)).setText(tmp);
				if (timePickerDialog.isShowing())
				{
					timePickerDialog.cancel();
				}
			}
			break;
			case R.id.id_btn_cancel_select_sex:
			{
				if (sexDialog.isShowing())
				{
					sexDialog.cancel();
				}
			}
			break;
			case R.id.id_btn_ok_select_sex:
			{
				if (sexDialog.isShowing())
				{
					sexDialog.cancel();
				}
				// The radios live in the dialog's view, so they can still be read after cancel. A
				// checked woman radio gives 0; anything else gives 1.
				if (((RadioButton) sexDialog.findViewById(R.id.id_radio_select_sex_woman)).isChecked())
				{
					sex = 0;
				}
				else
				{
					sex = 1;
				}
				((TextView) findViewById(R.id.id_text_edit_sex)).setText(sex == 1 ? "男" : "女");
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// This goes through BaseActivity, so the layout is adapted before the toolbar and buttons
		// are looked up.
		setContentView(R.layout.user_info_edit_layout);
		setSupportActionBar((Toolbar) this.findViewById(R.id.toolbar));
		ActionBar bar = this.getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setHomeAsUpIndicator(R.drawable.ic_back);
		findViewById(R.id.id_btn_commit_info).setOnClickListener(this);
		bar.setTitle("编辑资料");
		sessionManager = UserSessionManager.getInstance(this);
		sessionManager.setErrorListener(this);
		sessionManager.setStateListener(this);
		userInfo = sessionManager.getUserInfo();
		// The phone number and uid come from the stored registration data. Without both, the
		// screen closes before any view is set up.
		prefs = getSharedPreferences("register_info", Context.MODE_PRIVATE);
		phoneNo = prefs.getString("phoneNo", null);
		uid = prefs.getLong("uid", -1);
		if (phoneNo == null || uid == -1)
		{
			finish();
			return;
		}
		prefs.edit().putString("phoneNo", phoneNo);
		prefs.edit().putLong("uid", uid);
		// Builds nothing when the session has no user info.
		initUserInfoViews();
	}

	/**
	 * Returning true keeps the options menu displayable, although no items are added here.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// The up arrow closes the screen with the same exit animation as the back key.
			case android.R.id.home:
				finish();
				overridePendingTransition(R.anim.activity_anim_empty, R.anim.activity_out);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
