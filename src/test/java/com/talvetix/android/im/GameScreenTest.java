/*
 * Drives MatchBattleActivity under Robolectric by acting as the web page on the other side of the
 * JS bridge. Each message the page would post is announced, fetched and returned through the
 * WebViewClient. The tests then check the native views and the plays the test server has recorded.
 * open must run before send, text or visible, because it sets the controller, activity, web view
 * and client that they all read. The single-game tests cover score display, day and all-time bests
 * in both ranking directions, submission, restart and exit. The battle test covers the startup
 * queue before the page finishes, then the result and try-again flow.
 */
package com.talvetix.android.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.galvolix.sdk.jsbridge.BridgeWebView;
import com.talvetix.android.im.activity.MatchBattleActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.URLEncoder;

/**
 * The test plays the page: it hands the bridge's WebViewClient the URLs that the bridge script
 * would load.
 */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest extends AppTestSupport {

    private ActivityController<MatchBattleActivity> controller;
    private MatchBattleActivity activity;
    private BridgeWebView webView;
    private WebViewClient page;

    private void open(String game) throws Exception {
        // The game JSON is parsed into an AppItem and passed as the serializable "game_info"
        // extra, the same key the game tiles put on their launch intents.
        Intent intent = new Intent(app, MatchBattleActivity.class).putExtra("game_info", AppItem.fromJson(new JSONObject(game)));
        // setup() takes the activity through create, start and resume, so the web view and its
        // client exist before the first message is sent.
        controller = Robolectric.buildActivity(MatchBattleActivity.class, intent).setup();
        activity = controller.get();
        webView = (BridgeWebView) activity.findViewById(R.id.id_webview_js);
        // This is the client the activity installed on the web view; the tests call its URL
        // handling directly instead of loading a page.
        page = shadowOf(webView).getWebViewClient();
    }

    private String lastScript() {
        // Robolectric keeps the last URL passed to loadUrl, which is how the bridge's javascript:
        // calls into the page become visible here.
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** The page sends one message to the game's native handler. */
    private void send(int type, JSONObject data) throws Exception {
        // The payload goes in as a JSON string inside the message, not as a nested object, and it
        // is left out entirely when data is null.
        JSONObject message = new JSONObject().put("type", type);
        if (data != null) {
            message.put("data", data.toString());
        }
        // The queue holds one entry addressed to Native.onCallNativeHandler, whose data is again
        // the whole message in string form.
        JSONArray queue = new JSONArray().put(new JSONObject().put("handlerName", "Native.onCallNativeHandler").put("data", message.toString()));
        // First step of the handshake: the page signals that its queue has messages. The client
        // must consume the URL and answer by asking the page to fetch the queue.
        assertTrue(page.shouldOverrideUrlLoading(webView, "kk://__QUEUE_MESSAGE__/"));
        assertEquals("javascript:WebViewJavascriptBridge._fetchQueue();", lastScript());
        // Second step: the page's reply carries the URL-encoded queue after the
        // return/_fetchQueue/ prefix, and handling it dispatches the message to the native
        // handler.
        assertTrue(page.shouldOverrideUrlLoading(webView, "kk://return/_fetchQueue/" + URLEncoder.encode(queue.toString(), "UTF-8")));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void scoresFillTheScoreScreenKeepTheBestsAndAreSubmittedThenExitConfirmsAndSubmitsTheRecord() throws Exception {
        // rank 1 makes higher scores better for this game. The loading cover stays up until the
        // page reports type 1002.
        open("{\"id\":7101,\"name\":\"跳一跳\",\"type\":1,\"version\":2,\"unit\":\"分\",\"rank\":1,\"url\":\"http://127.0.0.1:9093/games/jump/index.html\"}");
        assertTrue(visible(R.id.id_kk_game_loading));
        send(1002, null);
        assertFalse(visible(R.id.id_kk_game_loading));

        send(1003, new JSONObject().put("score", 12.345));
        assertTrue(visible(R.id.id_kk_game_single_result));
        // Scores show with two decimals followed by the unit, so 12.345 shows as 12.35. The first
        // score is also the day's best, yet no new-record badge appears.
        assertEquals("12.35分", text(R.id.id_kk_game_single_cur_score));
        assertEquals("12.35分", text(R.id.id_kk_game_single_day_bast_score));
        assertFalse(visible(R.id.id_kk_game_image_new_score));

        // 20 beats 12.35, so the badge shows and the all-time best becomes 20.0; a whole number
        // still shows one decimal.
        send(1003, new JSONObject().put("score", 20));
        assertTrue(visible(R.id.id_kk_game_image_new_score));
        assertEquals("20.0分", text(R.id.id_kk_game_history_score));

        // A lower 5 replaces only the current score; both bests stay at 20.0 and the badge hides
        // again.
        send(1003, new JSONObject().put("score", 5));
        assertEquals("5.0分", text(R.id.id_kk_game_single_cur_score));
        assertEquals("20.0分", text(R.id.id_kk_game_single_day_bast_score));
        assertEquals("20.0分", text(R.id.id_kk_game_history_score));
        assertFalse(visible(R.id.id_kk_game_image_new_score));
        // Submission is asynchronous, so the test polls until three plays for game 7101 are listed
        // under 10006, one per score sent.
        waitFor("scores submitted", () -> server.getPlays(10006).stream().filter(p -> p.path("gid").asLong() == 7101).count() == 3);

        // Restart brings back the loading cover and hides the result, so the test reports 1002
        // again before the next step.
        activity.findViewById(R.id.id_kk_game_btn_restart).performClick();
        assertTrue(visible(R.id.id_kk_game_loading));
        assertFalse(visible(R.id.id_kk_game_single_result));
        send(1002, null);

        // Back during play first shows a confirmation; only its OK button finishes the activity,
        // after which a record for game 7101 appears under 10007.
        activity.findViewById(R.id.id_kk_game_btn_gaming_back).performClick();
        assertTrue(visible(R.id.id_kk_game_exit_layout));
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.id_btn_kk_game_exit_ok).performClick();
        assertTrue(activity.isFinishing());
        waitFor("record submitted", () -> {
            for (JsonNode record : server.getPlays(10007)) {
                if (record.path("gid").asLong() == 7101) {
                    return true;
                }
            }
            return false;
        });

        // Once the screen is gone, the session holds on to it no more.
        controller.destroy();
        // webBridge is private, so it is read through reflection on the instance that getInstance
        // returns.
        Field bridge = UserSessionManager.class.getDeclaredField("webBridge");
        bridge.setAccessible(true);
        assertNull(bridge.get(UserSessionManager.getInstance(app)));
    }

    @Test
    public void forAGameCountedDownwardsALowerScoreIsTheNewRecord() throws Exception {
        // rank 0 reverses the comparison. 10 sets the day's best, 12 is worse and leaves it, and 8
        // beats both, so it shows the badge and becomes the all-time best.
        open("{\"id\":7102,\"name\":\"极速反应\",\"type\":1,\"version\":2,\"unit\":\"秒\",\"rank\":0,\"url\":\"http://127.0.0.1:9093/games/react/index.html\"}");
        send(1003, new JSONObject().put("score", 10));
        send(1003, new JSONObject().put("score", 12));
        assertFalse(visible(R.id.id_kk_game_image_new_score));
        assertEquals("10.0秒", text(R.id.id_kk_game_single_day_bast_score));
        send(1003, new JSONObject().put("score", 8));
        assertTrue(visible(R.id.id_kk_game_image_new_score));
        assertEquals("8.0秒", text(R.id.id_kk_game_history_score));
    }

    @Test
    public void battleMessagesDriveTheResultAndNativeCallsWaitForThePageThenReachIt() throws Exception {
        // A type 2 game shows no loading cover once setup returns.
        open("{\"id\":7201,\"name\":\"网页对战\",\"type\":2,\"version\":1,\"url\":\"http://127.0.0.1:9093/games/web/index.html\"}");
        assertFalse(visible(R.id.id_kk_game_loading));

        // Before the page has finished, native calls wait in the startup queue.
        send(2000, null);
        // Message 2000 leaves exactly one call parked, and no connectSocket script has been loaded
        // yet.
        assertEquals(1, webView.getStartupMessage().size());
        assertFalse(lastScript().contains("Js.NativeCall.connectSocket"));
        // Finishing the page flushes the parked calls: the list becomes null rather than empty,
        // and the call goes out through _handleMessageFromNative.
        page.onPageFinished(webView, "http://127.0.0.1:9093/games/web/index.html");
        assertEquals(null, webView.getStartupMessage());
        assertTrue(lastScript().startsWith("javascript:WebViewJavascriptBridge._handleMessageFromNative('"));
        assertTrue(lastScript().contains("Js.NativeCall.connectSocket"));

        // Message 2004 sets the try-again button's text from its tips field.
        send(2004, new JSONObject().put("tips", "再战一局？"));
        assertEquals("再战一局？", ((TextView) activity.findViewById(R.id.id_kk_game_battle_result_try_again)).getText().toString());
        // Message 2002 names the rival; the result screen then shows device-of-rival-9a7c as
        // 玩家9a7c.
        send(2002, new JSONObject().put("name", "device-of-rival-9a7c"));
        // Message 2003 with type 1 opens the result panel showing 胜利.
        send(2003, new JSONObject().put("type", 1).put("score", 3));
        assertTrue(visible(R.id.id_kk_game_layout_result));
        assertEquals("胜利", text(R.id.id_kk_game_text_result_state));
        assertEquals("玩家9a7c", text(R.id.id_kk_game_result_user_name));

        // Try again calls playTryAgain on the page and disables the button. It stays disabled
        // until the page answers with 2005, which calls playGame, shows the battling layout and
        // enables the button again.
        activity.findViewById(R.id.id_kk_game_battle_result_try_again).performClick();
        assertTrue(lastScript().contains("Js.NativeCall.playTryAgain"));
        assertFalse(activity.findViewById(R.id.id_kk_game_battle_result_try_again).isEnabled());
        send(2005, null);
        assertTrue(lastScript().contains("Js.NativeCall.playGame"));
        assertTrue(visible(R.id.id_kk_game_layout_battling));
        assertTrue(activity.findViewById(R.id.id_kk_game_battle_result_try_again).isEnabled());
    }
}
