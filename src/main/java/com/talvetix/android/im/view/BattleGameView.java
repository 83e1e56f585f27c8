/*
 * Shows a pull-to-refresh grid of featured games and starts the tapped one, first downloading and
 * unzipping it when its entry script is not yet on disk. A tap sets clickedPosition, gameInfo and
 * installLoadView. The later DownloadManager callbacks (onProgress, onComplete, onError) read
 * those fields, so the clickedPosition guard stops a second tap from replacing them mid-download.
 * The session manager delivers lists through updateGames, both at construction and after onRefresh
 * asks it to reload. One shared runnable on the handler stops the refresh spinner, and each path
 * cancels any pending copy before it posts a new one.
 */
package com.talvetix.android.im.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.talvetix.android.im.AppItem;
import com.talvetix.android.im.R;
import com.talvetix.android.im.UserSessionManager;
import com.talvetix.android.im.activity.SysNickNameActivity;
import com.talvetix.android.im.util.DownloadManager;
import com.talvetix.android.im.util.LayoutHelper;
import com.talvetix.android.im.util.ZipUtils;
import com.talvetix.android.im.view.adapter.GameGridAdapter;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;

public class BattleGameView extends BaseFrameView implements SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, DownloadManager.DownloadCallback, UserSessionManager.GameListCallback {
    private GridView gridView;
    private GameGridAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private UserSessionManager provider;
    /**
     * Bound to the looper of the thread that builds the view, so the runnables posted here run on
     * that same thread.
     */
    private Handler handler = new Handler();
    /**
     * Epoch milliseconds when onRefresh last started, or 0 before any pull; with 0 the difference
     * in updateGames is far above 1000, so the first list stops the spinner at once.
     */
    private long lastRefreshTime = 0;

