package com.talvetix.android.im.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talvetix.android.im.AppItem;
import com.talvetix.android.im.R;
import com.talvetix.android.im.util.LayoutHelper;
import com.talvetix.android.im.view.GalvoLixInstallLoadView;

import java.util.ArrayList;
import java.util.List;

/**
 * One cell per game: its icon on its colour, the install progress disc over the icon, and its
 * name. Each cell carries its AppItem as its tag.
 */
public class GameGridAdapter extends BaseAdapter {
    /**
     * The grid's column count before it is measured, when GridView reports none.
     */
    private static final int DEFAULT_COLUMNS = 3;
    private Context context;
    private int iconSize;
    private List<AppItem> games = new ArrayList<AppItem>();

    public GameGridAdapter(Context context, int numColumns) {
        this.context = context;
        int columns = numColumns > 0 ? numColumns : DEFAULT_COLUMNS;
        this.iconSize = context.getResources().getDisplayMetrics().widthPixels / columns * 2 / 3;
    }

    public void updateGames(List<AppItem> games) {
        this.games = new ArrayList<AppItem>(games);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return games.size();
    }

    @Override
    public AppItem getItem(int position) {
        return games.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView;
        if (cell == null) {
            cell = LayoutInflater.from(context).inflate(R.layout.kk_game_grid_item, parent, false);
            cell.findViewById(R.id.id_kk_game_icon).setLayoutParams(new FrameLayout.LayoutParams(iconSize, iconSize));
            // The disc makes its bitmap from these exact pixel sizes.
            cell.findViewById(R.id.id_kk_game_load_view).setLayoutParams(new FrameLayout.LayoutParams(iconSize, iconSize));
        }
        AppItem game = getItem(position);
        cell.setTag(game);
        ((TextView) cell.findViewById(R.id.id_kk_game_name)).setText(game.getName());
        ImageLoader.getInstance().displayImage(game.getIcon(), (ImageView) cell.findViewById(R.id.id_kk_game_icon),
                LayoutHelper.buildOptionsWithColor(game.getColor()));
        return cell;
    }
}
