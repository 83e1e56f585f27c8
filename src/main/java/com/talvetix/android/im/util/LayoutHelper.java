/*
 * Scales views from a 1080x1920 design to the real screen and configures Universal Image Loader:
 * its global setup and reusable rounded display options. The screen size is measured on the first
 * adaptView or adaptViewTree call and cached in static fields. Later calls reuse it, and
 * scaleWidth returns 0 before any measurement. Also holds window flag helpers and private storage
 * paths that all live under the app's files directory.
 */
package com.talvetix.android.im.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

public class LayoutHelper {

  /**
   * Cached display size in pixels, filled once by adaptView or adaptViewTree. Zero means not
   * measured yet.
   */
  private static int screenWidth, screenHeight;

  /**
   * Maps a length from the 1080-pixel-wide design to the measured screen width; for example, 540
   * on a 720-pixel-wide screen gives 360.
   */
  public static int scaleWidth(int value) {
    int val = (int) ((screenWidth * value) / 1080.0f);

    return val;
  }

  /**
   * Images are cached on disk only, shown white while loading and drawn with 200-pixel rounded
   * corners.
   */
  public static DisplayImageOptions buildDefaultOptions() {
    DisplayImageOptions options =
      new DisplayImageOptions.Builder()
        .cacheInMemory(false)
        .cacheOnDisk(true)
        .showImageOnLoading(new ColorDrawable(Color.WHITE))
        .displayer(new RoundedBitmapDisplayer(200))
        .build();
    return options;
  }

  /**
   * color is a hex string without the leading "#", such as "FF0000". Color.parseColor throws on
   * any other form.
   */
  public static DisplayImageOptions buildOptionsWithColor(String color) {
    DisplayImageOptions options =
      new DisplayImageOptions.Builder()
        .cacheInMemory(false)
        .cacheOnDisk(true)
        .showImageOnLoading(new ColorDrawable(Color.parseColor("#" + color)))
        .displayer(new RoundedBitmapDisplayer(31))
        .build();
    return options;
  }

  public static String getGameCachePath(Context context) {
    File cfg = StorageUtils.getOwnCacheDirectory(context, getFilesPath(context) + "/Cache/games");
    return cfg.getAbsolutePath();
  }

  /**
   * On API 12 to 18 the status and navigation bars are hidden. From 19 they are hidden in sticky
   * immersive mode. Below 12 nothing changes.
   */
  public static void hideSystemBars(Activity activity) {
    if (android.os.Build.VERSION.SDK_INT > 11 && android.os.Build.VERSION.SDK_INT < 19) {
      View v = activity.getWindow().getDecorView();
      v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    } else if (android.os.Build.VERSION.SDK_INT >= 19) {
      View decorView = activity.getWindow().getDecorView();
      int option =
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_FULLSCREEN;
      decorView.setSystemUiVisibility(option);
    }
  }