    /**
     * Position of the tile whose launch is in progress, or -1 for none; onItemClick ignores taps
     * while it is not -1, and launchGame and onError set it back to -1.
     */
    private int clickedPosition = -1;
    private GalvoLixInstallLoadView installLoadView;
    private String gamePath;
    private AppItem gameInfo;

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
                refreshLayout.setRefreshing(true);
            onRefresh();
        }
    };

    /**
     * Hides the spinner; onRefresh posts it as a timeout and updateGames posts it once a list
     * arrives.
     */
    private Runnable stopRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshLayout.setRefreshing(false);
        }
    };

    private Runnable resetClickRunnable = new Runnable() {
        @Override
        public void run() {
            clickedPosition = -1;
        }
    };

    public BattleGameView(Context context, UserSessionManager provider) {
        super(context);
        this.provider = provider;
        // If the manager calls back before initViews has built the adapter, updateGames skips the
        // grid update because adapter is still null.
        this.provider.setGameListCallback(this);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.kk_game_main_page_battle, this);

        this.refreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.id_kk_game_swipe_battle);
        this.refreshLayout.setColorSchemeColors(Color.parseColor("#FF4081"));
        this.refreshLayout.setOnRefreshListener(this);

        this.gridView = (GridView) this.findViewById(R.id.id_kk_game_grid_battle);
        this.gridView.setOnItemClickListener(this);
        this.gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        this.gridView.setOnScrollListener(this);
        // The adapter is given the column count that the inflated layout set on the grid.
        this.adapter = new GameGridAdapter(this.getContext(), this.gridView.getNumColumns());
        this.gridView.setAdapter(adapter);

        // Fills the grid with the featured list the manager already holds, which also stops any
        // spinner at once.
        this.updateGames(this.provider.getFeaturedGames());
    }

    /**
     * Counts a game as installed when main.js or main.kl.js exists under <local
     * games>/<name>/<version>, e.g. name snake, version 2 checks .../snake/2/main.js and then
     * .../snake/2/main.kl.js; it reads gameInfo, so onItemClick must set that first.
     */
    private boolean isGameInstalled() {
        String gameLocalPath = LayoutHelper.getLocalGamePath(getContext()) + "/" + this.gameInfo.getName() + "/" + this.gameInfo.getVersion() + "/main.js";
        File file = new File(gameLocalPath);
        if (file.exists()) {
            return true;
        }

        gameLocalPath = LayoutHelper.getLocalGamePath(getContext()) + "/" + this.gameInfo.getName() + "/" + this.gameInfo.getVersion() + "/main.kl.js";
        file  = new File(gameLocalPath);
        return file.exists();
    }

    private void openNickNameActivity() {
        Intent intent = new Intent(getContext(), SysNickNameActivity.class);
        // NEW_TASK is required because the view's context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    private void launchGame() {
        // Logs an analytics event keyed by game id, so id 7 gives click_game_7.
        MobclickAgent.onEvent(this.getContext(), "click_game_" + this.gameInfo.getId());
        Intent intent = new Intent(getContext(), AppActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("game_info", this.gameInfo);
        intent.putExtra("user_info", this.provider.getUserInfo());
        getContext().startActivity(intent);
        // Frees the tap guard as soon as the game screen is requested.
        this.clickedPosition = -1;
    }

    @Override
    public void onProgress(int progress) {
        // Null until the first accepted tap picks that tile's load view.
        if (this.installLoadView != null) {
            this.installLoadView.setProgress(progress);
        }
    }

    @Override
    public void onComplete(String path) {
        String gameDir = LayoutHelper.getLocalGamePath(getContext()) + "/" + this.gameInfo.getName() + "/" + this.gameInfo.getVersion();
        File file = new File(gameDir);
        if (!file.exists()) {
            file.mkdirs();
        }

        try {
            ZipUtils.extractZip(path, gameDir);
        } catch (Exception e) {
            e.printStackTrace();
            // A game that failed to unpack is not started; the tile can be tapped again.
            this.onError();
            return;
        }

        this.launchGame();
    }

    @Override
    public void updateGames(List<AppItem> gameItems) {
        if (this.adapter != null) {
            this.adapter.updateGames(gameItems);
        }

        long currentTime = System.currentTimeMillis();
        // Keeps the spinner visible for at least one second after a pull: a list arriving 300 ms
        // after onRefresh schedules the stop 700 ms later, while one arriving 1000 ms or more
        // later stops it on the next handler turn. Removing first replaces the 10-second timeout.
        if (Math.abs(currentTime - this.lastRefreshTime) < 1000) {
            this.handler.removeCallbacks(this.stopRefreshRunnable);
            this.handler.postDelayed(this.stopRefreshRunnable, 1000 - Math.abs(currentTime - this.lastRefreshTime));
        } else {
            this.handler.removeCallbacks(this.stopRefreshRunnable);
            this.handler.post(this.stopRefreshRunnable);
        }
    }

    @Override
    public void onError() {
        // A failed download only clears the tap guard; the progress view keeps its last value.
        this.clickedPosition = -1;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Without user info the nickname screen opens and the guard stays unset, so the same tile
        // can be tapped again afterwards.
        if (this.provider.getUserInfo() == null) {
            this.openNickNameActivity();
            return;
        }

        if (this.clickedPosition != -1) {
            return;
        }
        this.clickedPosition = position;

        // The tapped tile holds its AppItem as its view tag and contains the progress view that
        // the download callbacks update.
        this.installLoadView = (GalvoLixInstallLoadView) view.findViewById(R.id.id_kk_game_load_view);
        this.gameInfo = (AppItem) view.getTag();
        // The archive downloads under the cache path, while onComplete unpacks it under the
        // separate local game path.
        this.gamePath = LayoutHelper.getGameCachePath(getContext()) +  "/" + this.gameInfo.getName() + "/" + this.gameInfo.getVersion();
        if (!this.isGameInstalled()) {
            this.installLoadView.setProgress(0);
            DownloadManager.getInstance().download(gameInfo.getUrl(), this.gamePath, this);
        } else {
            this.launchGame();
        }
    }

    @Override
    public void onRefresh() {
        if (this.provider != null) {
            this.lastRefreshTime = System.currentTimeMillis();
            this.provider.refreshGames();
            this.handler.removeCallbacks(this.stopRefreshRunnable);
            // Timeout in case no list ever arrives: the spinner stops after 10 seconds.
            this.handler.postDelayed(this.stopRefreshRunnable, 10000);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Pull-to-refresh is only allowed while the grid is scrolled to its top.
        this.refreshLayout.setEnabled(this.gridView.getChildCount() > 0 && this.gridView.getFirstVisiblePosition() == 0 && this.gridView.getChildAt(0).getTop() >= this.gridView.getPaddingTop());
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
