/*
 * Tests the account screens against the stub game server: picking a guest nick, phone login with
 * code checks and profile completion, the profile view for visitors and members, and the profile
 * editor, including uploading a picked head image. The guest and member helpers build users
 * through the shared session and wait on the main looper until the server's replies have landed.
 * pickHead drives the image picker by answering its result directly.
 */
package com.talvetix.android.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talvetix.android.im.activity.PhoneRegisterLoginActivity;
import com.talvetix.android.im.activity.SysNickNameActivity;
import com.talvetix.android.im.activity.UserInfoActivity;
import com.talvetix.android.im.activity.UserInfoEditActivity;
import com.talvetix.android.im.view.TimePickerLayout;
import com.yuyh.library.imgsel.ImgSelActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestSupport {

    /**
     * Throws if the id is missing or the view is not a TextView, which fails the test.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The test relies on updateNickIcon to produce a user on the session, so it waits until
     * getUserInfo is non-null before returning.
     */
    private UserSessionManager guest(String nick) throws Exception {
        final UserSessionManager session = UserSessionManager.getInstance(app);
        session.updateNickIcon(nick, "http://127.0.0.1:9093/avatars/6.png");
        waitFor("guest user", () -> session.getUserInfo() != null);
        return session;
    }

    /** A guest whose profile is completed with this phone, a woman born in 2002. */
    private UserSessionManager member(String nick, String phone) throws Exception {
        final UserSessionManager session = guest(nick);
        UserBaseInfo user = session.getUserInfo();
        // Sex 0 and a 2002 birthday make this user the woman the editor test expects to show as 女.
        session.updateProfileWithPhone(user.getUid(), phone, user.getIcon(), user.getNick(), 0, 24, "天秤座", "2002-10-01 08:00:00");
        // Leaving visitor state shows the server accepted the completed profile.
        waitFor("member", () -> !session.isVisitor());
        return session;
    }

    /** Picks a new PNG of this file name in the editor's picker and waits for the upload settings. */
    private File pickHead(final UserInfoEditActivity activity, String name) throws Exception {
        // The head button starts the picker for a result. The test answers that request itself
        // instead of running the picker.
        activity.findViewById(R.id.id_btn_edit_head_img).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ImgSelActivity.class.getName(), picker.getComponent().getClassName());
        File head = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(head)) {
            // A 4 by 4 bitmap is enough for a valid PNG file.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<String> picked = new ArrayList<String>();
        picked.add(head.getAbsolutePath());
        // The picked paths travel as a string list under the key result.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("result", picked));
        // ossConfig is private, so it is read by reflection. Waiting for it means the upload
        // settings are in place before the caller commits.
        waitFor("upload settings from 10013", () -> {
            java.lang.reflect.Field field = UserInfoEditActivity.class.getDeclaredField("ossConfig");
            field.setAccessible(true);
            return field.get(activity) != null;
        });
        return head;
    }

    @Test
    public void guestModeShowsRandomNickChangesItAndClosesOnceTheUserArrives() throws Exception {
        final SysNickNameActivity activity = Robolectric.buildActivity(SysNickNameActivity.class).setup().get();
        waitFor("random nick", () -> text(activity, R.id.id_text_sys_random_nick).length() > 0);
        final String first = text(activity, R.id.id_text_sys_random_nick);
        activity.findViewById(R.id.id_btn_random_next_one).performClick();
        // This fails by timeout if the next nick equals the first one.
        waitFor("next nick", () -> !first.equals(text(activity, R.id.id_text_sys_random_nick)));

        View start = activity.findViewById(R.id.id_btn_ok_start_game);
        start.performClick();
        // The button is disabled at once and, per the idle below, enabled again within two
        // seconds.
        assertFalse(start.isEnabled());
        waitFor("screen closed", activity::isFinishing);
        // Advancing the looper's clock two seconds runs the delayed work that re-enables the
        // button.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(start.isEnabled());
        // The nick shown on screen is the one the session now holds.
        assertEquals(text(activity, R.id.id_text_sys_random_nick), UserSessionManager.getInstance(app).getUserInfo().getNick());

        SysNickNameActivity again = Robolectric.buildActivity(SysNickNameActivity.class).setup().get();
        again.findViewById(R.id.id_btn_call_user_phone_register).performClick();
        assertEquals(PhoneRegisterLoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void phoneLoginChecksVerifiesStoresAndCompletesTheProfile() throws Exception {
        final PhoneRegisterLoginActivity activity = Robolectric.buildActivity(PhoneRegisterLoginActivity.class).setup().get();
        EditText phone = (EditText) activity.findViewById(R.id.id_edit_phone_number);
        // Seven digits fail the client-side check, so the toast appears and the server never
        // records a code for this number.
        phone.setText("1380013");
        activity.findViewById(R.id.id_btn_get_code).performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        assertNull(server.getLoginCode("1380013"));

        phone.setText("13800138007");
        activity.findViewById(R.id.id_btn_get_code).performClick();
        waitFor("code sent", () -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        String code = server.getLoginCode("13800138007");
        EditText codeEdit = (EditText) activity.findViewById(R.id.id_edit_sms_code);
        // Picks a code certain to differ from the real one: 000000, unless the real code is
        // 000000, in which case 111111.
        codeEdit.setText(code.equals("000000") ? "111111" : "000000");
        activity.findViewById(R.id.id_btn_phone_login).performClick();
        waitFor("wrong code refused", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));

        codeEdit.setText(code);
        activity.findViewById(R.id.id_btn_phone_login).performClick();
        final View profile = activity.findViewById(R.id.id_layout_complete_profile);
        waitFor("profile form", () -> profile.getVisibility() == View.VISIBLE);
        // Login stores the phone number and a positive uid in register_info before the profile
        // form appears.
        SharedPreferences registration = app.getSharedPreferences("register_info", 0);
        assertEquals("13800138007", registration.getString("phoneNo", null));
        long uid = registration.getLong("uid", -1);
        assertTrue(uid > 0);

        // A profile update that the server reports as failed keeps the screen open.
        SocketClient.getInstance(app).call(new JSONObject().put("type", 10008).put("content", "{\"state\":false}"));
        ShadowLooper.idleMainLooper();
        assertEquals("资料提交失败", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.id_edit_register_nick)).setText("手机玩家");
        ((TimePickerLayout) activity.findViewById(R.id.id_register_setting_time_picker)).setUserDate("1995-03-21");
        activity.findViewById(R.id.id_btn_ok_settings_time).performClick();
        waitFor("screen closed", activity::isFinishing);
        final UserSessionManager session = UserSessionManager.getInstance(app);
        waitFor("completed user", () -> session.getUserInfo() != null && "白羊座".equals(session.getUserInfo().getConstellation()));
        // Completing the profile keeps the uid given at login.
        assertEquals(uid, session.getUserInfo().getUid());
        assertEquals("手机玩家", session.getUserInfo().getNick());
        assertFalse(session.isVisitor());
    }

    @Test
    public void profileShowsTheUserAndEditLeadsVisitorsToLoginAndMembersToTheEditor() throws Exception {
        final UserSessionManager session = guest("资料玩家");
        UserInfoActivity visitorView = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        assertEquals("资料玩家", text(visitorView, R.id.id_text_user_detail_nick));
        assertEquals("Lv.1", text(visitorView, R.id.id_text_user_detail_level));
        assertEquals(String.valueOf(session.getUserInfo().getUid()), text(visitorView, R.id.id_about_number));
        // A visitor without a birthday shows 未知 as age and has the city hidden.
        assertEquals("未知", text(visitorView, R.id.id_about_age));
        assertEquals(View.GONE, visitorView.findViewById(R.id.id_text_user_detail_city).getVisibility());
        visitorView.findViewById(R.id.id_btn_edit_user_info).performClick();
        // A visitor's edit button leads to phone login rather than the editor.
        assertEquals(PhoneRegisterLoginActivity.class.getName(), shadowOf(visitorView).getNextStartedActivity().getComponent().getClassName());

        UserBaseInfo user = session.getUserInfo();
        // Sex 1 with a 1995 birthday shows as 男 and 95后. The about-age text joins the decade label
        // and the constellation with one space, giving 95后 双鱼座.
        session.updateProfile(user.getUid(), user.getIcon(), user.getNick(), 1, 31, "双鱼座", "1995-03-20 08:00:00", "你好");
        waitFor("member", () -> !session.isVisitor());
        UserInfoActivity memberView = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        assertEquals("95后", text(memberView, R.id.id_text_user_detail_age_sex_man));
        assertEquals(View.GONE, memberView.findViewById(R.id.id_text_user_detail_age_sex_woman).getVisibility());
        assertEquals("双鱼座", text(memberView, R.id.id_text_user_detail_constellation));
        assertEquals("95后 双鱼座", text(memberView, R.id.id_about_age));
        assertEquals("男", text(memberView, R.id.id_about_sex));
        assertEquals("你好", text(memberView, R.id.id_about_autograph));
        memberView.findViewById(R.id.id_btn_edit_user_info).performClick();
        assertEquals(UserInfoEditActivity.class.getName(), shadowOf(memberView).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void profileEditorEditsUploadsThePickedHeadAndClosesOnCommit() throws Exception {
        final UserSessionManager session = member("编辑玩家", "13900139001");
        // The editor reads the phone number and uid from register_info, so the test stores them as
        // a login would.
        app.getSharedPreferences("register_info", 0).edit().putString("phoneNo", "13900139001").putLong("uid", session.getUserInfo().getUid()).commit();

        final UserInfoEditActivity activity = Robolectric.buildActivity(UserInfoEditActivity.class).setup().get();
        assertEquals("编辑玩家", text(activity, R.id.id_text_edit_nick));
        assertEquals("女", text(activity, R.id.id_text_edit_sex));

        activity.findViewById(R.id.id_layout_edit_nick).performClick();
        // The nick editor opens as a popup window, not a dialog, so it is found through the
        // application shadow.
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        ((EditText) popup.findViewById(R.id.id_dialog_edit_content)).setText("新昵称");
        popup.findViewById(R.id.id_dialog_edit_ok).performClick();
        assertEquals("新昵称", text(activity, R.id.id_text_edit_nick));

        activity.findViewById(R.id.id_layout_edit_sex).performClick();
        AlertDialog sexDialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((RadioButton) sexDialog.findViewById(R.id.id_radio_select_sex_man)).setChecked(true);
        sexDialog.findViewById(R.id.id_btn_ok_select_sex).performClick();
        assertEquals("男", text(activity, R.id.id_text_edit_sex));

        activity.findViewById(R.id.id_layout_edit_age).performClick();
        AlertDialog dateDialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((TimePickerLayout) dateDialog.findViewById(R.id.id_register_setting_time_picker)).setUserDate("2000-12-22");
        dateDialog.findViewById(R.id.id_btn_ok_settings_time).performClick();
        // The expected age is the current year minus 2000, so the month and day are not counted. A
        // birthday of 12-22 gives 摩羯座.
        int age = Calendar.getInstance().get(Calendar.YEAR) - 2000;
        assertEquals(age + "岁·摩羯座", text(activity, R.id.id_text_edit_age));

        // The head must be picked before commit, or the commit would not upload an image.
        pickHead(activity, "head.png");

        activity.findViewById(R.id.id_btn_commit_info).performClick();
        waitFor("editor closed", activity::isFinishing);
        // Closing the editor comes before the session update, so the saved user is awaited
        // separately.
        waitFor("saved user", () -> "新昵称".equals(session.getUserInfo().getNick()));
        UserBaseInfo saved = session.getUserInfo();
        assertEquals(1, saved.getSex());
        assertEquals("摩羯座", saved.getConstellation());
        String icon = saved.getIcon();
        // The icon URL names a .png under the stub server's head path. Removing the host prefix
        // gives the path under which the server stored the upload.
        assertTrue(icon, icon.startsWith("http://localhost:9093/head/") && icon.endsWith(".png"));
        assertNotNull(server.getUpload(icon.substring("http://localhost:9093".length())));
    }

    @Test
    public void profileEditorCommitsNothingWithoutAUserAndKeepsTheScreenWhenTheHeadUploadFails() throws Exception {
        // A phone number and uid are stored, but no session user exists yet, so the commit must do
        // nothing and leave the screen open.
        app.getSharedPreferences("register_info", 0).edit().putString("phoneNo", "13900139002").putLong("uid", 1).commit();
        UserInfoEditActivity empty = Robolectric.buildActivity(UserInfoEditActivity.class).setup().get();
        empty.findViewById(R.id.id_btn_commit_info).performClick();
        assertFalse(empty.isFinishing());

        member("上传玩家", "13900139002");
        final UserInfoEditActivity activity = Robolectric.buildActivity(UserInfoEditActivity.class).setup().get();
        // This head file has no extension.
        File head = pickHead(activity, "head");

        // The picked file is gone before the commit, so the upload fails.
        assertTrue(head.delete());
        activity.findViewById(R.id.id_btn_commit_info).performClick();
        final View loading = activity.findViewById(R.id.id_layout_loading);
        // The loading view is hidden again after the failed upload, and the failure is shown as a
        // toast.
        waitFor("loading view gone", () -> loading.getVisibility() == View.GONE);
        assertEquals("头像上传失败", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
