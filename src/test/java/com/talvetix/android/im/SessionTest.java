/*
 * Follows the session through an app start. The handshake fills both game grids, the share
 * settings and the bridge script in the files directory; a later handshake leaves that script
 * unchanged. A user made on the device reaches the drawer header, and again after startApp. The
 * tests also check that a malformed GAME_SERVER address makes SocketClient.getInstance throw on
 * every call. Logging out in settings must clear the stored user, finish the screen and bring the
 * user back through a new sync.
 */
package com.talvetix.android.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.support.design.widget.NavigationView;
import android.widget.GridView;
import android.widget.TextView;

import com.talvetix.android.im.activity.ChatSettingsActivity;
import com.talvetix.android.im.activity.MainActivity;
import com.talvetix.android.im.activity.PrivacyActivity;
import com.talvetix.android.im.util.ApkInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AppTestSupport {

    private static String headerNick(MainActivity activity) {
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        // The nick comes from the first header view of the drawer.
        return ((TextView) nav.getHeaderView(0).findViewById(R.id.id_text_menu_user_nick)).getText().toString();
    }

    @Test
    public void connectSyncsUserFillsBothTabsAndInstallsScriptsOnce() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final UserSessionManager session = UserSessionManager.getInstance(app);
        final GridView single = (GridView) activity.findViewById(R.id.id_kk_single_game_grid_single);
        final GridView battle = (GridView) activity.findViewById(R.id.id_kk_game_grid_battle);
        // The test server supplies three single tiles and two battle tiles, and each battle tile
        // is a type 2 item.
        waitFor("both game tabs", () -> single.getAdapter().getCount() == 3 && battle.getAdapter().getCount() == 2);
        for (int i = 0; i < 2; i++) {
            assertTrue(((AppItem) battle.getAdapter().getItem(i)).isSpecialType());
        }
        assertEquals("http://127.0.0.1:9093/share", UserSessionManager.shareUrl);
        assertEquals("一起来玩吧", UserSessionManager.shareTitle);
        File script = new File(app.getFilesDir(), "jsb/KKAndroid.js");
        assertTrue(script.exists());
        // The SDK version reads 1 after the first install of the scripts.
        assertEquals(1, ApkInstaller.getSdkVersion(app));

        // A later handshake leaves the installed scripts alone.
        try (FileWriter writer = new FileWriter(script)) {
            writer.write("// kept");
        }
        // Overwriting the script and clearing shareUrl let the test tell when the second handshake
        // has finished and whether it rewrote the file.
        UserSessionManager.shareUrl = null;
        session.refreshGames();
        waitFor("second handshake", () -> UserSessionManager.shareUrl != null);
        assertEquals("// kept", new String(Files.readAllBytes(script.toPath()), "UTF-8"));

        // A user made for this device reaches the drawer header, then again on the next start.
        session.updateNickIcon("连线玩家", "http://127.0.0.1:9093/avatars/3.png");
        waitFor("pushed user in header", () -> "连线玩家".equals(headerNick(activity)));
        // After startApp, a new MainActivity shows the same nick, and the session instance holds
        // it.
        startApp();
        final MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("synced user in header", () -> "连线玩家".equals(headerNick(restarted)));
        assertEquals("连线玩家", UserSessionManager.getInstance(app).getUserInfo().getNick());
    }

    @Test
    public void aServerAddressThatCantBeUsedFailsTheClientEveryTimeInsteadOfHandingOutOneWithoutSocket() throws Exception {
        // The value has a space before the slash, which java.net.URI rejects with
        // URISyntaxException.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString("GAME_SERVER", "http://127.0.0.1:9092 /");
        // Two calls show that the failure is not remembered as a half-built instance: the second
        // call throws too.
        for (int i = 0; i < 2; i++) {
            try {
                SocketClient.getInstance(app);
                fail("a client without a socket was handed out");
            } catch (IllegalStateException expected) {
                assertTrue(expected.getCause() instanceof java.net.URISyntaxException);
            }
        }
    }

    @Test
    public void settingsShowVersionOpenAgreementAndLogoutResyncs() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        final UserSessionManager session = UserSessionManager.getInstance(app);
        session.updateNickIcon("设置玩家", "http://127.0.0.1:9093/avatars/4.png");
        // The user must exist on the server side before settings opens, so logout has something to
        // clear.
        waitFor("guest user", () -> session.getUserInfo() != null);

        ChatSettingsActivity settings = Robolectric.buildActivity(ChatSettingsActivity.class).setup().get();
        assertEquals("1.0", ((TextView) settings.findViewById(R.id.id_cur_version)).getText().toString());
        settings.findViewById(R.id.id_layout_user_agreement).performClick();
        assertEquals(PrivacyActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // Logout at once sets uid to -1, drops the token, nulls the user and finishes the screen.
        // A new sync then brings back the same nick.
        settings.findViewById(R.id.id_btn_exit_login).performClick();
        SharedPreferences prefs = app.getSharedPreferences("u_info_sh", 0);
        assertEquals(-1, prefs.getLong("uid", 0));
        assertNull(prefs.getString("token", null));
        assertNull(session.getUserInfo());
        assertTrue(settings.isFinishing());
        waitFor("re-synced user", () -> session.getUserInfo() != null);
        assertEquals("设置玩家", session.getUserInfo().getNick());
    }
}
