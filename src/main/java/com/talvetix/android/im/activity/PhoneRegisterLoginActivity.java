/*
 * Drives the login through sessionManager: clicks send requests, and the answers come back through
 * the LoginListener methods this screen registers for. The number that passed the check is kept in
 * phoneNo and reused by each later request, and the uid arrives with the loaded profile. The
 * screen shows the login form first and swaps to the profile form only when the loaded profile is
 * not complete; both paths end in close.
 */
package com.talvetix.android.im.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import com.talvetix.android.im.R;
import com.talvetix.android.im.SocketClient;
import com.talvetix.android.im.UserBaseInfo;
import com.talvetix.android.im.UserSessionManager;
import com.talvetix.android.im.util.AppUtils;
import com.talvetix.android.im.util.ConstellationUtils;
import com.talvetix.android.im.util.LayoutHelper;
import com.talvetix.android.im.view.TimePickerLayout;

import java.util.Calendar;

/**
 * Phone login: the number is checked, a code is asked for and verified, and the registration is
 * stored in "register_info". A profile that the server reports incomplete is completed here with
 * nick, sex and birthday before the screen closes.
 */
public class PhoneRegisterLoginActivity extends TitledActivity implements View.OnClickListener, SocketClient.LoginListener {

    private UserSessionManager sessionManager;
    private EditText phoneEdit;
    private EditText codeEdit;
    private String phoneNo;
    /**
     * -1 until onProfileLoaded supplies the server's uid; uploadProfile sends whatever value it
     * holds.
     */
    private long uid = -1;

    @Override
    protected String getTitleText() {
        return "手机登录";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup content = (ViewGroup) findViewById(R.id.id_layout_titled_content);
        getLayoutInflater().inflate(R.layout.phone_register_login_layout, content, true);
        LayoutHelper.adaptViewTree(this, content);

        phoneEdit = (EditText) findViewById(R.id.id_edit_phone_number);
        codeEdit = (EditText) findViewById(R.id.id_edit_sms_code);
        findViewById(R.id.id_btn_get_code).setOnClickListener(this);
        findViewById(R.id.id_btn_phone_login).setOnClickListener(this);
        findViewById(R.id.id_btn_ok_settings_time).setOnClickListener(this);
        findViewById(R.id.id_btn_cancel_settings_time).setOnClickListener(this);
        // Hidden until onProfileLoaded reports an incomplete profile.
        findViewById(R.id.id_layout_complete_profile).setVisibility(View.GONE);

        sessionManager = UserSessionManager.getInstance(this);
        // Without this, the code, error and profile callbacks would not reach this screen.
        sessionManager.setLoginListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_btn_get_code:
                if (!AppUtils.isValidPhoneNumber(phoneEdit.getText().toString())) {
                    AppUtils.showToast(this, "请输入正确的手机号");
                    break;
                }
                // Recorded only once the number passes the check, so phoneNo stays null until a
                // valid code request, and later edits to the field do not change the number that
                // gets verified.
                phoneNo = phoneEdit.getText().toString();
                AppUtils.toggleKeyboard(this, phoneEdit, false);
                sessionManager.requestLoginCode(phoneNo);
                break;
            case R.id.id_btn_phone_login:
                // A null phoneNo means no code was ever requested; the code is trimmed, so a field
                // of blanks counts as empty.
                if (phoneNo == null || codeEdit.getText().toString().trim().length() == 0) {
                    AppUtils.showToast(this, "请先获取验证码");
                    break;
                }
                sessionManager.verifySmsCode(phoneNo, codeEdit.getText().toString().trim());
                break;
            case R.id.id_btn_ok_settings_time:
                uploadProfile();
                break;
            case R.id.id_btn_cancel_settings_time:
                close();
                break;
        }
    }

    /**
     * Sends the nick, sex and birthday, with the star sign and the age worked out from the
     * birthday, as the profile of the verified phone.
     */
    private void uploadProfile() {
        String nick = ((EditText) findViewById(R.id.id_edit_register_nick)).getText().toString().trim();
        if (nick.length() == 0) {
            AppUtils.showToast(this, "请输入昵称");
            return;
        }
        // A checked woman button gives 0; anything else, including no choice at all, gives 1.
        int sex = ((RadioButton) findViewById(R.id.id_radio_select_sex_woman)).isChecked() ? 0 : 1;
        TimePickerLayout picker = (TimePickerLayout) findViewById(R.id.id_register_setting_time_picker);
        // The picker's two-digit month and day parse back to plain numbers, so "03" and "21" give
        // month 3, day 21.
        String constellation = ConstellationUtils.getConstellation(Integer.parseInt(picker.getMonth()), Integer.parseInt(picker.getDay()));
        // A difference of years only: month and day are not compared, so someone whose birthday
        // has not yet come this year is counted one year older.
        int age = Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(picker.getYear());
        // The picker's parts joined with dashes, with a fixed 08:00:00 time after them; month and
        // day stay two digits long.
        String birthday = picker.getYear() + "-" + picker.getMonth() + "-" + picker.getDay() + " 08:00:00";
        UserBaseInfo user = sessionManager.getUserInfo();
        // The icon comes from the session's current user when there is one; otherwise null is
        // sent.
        sessionManager.updateProfileWithPhone(uid, phoneNo, user == null ? null : user.getIcon(), nick, sex, age, constellation, birthday);
    }

    @Override
    public void onCodeSent() {
        AppUtils.showToast(this, "验证码已发送");
    }

    @Override
    public void onError(String error) {
        AppUtils.showToast(this, error);
    }

    @Override
    public void onServerError(String error) {
        AppUtils.showToast(this, error);
    }

    @Override
    public void onUpdateSuccess() {
        close();
    }

    @Override
    public void onUpdateFailed() {
        AppUtils.showToast(this, "资料提交失败");
    }

    @Override
    public void onProfileLoaded(long uid, boolean perfect) {
        this.uid = uid;
        // commit writes synchronously, so the number and uid are saved before the screen can close
        // below.
        getSharedPreferences("register_info", Context.MODE_PRIVATE).edit()
                .putString("phoneNo", phoneNo).putLong("uid", uid).commit();
        // A complete profile ends the login here; otherwise the login form gives way to the
        // profile form, whose OK button uploads and whose cancel button closes without uploading.
        if (perfect) {
            AppUtils.showToast(this, "登录成功");
            close();
        } else {
            findViewById(R.id.id_layout_phone_login).setVisibility(View.GONE);
            findViewById(R.id.id_layout_complete_profile).setVisibility(View.VISIBLE);
        }
    }
}
