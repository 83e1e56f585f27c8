/*
 * Checks standalone rules: star-sign boundaries, phone number format, and zip extraction that
 * refuses entries leaving the target. It also checks channel-based app launch, AppItem defaults,
 * and how the session reacts to a user it cannot parse. Only the last test touches the shared
 * session and its stored preferences.
 */
package com.talvetix.android.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.talvetix.android.im.util.AppLauncher;
import com.talvetix.android.im.util.AppUtils;
import com.talvetix.android.im.util.ConstellationUtils;
import com.talvetix.android.im.util.ZipUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTestSupport {

    @Test
    public void starSignChangesOnItsFirstDayAndWrapsAroundTheYear() {
        // Each pair straddles a boundary, where the later day is the first day of the next sign.
        // December 22 to January 19 wraps across the year end.
        assertEquals("双鱼座", ConstellationUtils.getConstellation(3, 20));
        assertEquals("白羊座", ConstellationUtils.getConstellation(3, 21));
        assertEquals("射手座", ConstellationUtils.getConstellation(12, 21));
        assertEquals("摩羯座", ConstellationUtils.getConstellation(12, 22));
        assertEquals("摩羯座", ConstellationUtils.getConstellation(1, 19));
        assertEquals("水瓶座", ConstellationUtils.getConstellation(1, 20));
    }

    @Test
    public void phoneNumbersNeedElevenDigitsAfterTheCountryCode() {
        // Eleven digits pass on their own or after 86 or +86. Ten digits, a letter, or null fail,
        // and null returns false rather than throwing.
        assertTrue(AppUtils.isValidPhoneNumber("13800138000"));
        assertTrue(AppUtils.isValidPhoneNumber("+8613800138000"));
        assertTrue(AppUtils.isValidPhoneNumber("8613800138000"));
        assertFalse(AppUtils.isValidPhoneNumber("1380013800"));
        assertFalse(AppUtils.isValidPhoneNumber("1380013800a"));
        assertFalse(AppUtils.isValidPhoneNumber(null));
    }

    @Test
    public void zipEntriesOutsideTheTargetAreRefused() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The entry name climbs one level above the target, so extraction must throw
            // IOException before writing anything there.
            zip.putNextEntry(new ZipEntry("../escape.js"));
            zip.write(1);
            zip.closeEntry();
        }
        File target = new File(app.getCacheDir(), "unzip");
        try {
            ZipUtils.extractZip(new ByteArrayInputStream(bytes.toByteArray()), target.getAbsolutePath());
            fail("entry outside the target was written");
        } catch (IOException expected) {
            // The check looks in the target's parent, where ../escape.js would have landed.
            assertFalse(new File(target.getParentFile(), "escape.js").exists());
        }
    }

    @Test
    public void channelLaunchPrefersThisBuildsChannelOverTheDefault() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Of the two entries, the baidu one wins over other. Its startMode 0 with an appId becomes
        // a market details link.
        AppLauncher.launchForChannel(activity, "[{\"phoneType\":\"other\",\"appUrl\":\"http://other\",\"startMode\":2},"
                + "{\"phoneType\":\"baidu\",\"appId\":\"com.example.game\",\"startMode\":0}]");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.example.game", started.getDataString());

        // Only a default entry, with a blank appUrl and an empty packageName, starts no activity
        // even though appId is set.
        AppLauncher.launchForChannel(activity, "[{\"phoneType\":\"other\",\"appId\":\"000000\",\"appUrl\":\" \",\"packageName\":\"\",\"startMode\":0}]");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void gameItemsKeepStructuredUrlsAsTextAndOnlyTypeTwoIsFeatured() throws Exception {
        // A url given as an array is kept as its JSON text. Missing unit and rank default to an
        // empty string and 1.
        AppItem entry = AppItem.fromJson(new JSONObject("{\"id\":0,\"url\":[{\"phoneType\":\"other\"}]}"));
        assertEquals("[{\"phoneType\":\"other\"}]", entry.getUrl());
        assertFalse(entry.isSpecialType());
        assertEquals("", entry.getUnit());
        assertEquals(1, entry.getRank());
        assertTrue(AppItem.fromJson(new JSONObject("{\"type\":2}")).isSpecialType());
    }

    @Test
    public void anUnreadableUserResetsTheSessionToAVisitorAndTellsTheListeners() {
        UserSessionManager session = UserSessionManager.getInstance(app);
        // It starts as a non-null placeholder, so the final null proves the listener was called
        // with null.
        final UserBaseInfo[] told = {new UserBaseInfo()};
        session.addUserInfoListener(info -> told[0] = info);
        session.onUserUpdate("{\"uid\":42,\"token\":\"t\",\"nick\":\"a\",\"constellation\":\"白羊座\"}");
        SharedPreferences prefs = app.getSharedPreferences("u_info_sh", 0);
        assertEquals(42, prefs.getLong("uid", -1));
        assertFalse(session.isVisitor());
        assertEquals("a", told[0].getNick());

        // Unparseable text sets uid back to -1 and removes the token, turning the session into a
        // visitor.
        session.onUserUpdate("not json");
        assertEquals(-1, prefs.getLong("uid", 0));
        assertNull(prefs.getString("token", null));
        assertTrue(session.isVisitor());
        assertNull(told[0]);
    }
}
