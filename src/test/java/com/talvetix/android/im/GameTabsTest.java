/*
 * Exercises the home screen's three game tabs against the local test server. The single tab's grid
 * is checked, along with the battle tab's download, unpack and launch of AppActivity with its
 * matching overlay. The play tab's sharing, player list and message entry are checked too.
 * openHome waits until the session has two featured games, and becomeGuest waits until the session
 * has a user, so taps that need a user come only after it. Launches are read back from
 * Robolectric's record of started activities.
 */
package com.talvetix.android.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.talvetix.android.im.activity.MainActivity;
import com.talvetix.android.im.activity.MatchBattleActivity;
import com.talvetix.android.im.activity.SysMsgActivity;
import com.talvetix.android.im.activity.SysNickNameActivity;
import com.talvetix.android.im.util.LayoutHelper;
import com.talvetix.android.im.view.GameMatchingView;
import com.talvetix.android.im.view.SingleGameView;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameTabsTest extends AppTestSupport {

    private MainActivity activity;
    private UserSessionManager session;

    private void openHome() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        session = UserSessionManager.getInstance(app);
        waitFor("games", () -> session.getFeaturedGames().size() == 2);
    }

    private void becomeGuest() throws Exception {
        session.updateNickIcon("对战玩家", "http://127.0.0.1:9093/avatars/5.png");
        waitFor("guest user", () -> session.getUserInfo() != null);
    }

    /**
     * The cell is built through the adapter and clicked at that position, so a tap works without
     * the grid having laid out its children.
     */
    private static void tap(GridView grid, int position) {
        View cell = grid.getAdapter().getView(position, null, grid);
        grid.performItemClick(cell, position, position);
    }

    private Intent nextStarted() {
        // Each call removes the intent it returns from Robolectric's record, so successive calls
        // see successive launches, and null once none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void singleTabListsOtherGamesAndOpensEachKind() throws Exception {
        openHome();
        GridView grid = (GridView) activity.findViewById(R.id.id_kk_single_game_grid_single);
        View cell = grid.getAdapter().getView(1, null, grid);
        // Position 1 holds 跳一跳: the cell's tag carries its AppItem, and its loading view already
        // has a width.
        assertEquals("跳一跳", ((AppItem) cell.getTag()).getName());
        assertTrue(cell.findViewById(R.id.id_kk_game_load_view).getLayoutParams().width > 0);

        // With no user yet, tapping a game opens the nickname screen instead of the game.
        tap(grid, 1);
        assertEquals(SysNickNameActivity.class.getName(), nextStarted().getComponent().getClassName());

        becomeGuest();
        // Position 0 is an entry whose URL opens through ACTION_VIEW rather than in a game screen.
        tap(grid, 0);
        Intent launch = nextStarted();
        assertEquals(Intent.ACTION_VIEW, launch.getAction());
        assertEquals("http://127.0.0.1:9093/more", launch.getDataString());

        // Once a user exists, 跳一跳 opens MatchBattleActivity with game 101 as its game_info extra.
        tap(grid, 1);
        Intent game = nextStarted();
        assertEquals(MatchBattleActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(101, ((AppItem) game.getSerializableExtra("game_info")).getId());

        // Pull to refresh asks the server again.
        UserSessionManager.shareUrl = null;
        // The grid sits two levels below the SingleGameView page. Clearing shareUrl first lets the
        // wait detect a fresh handshake.
        SingleGameView page = (SingleGameView) grid.getParent().getParent();
        page.onRefresh();
        waitFor("refreshed handshake", () -> UserSessionManager.shareUrl != null);
    }

    @Test
    public void battleTabDownloadsUnpacksAndStartsTheGameThenStartsItAtOnce() throws Exception {
        openHome();
        becomeGuest();
        GridView grid = (GridView) activity.findViewById(R.id.id_kk_game_grid_battle);
        // The first tap downloads and unpacks the game before launching, so the test polls for the
        // intent. The array holds the intent because lambdas may capture only effectively final
        // locals.
        tap(grid, 0);
        final Intent[] started = new Intent[2];
        waitFor("battle game start", () -> (started[0] = nextStarted()) != null);
        assertEquals(AppActivity.class.getName(), started[0].getComponent().getClassName());
        AppItem game = (AppItem) started[0].getSerializableExtra("game_info");
        assertEquals("五子棋", game.getName());
        // The unpacked main.js sits under the local game path in 五子棋/3.
        assertTrue(new File(LayoutHelper.getLocalGamePath(app) + "/五子棋/3/main.js").exists());

        // A second tap on a game that is already unpacked starts it with no wait.
        tap(grid, 0);
        assertEquals(AppActivity.class.getName(), nextStarted().getComponent().getClassName());

        // A game that can't be unpacked is not started, and its tile can be tapped again. Here the
        // games are kept on external storage, where a file stands in the way of the game's folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File blocked = new File(LayoutHelper.getLocalGamePath(app) + "/飞行棋");
        // createNewFile returns true only if nothing was at that path before.
        assertTrue(blocked.createNewFile());
        tap(grid, 1);
        final File zip = new File(LayoutHelper.getGameCachePath(app) + "/飞行棋/1/ludo.zip");
        // The zip reaches the cache, yet no launch follows because unpacking fails.
        waitFor("download", zip::exists);
        assertNull(nextStarted());
        // With the blocking file gone, the same tile works again, and the next tap starts 飞行棋.
        assertTrue(blocked.delete());
        tap(grid, 1);
        waitFor("second game start", () -> (started[1] = nextStarted()) != null);
        assertEquals("飞行棋", ((AppItem) started[1].getSerializableExtra("game_info")).getName());

        // The first battle intent is started to check the matching overlay, which is the last
        // child of the content view.
        AppActivity battle = Robolectric.buildActivity(AppActivity.class, started[0]).setup().get();
        ViewGroup content = (ViewGroup) battle.findViewById(android.R.id.content);
        GameMatchingView matching = (GameMatchingView) content.getChildAt(content.getChildCount() - 1);
        assertEquals("五子棋", ((TextView) matching.findViewById(R.id.id_kk_game_matching_game_name)).getText().toString());
        assertEquals("对战玩家", ((TextView) matching.findViewById(R.id.id_kk_game_matching_my_name)).getText().toString());
        // setOpponent is static and reaches the view later, hence the wait; with 0 and 杭州 the info
        // line reads 女.杭州.
        AppActivity.setOpponent("对手", null, 0, "杭州");
        waitFor("opponent", () -> "对手".equals(((TextView) matching.findViewById(R.id.id_kk_game_matching_user_name)).getText().toString()));
        assertEquals("女.杭州", ((TextView) matching.findViewById(R.id.id_kk_game_matching_user_info)).getText().toString());
        // After gameReady the overlay is removed from its parent, again asynchronously.
        AppActivity.gameReady();
        waitFor("matching view gone", () -> matching.getParent() == null);
    }

    @Test
    public void playTabSharesWithConfigListsPlayersAndOpensMessages() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.id_kg_view_pager)).setCurrentItem(2);
        // The activity was built without openHome and shareUrl is cleared, so the first share
        // stops at a 无法分享 toast.
        UserSessionManager.shareUrl = null;
        activity.findViewById(R.id.id_btn_share_qq_session).performClick();
        assertEquals("无法分享", ShadowToast.getTextOfLatestToast());

        session = UserSessionManager.getInstance(app);
        // refreshGames repeats the handshake that fills shareUrl.
        session.refreshGames();
        waitFor("share config", () -> UserSessionManager.shareUrl != null);
        // Installing this package lets the share stub's package check pass, so it starts an
        // ACTION_SEND intent with subject and text.
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(app.getPackageManager()).installPackage(qq);
        // Toasts are reset so the later null check sees only what the timeline share shows.
        ShadowToast.reset();
        activity.findViewById(R.id.id_btn_share_qq_session).performClick();
        Intent share = nextStarted();
        assertEquals("一起来玩吧", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://127.0.0.1:9093/share"));
        activity.findViewById(R.id.id_btn_share_wx_timeline).performClick();
        assertNull(ShadowToast.getTextOfLatestToast());

        final ViewGroup players = (ViewGroup) activity.findViewById(R.id.id_layout_battle_history);
        // Players load asynchronously; at least two rows are expected, and their order is not
        // checked.
        waitFor("players", () -> players.getChildCount() >= 2);
        List<String> nicks = new ArrayList<String>();
        for (int i = 0; i < players.getChildCount(); i++) {
            nicks.add(((TextView) players.getChildAt(i).findViewById(R.id.id_text_battle_player_nick)).getText().toString());
        }
        assertTrue(nicks.containsAll(Arrays.asList("棋圣", "飞行员")));

        activity.findViewById(R.id.id_layout_test_gf_msg).performClick();
        assertEquals(SysMsgActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
