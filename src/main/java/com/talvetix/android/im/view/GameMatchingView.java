/*
 * Shows the matchmaking screen: the user's name, sex and city line and head image, a
 * waiting-seconds counter, and the opponent's details once showOpponent is called. Attaching the
 * view starts a once-a-second timer on the handler. Detaching cancels both the timer and any
 * pending ready callback. After an opponent is shown, AppActivity.gameReady runs 1.5 seconds
 * later. The cancel button only forwards to a BattleListener if one was set.
 */
package com.talvetix.android.im.view;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talvetix.android.im.R;
import com.talvetix.android.im.UserBaseInfo;
import com.talvetix.android.im.util.LayoutHelper;
import com.talvetix.android.im.view.listener.BattleListener;

import org.cocos2dx.javascript.AppActivity;

public class GameMatchingView extends BaseFrameView implements View.OnClickListener{

    private BattleListener exitListener;
    private TextView timeText;
    private TextView statusText;

    private TextView gameNameText;
    private TextView opponentNameText;
    /**
     * Built with no looper argument, so it posts to the looper of the thread that constructs the
     * view.
     */
    private Handler handler = new Handler();

    private UserBaseInfo userInfo;

    private Runnable readyRunnable = new Runnable() {
        @Override
        public void run() {
            AppActivity.gameReady();
        }
    };

    // Counts the waiting seconds, stored in the time text's tag, once per second
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // The tag is seeded with 0 in initView. After three ticks it holds 3, and the format
            // string receives 3.
            int secs = (int) timeText.getTag();
            secs++;
            timeText.setText(String.format(getResources().getString(R.string.kk_game_write_time), secs));
            timeText.setTag(secs);
            // Removing before re-posting keeps at most one tick queued, even if onAttachedToWindow
            // has also posted one.
            handler.removeCallbacks(timerRunnable);
            handler.postDelayed(timerRunnable, 1000);
        }
    };

    public GameMatchingView(Context context, UserBaseInfo userInfo) {
        super(context);
        this.userInfo = userInfo;
        initView();
    }

    private void initView(){
        LayoutInflater.from(getContext()).inflate(R.layout.game_matching_layout, this);
        findViewById(R.id.id_btn_cancel_match).setOnClickListener(this);

        timeText = (TextView) findViewById(R.id.id_kk_game_write_time);
        // Seeds the counter that timerRunnable reads; without it, the unboxing cast there fails on
        // null.
        timeText.setTag(0);

        statusText = (TextView) findViewById(R.id.id_kk_game_matching_status);
        statusText.setText(R.string.kk_game_matching);

        opponentNameText = (TextView) findViewById(R.id.id_kk_game_matching_user_name);
        opponentNameText.setText("---");

        ((TextView)findViewById(R.id.id_kk_game_matching_my_name)).setText(userInfo.getNick());
        StringBuilder sb = new StringBuilder();
        // Sex 1 selects the first label and any other value the second; the city is appended after
        // a dot only when non-null.
        sb.append(userInfo.getSex() == 1 ? "男" : "女");
        if(userInfo.getCity() != null){
            sb.append("." + userInfo.getCity());
        }
        ((TextView)findViewById(R.id.id_kk_game_matching_my_info)).setText(sb.toString());

        gameNameText = (TextView) findViewById(R.id.id_kk_game_matching_game_name);
        ((TextView)findViewById(R.id.id_kk_game_matching_status)).setText("正在配对");

        ImageLoader.getInstance().displayImage(userInfo.getIcon(),
                (ImageView)findViewById(R.id.id_img_my_head),
                LayoutHelper.buildOptionsWithRadius(200));
    }

    public void showOpponent(String nick, String icon, int sex, String city){
        ((TextView)findViewById(R.id.id_kk_game_matching_status)).setText("配对成功");
        ((TextView)findViewById(R.id.id_kk_game_matching_user_name)).setText(nick);
        StringBuilder sb = new StringBuilder();
        sb.append(sex == 1 ? "男" : "女");
        // The city is skipped when null and also when it is the literal text null.
        if(city != null && !"null".equals(city)){
            sb.append("." + city);
        }
        ((TextView)findViewById(R.id.id_kk_game_matching_user_info)).setText(sb.toString());

        ImageLoader.getInstance().displayImage(icon,
                (ImageView)findViewById(R.id.id_img_other_head),
                LayoutHelper.buildOptionsWithRadius(200));
        // The game is reported ready 1500 ms after the opponent appears, unless the view is
        // detached first.
        handler.postDelayed(readyRunnable, 1500);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-attaching restarts the ticks after one second but keeps the count in the tag, since
        // only initView resets it.
        handler.removeCallbacks(timerRunnable);
        handler.postDelayed(timerRunnable, 1000);
    }

    @Override
    public void onClick(View v) {
        // With no listener set, the cancel button does nothing.
        if(exitListener != null){
            exitListener.onCancelMatching();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The timer and a pending readyRunnable are cancelled, so a cancelled match never
        // reports the game ready.
        handler.removeCallbacks(timerRunnable);
        handler.removeCallbacks(readyRunnable);
    }

    public void setGameName(String gameName) {
        this.gameNameText.setText(gameName);
    }

    /**
     * Replaces any earlier listener; passing null turns the cancel button into a no-op.
     */
    public void setOnGalvoLixExitListener(BattleListener listener){
        this.exitListener = listener;
    }
}
