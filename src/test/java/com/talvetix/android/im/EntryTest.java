/*
 * Tests how games and side screens are reached. The lobby forwards its game to the battle screen
 * after a one-second delay. The floating entry can be dragged and snaps to an edge, a tap opens
 * the lobby, and a pending payload adds its game to that tap and shows a dot until it is used. The
 * friends, system messages and privacy screens open with their titles and close from the home
 * button. The touch helper builds single-pointer events with equal down and event times.
 */
package com.talvetix.android.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.galvolix.sdk.api.GalvoLixApiLayout;
import com.galvolix.sdk.api.OverlayController;
import com.talvetix.android.im.activity.GalvoLixActivity;
import com.talvetix.android.im.activity.MainActivity;
import com.talvetix.android.im.activity.MatchBattleActivity;
import com.talvetix.android.im.activity.MyFriendsActivity;
import com.talvetix.android.im.activity.PrivacyActivity;
import com.talvetix.android.im.activity.SysMsgActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class EntryTest extends AppTestSupport {

    /**
     * The game is passed as JSON text in the extra, and the lobby turns it into an AppItem.
     */
    private static final String GAME = "{\"id\":101,\"name\":\"跳一跳\",\"type\":1,\"url\":\"http://127.0.0.1:9093/games/jump/index.html\"}";

    private static void touch(View view, int action, float x, float y) {
        // Each event uses the same time for down and event time, so every call is a separate,
        // instant event.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void lobbyForwardsItsGameToTheGameScreenAfterASecond() {
        Intent intent = new Intent(app, GalvoLixActivity.class).putExtra("game_info", GAME);
        GalvoLixActivity lobby = Robolectric.buildActivity(GalvoLixActivity.class, intent).setup().get();
        // Nothing is started before the looper's clock moves.
        assertNull(shadowOf(lobby).getNextStartedActivity());
        // Advancing the clock exactly one second is enough for the delayed forward to run.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Intent forwarded = shadowOf(lobby).getNextStartedActivity();
        assertEquals(MatchBattleActivity.class.getName(), forwarded.getComponent().getClassName());
        // The forwarded extra is an AppItem that keeps the id 101 from the JSON.
        assertEquals(101, ((AppItem) forwarded.getSerializableExtra("game_info")).getId());
        // An interrupted permission request delivers no results.
        lobby.onRequestPermissionsResult(0, new String[0], new int[0]);
    }

    @Test
    public void floatingEntryDragsSnapsAndOpensTheLobbyWithThePendingGame() {
        // A plain Activity hosts the entry layout, so the entry is tested outside the app's own
        // screens.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(host);
        host.setContentView(frame);
        LayoutInflater.from(host).inflate(R.layout.galvolix_api_layout, frame, true);
        GalvoLixApiLayout entry = (GalvoLixApiLayout) frame.getChildAt(0);
        // Lets the first layout pass run so the entry and the frame have sizes before any touch.
        ShadowLooper.idleMainLooper();

        touch(entry, MotionEvent.ACTION_DOWN, 10, 10);
        touch(entry, MotionEvent.ACTION_MOVE, 250, 300);
        touch(entry, MotionEvent.ACTION_UP, 250, 300);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) entry.getLayoutParams();
        // After the drag, the left margin equals the frame width minus the entry width, which
        // places the entry against the right edge. A drag opens nothing.
        assertEquals(frame.getWidth() - entry.getWidth(), params.leftMargin);
        assertNull(shadowOf(host).getNextStartedActivity());

        // A press and release at one point counts as a tap. It opens the lobby and records
        // is_click in preferences.
        touch(entry, MotionEvent.ACTION_DOWN, 5, 5);
        touch(entry, MotionEvent.ACTION_UP, 5, 5);
        assertEquals(GalvoLixActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        assertTrue(app.getSharedPreferences("galvolix_api", 0).getBoolean("is_click", false));

        // Setting a pending payload shows the new-game dot. The next tap passes the payload's
        // game_info to the lobby, and once the looper runs, the dot is hidden again.
        OverlayController.setPendingUrl("{\"click_page\":1,\"game_info\":" + GAME + "}");
        ShadowLooper.idleMainLooper();
        View point = entry.findViewById(R.id.id_kk_game_new_game_point);
        assertEquals(View.VISIBLE, point.getVisibility());
        touch(entry, MotionEvent.ACTION_DOWN, 5, 5);
        touch(entry, MotionEvent.ACTION_UP, 5, 5);
        Intent lobby = shadowOf(host).getNextStartedActivity();
        assertEquals(GalvoLixActivity.class.getName(), lobby.getComponent().getClassName());
        assertTrue(lobby.getStringExtra("game_info").contains("\"id\":101"));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, point.getVisibility());
    }

    @Test
    public void friendsMessagesAndPrivacyScreensOpenAndClose() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The friends action in the home toolbar starts the friends screen.
        shadowOf(home).clickMenuItem(R.id.menu_friends);
        Intent friends = shadowOf(home).getNextStartedActivity();
        assertEquals(MyFriendsActivity.class.getName(), friends.getComponent().getClassName());

        MyFriendsActivity friendsScreen = Robolectric.buildActivity(MyFriendsActivity.class, friends).setup().get();
        assertEquals("我的好友", ((Toolbar) friendsScreen.findViewById(R.id.toolbar)).getTitle());
        // The toolbar's home action finishes each of these screens.
        shadowOf(friendsScreen).clickMenuItem(android.R.id.home);
        assertTrue(friendsScreen.isFinishing());

        SysMsgActivity messages = Robolectric.buildActivity(SysMsgActivity.class).setup().get();
        assertEquals("系统消息", ((Toolbar) messages.findViewById(R.id.toolbar)).getTitle());
        shadowOf(messages).clickMenuItem(android.R.id.home);
        assertTrue(messages.isFinishing());

        Intent privacy = new Intent(app, PrivacyActivity.class).putExtra("title", "隐私政策").putExtra("url", "http://127.0.0.1:9093/privacy.html");
        PrivacyActivity privacyScreen = Robolectric.buildActivity(PrivacyActivity.class, privacy).setup().get();
        assertEquals("隐私政策", ((Toolbar) privacyScreen.findViewById(R.id.toolbar)).getTitle());
        // The privacy page is a WebView placed as the first child of the titled content frame, and
        // it loads the url extra.
        FrameLayout content = (FrameLayout) privacyScreen.findViewById(R.id.id_layout_titled_content);
        assertEquals("http://127.0.0.1:9093/privacy.html", shadowOf((android.webkit.WebView) content.getChildAt(0)).getLastLoadedUrl());
    }
}
