// Stand-in for the image selector library, which no registry serves: only what the app calls.
package com.yuyh.library.imgsel.common;

import android.content.Context;
import android.widget.ImageView;

/**
 * Shows the image at path in imageView; the app registers one before the selector opens.
 */
public interface ImageLoader {
    void displayImage(Context context, String path, ImageView imageView);
}
