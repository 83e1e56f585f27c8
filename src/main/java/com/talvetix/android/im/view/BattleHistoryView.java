/*
 * Shows a row of battle-history players and share buttons. The constructor registers the view as
 * the session manager's text listener, so each text message reaches onText. onText parses a JSON
 * array of player entries into players and rebuilds the row on the UI thread from a copy of that
 * list. Clicks send the four share buttons to ShareUtils with the static share fields of
 * UserSessionManager, and the test entry opens SysMsgActivity.
 */
package com.talvetix.android.im.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talvetix.android.im.R;
import com.talvetix.android.im.SocketClient;
import com.talvetix.android.im.UserSessionManager;
import com.talvetix.android.im.activity.SysMsgActivity;
import com.talvetix.android.im.util.LayoutHelper;
import com.talvetix.android.im.util.ShareUtils;
import com.talvetix.android.im.view.magicindicator.buildins.UIUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BattleHistoryView extends RelativeLayout implements View.OnClickListener, SocketClient.TextListener {

    private UserSessionManager sessionManager;
    private Activity activity;
    /**
     * Row that onText empties and then refills with one inflated item per parsed player.
     */
    private LinearLayout historyContainer;
    /**
     * Cleared and refilled by each onText call before the UI update is posted.
     */
    private List<BattlePlayer> players = new ArrayList<>();

    public BattleHistoryView(Context context, UserSessionManager sessionManager) {
        super(context);
        // The context must be an Activity or this cast throws; it is kept for runOnUiThread and
        // for starting activities.
        activity = (Activity) context;
        this.sessionManager = sessionManager;
        // Registration happens in the constructor, so onText can be called as soon as the view
        // exists.
        this.sessionManager.setTextListener(this);
        LayoutInflater.from(getContext()).inflate(R.layout.chat_main_layout, this);
        findViewById(R.id.id_btn_share_wx_session).setOnClickListener(this);
        findViewById(R.id.id_btn_share_wx_timeline).setOnClickListener(this);
        findViewById(R.id.id_btn_share_qq_session).setOnClickListener(this);
        findViewById(R.id.id_btn_share_qq_timeline).setOnClickListener(this);
        findViewById(R.id.id_layout_test_gf_msg).setOnClickListener(this);
        historyContainer = (LinearLayout) findViewById(R.id.id_layout_battle_history);
    }

    @Override
    public void onText(String text) {
        // Each element needs an info object holding uid, nick and icon; a missing key throws, and
        // the catch keeps the players parsed before it, which are still shown. Example: in a
        // three-element array whose second entry lacks nick, only the first player is displayed.
        try {
            players.clear();
            JSONArray array = new JSONArray(text);
            for(int i = 0; i < array.length(); i++){
                JSONObject obj = array.getJSONObject(i);
                long uid = obj.getJSONObject("info").getLong("uid");
                String nick = obj.getJSONObject("info").getString("nick");
                String icon = obj.getJSONObject("info").getString("icon");
                BattlePlayer player = new BattlePlayer(uid, nick, icon);
                players.add(player);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The UI runs over its own copy, so a later message can't change the list while it is
        // shown.
        final List<BattlePlayer> shown = new ArrayList<>(players);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                historyContainer.removeAllViews();
                for(BattlePlayer player : shown){
                    // Inflated with a null parent, so the item's root layout params are not taken
                    // from XML and the params built below apply when it is added.
                    ViewGroup playerView = (ViewGroup) LayoutInflater.from(getContext())
                            .inflate(R.layout.battle_history_item_layout, null);
                    ((TextView)playerView.findViewById(R.id.id_text_battle_player_nick)).setText(player.nick);
                    ImageLoader.getInstance().displayImage(player.icon,
                            (ImageView) playerView.findViewById(R.id.id_img_battle_player_head),
                            LayoutHelper.buildOptionsWithRadius(200));

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // 10 dp is converted to pixels for each side, so adjacent items sit 20 dp
                    // apart.
                    params.leftMargin = UIUtil.dip2px(getContext(), 10.0);
                    params.rightMargin = UIUtil.dip2px(getContext(), 10.0);

                    historyContainer.addView(playerView, params);
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Sharing needs shareUrl; the test message entry works without it.
        if(UserSessionManager.shareUrl == null && R.id.id_layout_test_gf_msg != v.getId()){
            Toast.makeText(getContext(), "无法分享", Toast.LENGTH_SHORT).show();
            return;
        }
        // Any other id matches no case and the click does nothing.
        switch (v.getId()){
            case R.id.id_layout_test_gf_msg:{
                Intent in = new Intent();
                in.setClass(getContext(), SysMsgActivity.class);
                // The intent carries FLAG_ACTIVITY_NEW_TASK, and the transition plays activity_in
                // with an empty exit animation for the current screen.
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(in);
                activity.overridePendingTransition(R.anim.activity_in, R.anim.activity_anim_empty);
                break;
            }
            case R.id.id_btn_share_wx_session:{
                ShareUtils.shareToWeChatSession(getContext(),
                        UserSessionManager.shareUrl,
                        UserSessionManager.shareTitle,
                        UserSessionManager.shareDesc);
                break;
            }
            case R.id.id_btn_share_wx_timeline:{
                ShareUtils.shareToWeChatTimeline(getContext(),
                        UserSessionManager.shareUrl,
                        UserSessionManager.shareTitle,
                        UserSessionManager.shareDesc);
                break;
            }
            case R.id.id_btn_share_qq_session:{
                // The QQ and Qzone shares are passed the Activity, while the WeChat shares get
                // only a Context.
                ShareUtils.shareToQq(activity,
                        UserSessionManager.shareUrl,
                        UserSessionManager.shareTitle,
                        UserSessionManager.shareDesc);
                break;
            }
            case R.id.id_btn_share_qq_timeline:{
                ShareUtils.shareToQzone(activity,
                        UserSessionManager.shareUrl,
                        UserSessionManager.shareTitle,
                        UserSessionManager.shareDesc);
                break;
            }
        }
    }

    /**
     * Holds one parsed player; the row shows only nick and icon, and uid is stored alongside them.
     */
    class BattlePlayer {
        public long uid;
        public String nick;
        public String icon;

        public BattlePlayer(long uid, String nick, String icon) {
            this.uid = uid;
            this.nick = nick;
            this.icon = icon;
        }
    }
}