  public static void adaptView(Context context, View view) {
    // Measures the default display only the first time, so a later rotation keeps the old width
    // and height.
    if (screenWidth == 0 || screenHeight == 0) {
      DisplayMetrics dm = new DisplayMetrics();
      WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      Display defaultDisplay = wm.getDefaultDisplay();
      defaultDisplay.getMetrics(dm);
      screenWidth = dm.widthPixels;
      screenHeight = dm.heightPixels;
    }

    ViewGroup.LayoutParams params = view.getLayoutParams();

    int w = params.width;
    int h = params.height;

    // Only fixed pixel sizes are scaled; match-parent, wrap-content and 0 (often used with layout
    // weights) keep their meaning.
    if (w != ViewGroup.LayoutParams.WRAP_CONTENT
      && w != ViewGroup.LayoutParams.FILL_PARENT
      && w != 0) {
      // Widths scale by screen width over 1080; for example, 300 on a 720-pixel screen becomes
      // 200.
      float val = (w * screenWidth) / 1080.0f;
      params.width = (int) val;
    }

    if (h != ViewGroup.LayoutParams.WRAP_CONTENT
      && h != ViewGroup.LayoutParams.FILL_PARENT
      && h != 0) {
      // Equal design sizes copy the scaled width, so squares stay square. Otherwise height scales
      // by screen height over 1920.
      if (w == h) {
        params.height = params.width;
      } else {
        float val = (h * screenHeight) / 1920.0f;
        params.height = (int) val;
      }
    }
    view.setLayoutParams(params);

    // Minimum sizes and padding all use the width ratio, even the vertical ones.
    int minW = view.getMinimumWidth();
    view.setMinimumWidth(LayoutHelper.scaleWidth(minW));
    int minH = view.getMinimumHeight();
    view.setMinimumHeight(LayoutHelper.scaleWidth(minH));
    int pl = view.getPaddingLeft();
    int pt = view.getPaddingTop();
    int pr = view.getPaddingRight();
    int pb = view.getPaddingBottom();

    pl = scaleWidth(pl);
    pt = scaleWidth(pt);
    pr = scaleWidth(pr);
    pb = scaleWidth(pb);

    view.setPadding(pl, pt, pr, pb);

    // Margins are scaled only for these two layout param types; views inside other parents keep
    // their design margins.
    if (params instanceof RelativeLayout.LayoutParams) {
      RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) params;
      param.leftMargin = scaleWidth(param.leftMargin);
      param.rightMargin = scaleWidth(param.rightMargin);
      param.topMargin = scaleWidth(param.topMargin);
      param.bottomMargin = scaleWidth(param.bottomMargin);
      view.setLayoutParams(param);
    } else if (params instanceof LinearLayout.LayoutParams) {
      LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) params;
      param.leftMargin = scaleWidth(param.leftMargin);
      param.rightMargin = scaleWidth(param.rightMargin);
      param.topMargin = scaleWidth(param.topMargin);
      param.bottomMargin = scaleWidth(param.bottomMargin);
      view.setLayoutParams(param);
    }
  }

  /**
   * Adapts every descendant exactly once, depth first. view itself is not adapted.
   */
  public static void adaptViewTree(Context context, ViewGroup rootView) {
    if (screenWidth == 0 || screenHeight == 0) {
      DisplayMetrics dm = new DisplayMetrics();
      WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      Display defaultDisplay = wm.getDefaultDisplay();
      defaultDisplay.getMetrics(dm);
      screenWidth = dm.widthPixels;
      screenHeight = dm.heightPixels;
    }

    // Parents are adapted before their children, and each descendant is reached only through its
    // own parent.
    int count = rootView.getChildCount();

    for (int i = 0; i < count; i++) {
      View v = rootView.getChildAt(i);
      adaptView(context, v);
      if (v instanceof ViewGroup) {
        adaptViewTree(context, (ViewGroup) v);
      }
    }
  }

  public static DisplayImageOptions buildOptionsWithRadius(int radius) {
    DisplayImageOptions options =
      new DisplayImageOptions.Builder()
        .cacheInMemory(false)
        .cacheOnDisk(true)
        .showImageOnLoading(new ColorDrawable(Color.WHITE))
        .displayer(new RoundedBitmapDisplayer(radius))
        .build();
    return options;
  }

  /**
   * Like the cache path, but the directory is created if it is missing before its path is
   * returned.
   */
  public static String getLocalGamePath(Context context) {
    File cfg = StorageUtils.getOwnCacheDirectory(context, getFilesPath(context) + "/Local/games");
    if (!cfg.exists()) {
      cfg.mkdirs();
    }
    return cfg.getAbsolutePath();
  }

  public static void setTranslucentNavigation(Activity activity) {
    Window window = activity.getWindow();
    WindowManager.LayoutParams attributes = window.getAttributes();
    // Sets the flag on every API level without a version check.
    attributes.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
    window.setAttributes(attributes);
  }

  /**
   * Must run before ImageLoader.getInstance() is used to display images. Memory cache sizes are in
   * bytes.
   */
  public static void initImageLoader(Context context) {
    DisplayMetrics metrics = new DisplayMetrics();
    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
      .getDefaultDisplay()
      .getMetrics(metrics);
    int width = metrics.widthPixels;
    int height = metrics.heightPixels;
    final int maxMemory = (int) Runtime.getRuntime().maxMemory();
    // An eighth of the heap limit; for example, 256 MB allows a 32 MB memory cache.
    final int memoryCacheSize = maxMemory / 8;
    // Disk cache of at most 50 MB and 100 files, named by MD5. Three threads load newest requests
    // first, with 5-second connect and 30-second read timeouts.
    File cacheDir =
      StorageUtils.getOwnCacheDirectory(context, getFilesPath(context) + "/images/icon/cache");
    ImageLoaderConfiguration config =
      new ImageLoaderConfiguration.Builder(context)
        .memoryCacheExtraOptions(width, height)
        .memoryCache(new LruMemoryCache(memoryCacheSize))
        .memoryCacheSize(memoryCacheSize)
        .denyCacheImageMultipleSizesInMemory()
        .diskCache(new UnlimitedDiskCache(cacheDir))
        .diskCacheSize(50 * 1024 * 1024)
        .diskCacheFileCount(100)
        .diskCacheFileNameGenerator(new Md5FileNameGenerator())
        .threadPoolSize(3)
        .tasksProcessingOrder(QueueProcessingType.LIFO)
        .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
        .imageDownloader(new BaseImageDownloader(context, 5 * 1000, 30 * 1000))
        .build();
    ImageLoader.getInstance().init(config);
  }

  /**
   * Always uses the application context's files directory, so the result is the same whichever
   * context is passed.
   */
  private static String getFilesPath(Context context) {
    Context applicationContext = context.getApplicationContext();
    File filesDir = applicationContext.getFilesDir();
    return filesDir.getAbsolutePath();
  }
}
