// Stand-in for the image selector library, which no registry serves: only what the app calls.
package com.yuyh.library.imgsel.c;

import android.content.Context;
import android.widget.ImageView;

/**
 * Shows the image at path in imageView; the app registers one before the selector opens.
 */
public interface c_2 {
    void a(Context context, String path, ImageView imageView);
}
