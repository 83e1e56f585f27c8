/*
 * Runs a guest-mode screen that fetches a random nickname and avatar from the shared
 * UserSessionManager, shows them, and sends the chosen pair back through updateNickIcon. onCreate
 * registers the activity as nick and user-info listener and asks for the first random pair.
 * onNickUpdate stores the pair and fills the views. Once the manager reports non-null user info,
 * the screen closes itself. The back key, the toolbar home item and the phone-register button also
 * close it, each with its own transition.
 */
package com.talvetix.android.im.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talvetix.android.im.R;
import com.talvetix.android.im.UserBaseInfo;
import com.talvetix.android.im.UserSessionManager;
import com.talvetix.android.im.util.LayoutHelper;

public class SysNickNameActivity extends BaseActivity implements View.OnClickListener, UserSessionManager.UserInfoListener, UserSessionManager.NickListener {

    /**
     * Assigned in onCreate; onClick and onDestroy use it without a null check, so neither may run
     * before onCreate.
     */
    private UserSessionManager userManager = null;
    private TextView nickView;
    private ImageView avatarView;
    private Button startButton = null;
    /**
     * The pair last received in onNickUpdate, sent as-is on a start tap.
     */
    private String nick;
    private String iconUrl;
    /**
     * A Handler built with no Looper binds to the constructing thread's Looper, here the main
     * thread, so the task below may touch views.
     */
    private Handler handler = new Handler();
    /**
     * Posted only by the start tap, so the button comes back even if no user info ever arrives.
     */
    private Runnable enableButtonTask = new Runnable() {
        @Override
        public void run() {
            startButton.setEnabled(true);
        }
    };

    @Override
    public void onUserInfo(UserBaseInfo userBaseInfo) {
        // Null info is ignored and the screen stays open.
        if (userBaseInfo != null) {
            finish();
        }
    }

    @Override
    public void onNickUpdate(final String nick, final String iconUrl) {
        // Fields and views change together inside one UI-thread task, so a start tap sees either
        // the old pair or the new one, never a mix.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nickView.setText(nick);
                ImageLoader.getInstance().displayImage(iconUrl, avatarView, LayoutHelper.buildDefaultOptions());
                SysNickNameActivity.this.iconUrl = iconUrl;
                SysNickNameActivity.this.nick = nick;
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Finishing happens only on key release. The event still goes on to super, so default back
        // handling also sees it.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                finish();
                overridePendingTransition(R.anim.activity_anim_empty, R.anim.activity_out);
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_btn_call_user_phone_register:
                Intent intent = new Intent(this, PhoneRegisterLoginActivity.class);
                // The register screen replaces this one, because finish() follows right after.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.activity_in, R.anim.activity_anim_empty);
                break;
            case R.id.id_btn_random_next_one:
                // Each tap requests a new random nickname and avatar through onNickUpdate.
                userManager.requestRandomNick();
                break;
            case R.id.id_btn_ok_start_game:
                // nick and iconUrl stay null until onNickUpdate has run at least once.
                // The button is disabled at once and enabled again 2000 ms after the most recent
                // tap; removing the pending task first keeps at most one in the queue.
                startButton.setEnabled(false);
                userManager.updateNickIcon(nick, iconUrl);
                handler.removeCallbacks(enableButtonTask);
                handler.postDelayed(enableButtonTask, 2000);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sys_nick_name_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
        actionBar.setTitle("游客模式");

        findViewById(R.id.id_btn_random_next_one).setOnClickListener(this);
        startButton = (Button) findViewById(R.id.id_btn_ok_start_game);
        // setFlags replaces every existing paint flag: the text is underlined and drawn with
        // bitmap filtering and anti-aliasing.
        startButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        startButton.setOnClickListener(this);

        avatarView = (ImageView) findViewById(R.id.id_image_sys_random_icon);
        nickView = (TextView) findViewById(R.id.id_text_sys_random_nick);

        // Keep the listeners registered before the first requestRandomNick() call, so its result
        // reaches this activity.
        userManager = UserSessionManager.getInstance(this);
        userManager.setNickListener(this);
        userManager.addUserInfoListener(this);
        userManager.requestRandomNick();

        findViewById(R.id.id_btn_call_user_phone_register).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // The session outlives this screen, so it lets go of its listeners here.
        userManager.removeUserInfoListener(this);
        userManager.setNickListener(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // Toolbar home acts like the back key: finish with the same exit animation.
        if (itemId == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.activity_anim_empty, R.anim.activity_out);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
