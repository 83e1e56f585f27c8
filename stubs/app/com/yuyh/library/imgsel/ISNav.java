// Stand-in for the image selector library, which no registry serves: only what the app calls.
package com.yuyh.library.imgsel;

import android.app.Activity;
import android.content.Intent;

import com.yuyh.library.imgsel.common.ImageLoader;
import com.yuyh.library.imgsel.config.ISListConfig;

/**
 * The selector's entry: it keeps the registered image loader and opens the image list.
 */
public class ISNav {
    private static final ISNav INSTANCE = new ISNav();
    static ImageLoader loader;

    public static ISNav getInstance() {
        return INSTANCE;
    }

    public void init(ImageLoader loader) {
        ISNav.loader = loader;
    }

    /**
     * Opens the list; the chosen paths come back to onActivityResult in the "result" extra.
     */
    public void toListActivity(Activity activity, ISListConfig config, int requestCode) {
        Intent intent = new Intent(activity, ImgSelActivity.class);
        intent.putExtra("config", config);
        activity.startActivityForResult(intent, requestCode);
    }
}
