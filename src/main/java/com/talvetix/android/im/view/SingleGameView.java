/*
 * Shows a pull-to-refresh grid of the other games. Once the user has a nickname, a tap records the
 * tile and opens the match screen for that game, not the game itself. handleTagClick sees each tap
 * first, and only taps it leaves unconsumed reach the clickedPosition guard, which clears 500 ms
 * after the match screen is requested or on onError. Lists from the session manager arrive through
 * updateGames: the spinner stays up for at least one second after a pull, and a 5-second timeout
 * stops it if no list comes. The download callbacks read gameInfo and installLoadView from the
 * last accepted tap.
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
import android.widget.FrameLayout;
import android.widget.GridView;

import com.talvetix.android.im.AppItem;
import com.talvetix.android.im.R;
import com.talvetix.android.im.UserSessionManager;
import com.talvetix.android.im.activity.MatchBattleActivity;
import com.talvetix.android.im.activity.SysNickNameActivity;
import com.talvetix.android.im.util.DownloadManager;
import com.talvetix.android.im.util.LayoutHelper;
import com.talvetix.android.im.util.ZipUtils;
import com.talvetix.android.im.view.adapter.GameGridAdapter;

import java.io.File;
import java.util.List;

public class SingleGameView extends BaseFrameView implements SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        DownloadManager.DownloadCallback, UserSessionManager.GameListListener {
    private GridView gridView;
    private GameGridAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private GalvoLixInstallLoadView installLoadView;
    private UserSessionManager provider;
    private Handler handler = new Handler();
    /**
     * Epoch milliseconds of the last pull, or 0 before any, which makes the first updateGames call
     * stop the spinner at once.
     */
    private long lastRefreshTime = 0;

    /**
     * Extra panel from the layout, hidden when the view is built.
     */
    private FrameLayout extraLayout;

    /**
     * Position of the tile being opened, or -1 for none; while it is set, onItemClick drops
     * further taps.
     */
    private int clickedPosition = -1;

    private AppItem gameInfo;

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
                refreshLayout.setRefreshing(true);
            onRefresh();
        }
    };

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

    public SingleGameView(Context context, UserSessionManager provider) {
        super(context);
        this.provider = provider;
        // Registered before initViews; until the adapter exists, updateGames leaves the grid alone
        // because adapter is null.
        this.provider.setGameListListener(this);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(this.getContext()).inflate(R.layout.kk_game_main_page_single, this);

        this.refreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.id_kk_single_game_swipe_single);
        this.refreshLayout.setOnRefreshListener(this);
        this.refreshLayout.setColorSchemeColors(Color.parseColor("#FF4081"));

        this.gridView = (GridView) this.findViewById(R.id.id_kk_single_game_grid_single);
        this.gridView.setOnItemClickListener(this);
        this.gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        this.gridView.setOnScrollListener(this);

        this.extraLayout = (FrameLayout) this.findViewById(R.id.id_kk_game_layout_single_ext);
        this.extraLayout.setVisibility(GONE);

        this.adapter = new GameGridAdapter(this.getContext(), this.gridView.getNumColumns());
        this.gridView.setAdapter(adapter);

        // Fills the grid with the manager's current list of other games.
        this.updateGames(this.provider.getOtherGames());
    }

    private void openNickNameActivity() {
        Intent intent = new Intent(getContext(), SysNickNameActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    private void openMatchActivity() {
        Intent intent = new Intent(getContext(), MatchBattleActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("game_info", this.gameInfo);
        intent.putExtra("user_info", this.provider.getUserInfo());
        getContext().startActivity(intent);

        // The guard stays set for 500 ms after the match screen is requested, so a quick second
        // tap cannot open it twice; removing first keeps just one reset pending.
        this.handler.removeCallbacks(this.resetClickRunnable);
        this.handler.postDelayed(this.resetClickRunnable, 500);
    }

    @Override
    public void onProgress(int progress) {
        if (this.installLoadView != null) {
            this.installLoadView.setProgress(progress);
        }
    }

    @Override
    public void onComplete(String path) {
        // Takes the version from the archive file name, the text between the last slash and the
        // last dot, so .../snake/1.4.zip gives 1.4; the path needs a dot after its last slash or
        // substring throws.
        String gameVersion = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));

        String gameDir = LayoutHelper.getLocalGamePath(getContext()) + "/" + this.gameInfo.getName() + "/" + gameVersion;
        File file = new File(gameDir);
        if (!file.exists()) {
            file.mkdirs();
        }

        try {
            // Any extraction exception clears the guard through onError, and the match screen is
            // not opened.
            ZipUtils.extractZip(path, gameDir);
        } catch (Exception e) {
            e.printStackTrace();
            // A game that failed to unpack is not started; the tile can be tapped again.
            this.onError();
            return;
        }

        this.openMatchActivity();
    }

    @Override
    public void updateGames(List<AppItem> gameItems) {
        if (this.adapter != null) {
            this.adapter.updateGames(gameItems);
        }

        long currentTime = System.currentTimeMillis();
        // A list arriving 300 ms after a pull stops the spinner 700 ms later; one arriving 1000 ms
        // or more later stops it on the next handler turn.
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
        this.clickedPosition = -1;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (provider.getUserInfo() == null) {
            this.openNickNameActivity();
            return;
        }

        // When handleTagClick returns true, the tap is consumed before the guard is checked or
        // set.
        if (this.handleTagClick(view)) return;

        if (clickedPosition != -1) {
            return;
        }
        this.clickedPosition = position;
        // Kept so that onProgress can update this tile's progress view.
        installLoadView = (GalvoLixInstallLoadView) view.findViewById(R.id.id_kk_game_load_view);
        this.gameInfo = (AppItem) view.getTag();
        this.openMatchActivity();
    }

    @Override
    public void onRefresh() {
        if (this.provider != null) {
            this.lastRefreshTime = System.currentTimeMillis();
            this.provider.refreshGames();
            this.handler.removeCallbacks(this.stopRefreshRunnable);
            // Timeout: without a new list the spinner stops after 5 seconds.
            this.handler.postDelayed(this.stopRefreshRunnable, 5000);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Pull-to-refresh is only allowed while the grid is scrolled to its top.
        refreshLayout.setEnabled(gridView.getChildCount() > 0 && gridView.getFirstVisiblePosition() == 0 && gridView.getChildAt(0).getTop() >= gridView.getPaddingTop());
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }
}
