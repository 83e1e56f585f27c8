// Stand-in for the image selector library, which no registry serves: a grid of the images on
// the device, newest first, each shown through the registered loader; a tap returns its path.
package com.yuyh.library.imgsel;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yuyh.library.imgsel.config.ISListConfig;

import java.util.ArrayList;

public class ImgSelActivity extends Activity {
    private final ArrayList<String> paths = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ISListConfig config = (ISListConfig) getIntent().getSerializableExtra("config");
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
            cursor.close();
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(config.title);
        title.setTextColor(config.titleColor);
        title.setBackgroundColor(config.titleBgColor);
        title.setPadding(32, 32, 32, 32);
        root.addView(title);
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return paths.size();
            }

            @Override
            public Object getItem(int position) {
                return paths.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView view = convertView != null ? (ImageView) convertView : new ImageView(ImgSelActivity.this);
                view.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ISNav.loader.displayImage(ImgSelActivity.this, paths.get(position), view);
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Unlike the library's selector, each tap here returns a one-item list and closes
                // at once; this stub has no multi-select, camera or crop step.
                ArrayList<String> result = new ArrayList<String>();
                result.add(paths.get(position));
                setResult(RESULT_OK, new Intent().putStringArrayListExtra("result", result));
                finish();
            }
        });
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }
}
