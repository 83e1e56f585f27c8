// Stand-in for the image selector library, which no registry serves: only what the app calls.
package com.yuyh.library.imgsel;

import android.app.Activity;
import android.content.Intent;

import com.yuyh.library.imgsel.c.c_2;
import com.yuyh.library.imgsel.d.b_2;

/**
 * The selector's entry: it keeps the registered image loader and opens the image list.
 */
public class a_2 {
    private static final a_2 INSTANCE = new a_2();
    static c_2 loader;

    public static a_2 a() {
        return INSTANCE;
    }

    public void a(c_2 loader) {
        a_2.loader = loader;
    }

    /**
     * Opens the list; the chosen paths come back to onActivityResult in the "result" extra.
     */
    public void a(Activity activity, b_2 config, int requestCode) {
        Intent intent = new Intent(activity, ImgSelActivity.class);
        intent.putExtra("config", config);
        activity.startActivityForResult(intent, requestCode);
    }
}
