/*
 * Reads a JSON array of per-channel launch settings, picks the entry matching this build's channel
 * or else the "other" entry, and acts on it. The channel comes from the UMENG_CHANNEL manifest
 * meta-data, with ApkInstaller.getChannel() as the fallback. launchForChannel parses the text with
 * parseConfig, then hands the chosen ChannelConfig to startByMode. startByMode then opens a store
 * page, opens a URL, or starts an installed app. Each of those three actions catches its own
 * exceptions, so a failed launch is printed but never thrown to the caller.
 */
package com.talvetix.android.im.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.galvolix.net.Callback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppLauncher {

  private static Map<String, Object> configCache = new HashMap<>();

  private static String umengChannel;

  private static Callback emptyCallback =
    new Callback() {
    };

  /**
   * Returns null when the manifest lacks this key, which makes launchForChannel use
   * ApkInstaller.getChannel() instead.
   */
  private static String getUmengChannel(Context context) {
    return getMetaData(context, "UMENG_CHANNEL");
  }

  /**
   * A string meta-data of this app's manifest, or null when it is absent or unreadable.
   */
  public static String getMetaData(Context context, String name) {
    String value = null;
    try {
      ApplicationInfo appInfo =
        context
          .getPackageManager()
          .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      // If the manifest carries no meta-data at all, metaData is null and the resulting exception
      // is caught, so the method returns null.
      value = appInfo.metaData.getString(name);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return value;
  }

  /**
   * Mode 0 tries the targets in a fixed order: appId when given and not "000000", then a non-blank
   * appUrl, then a non-blank packageName. Modes 1 to 3 each force one target without checking it.
   * Any other mode does nothing and returns false.
   */
  private static boolean startByMode(Context context, ChannelConfig config) {
    boolean ret = false;
    if (config.startMode == 0) {
      // "000000" counts as no appId here, so the URL and package targets still get their turn.
      if (config.appId != null && !"000000".equals(config.appId)) {
        ret = true;
        openMarket(context, config.appId);
      } else if (config.appUrl != null && config.appUrl.trim().length() > 0) {
        ret = true;
        openUrl(context, config.appUrl);
      } else if (config.packageName != null && config.packageName.trim().length() > 0) {
        ret = true;
        launchApp(context, config.packageName);
      }
    } else if (config.startMode == 1) {
      ret = true;
      openMarket(context, config.appId);
    } else if (config.startMode == 2) {
      ret = true;
      openUrl(context, config.appUrl);
    } else if (config.startMode == 3) {
      ret = true;
      launchApp(context, config.packageName);
    }

    return ret;
  }

  /**
   * Does nothing unless context is non-null and config is non-blank. The config must be a JSON
   * array of objects keyed by phoneType. For example, [{"phoneType":"other","packageName":"p"}]
   * has no channel match, so the "other" entry is used with the default mode 0 and p is launched.
   */
  public static boolean launchForChannel(Context context, String config) {
    if (context != null && config != null && config.trim().length() > 0) {

      Map<String, ChannelConfig> configMap = parseConfig(config);
      String channel = getUmengChannel(context);
      // If both lookups give null, HashMap still accepts the null key, so it matches an entry
      // parsed without a phoneType.
      if (channel == null) channel = ApkInstaller.getChannel();

      if (configMap.containsKey(channel)) { // 渠道包名包含当前渠道
        ChannelConfig cc = configMap.get(channel);
        startByMode(context, cc);
      } else { // 如有默认配置，就用默认配置
        if (configMap.containsKey("other")) {
          ChannelConfig cc = configMap.get("other");
          if (cc != null) {
            startByMode(context, cc);
          }
        }
      }
    }
    return false;
  }

  public static boolean isValidJson(String json) {
    boolean ret = false;
    if (json != null && json.trim().length() > 0) {
      try {
        JSONObject o = new JSONObject(json);
        if (o != null) {
          ret = true;
        }
      } catch (Exception e) {
      }
    }
    return ret;
  }

  /**
   * Builds a map from phoneType to its settings. Keys absent from an object leave the field null,
   * or 0 for startMode, which selects the ordered fallback in startByMode.
   */
  private static Map<String, ChannelConfig> parseConfig(String config) {
    Map<String, ChannelConfig> configMap = new HashMap<String, ChannelConfig>();
    try {
      JSONArray array = new JSONArray(config);
      int len = array.length();
      for (int i = 0; i < len; i++) {
        JSONObject o = array.getJSONObject(i);
        ChannelConfig cc = new ChannelConfig();
        if (o.has("phoneType")) cc.phoneType = o.getString("phoneType");
        if (o.has("appId")) cc.appId = o.getString("appId");
        if (o.has("appUrl")) cc.appUrl = o.getString("appUrl");
        if (o.has("startMode")) cc.startMode = o.getInt("startMode");
        if (o.has("packageName")) cc.packageName = o.getString("packageName");
        // Entries sharing a phoneType overwrite one another, so the last one in the array wins.
        configMap.put(cc.phoneType, cc);
      }
    } catch (Exception e) {
      // A malformed element stops the loop, but the entries parsed before it stay in the returned
      // map.
      e.printStackTrace();
    }
    return configMap;
  }

  /**
   * Starts the first launcher activity of an installed package as a new task. If no launcher
   * activity exists, it uses the first activity answering ACTION_MAIN. An uninstalled package only
   * prints the lookup error and returns.
   */
  public static void launchApp(Context context, String packageName) {

    PackageInfo pi = null;

    try {

      pi = context.getPackageManager().getPackageInfo(packageName, 0);

    } catch (PackageManager.NameNotFoundException e) {

      e.printStackTrace();
    }

    // Reached only after NameNotFoundException, meaning the package is not installed.
    if (pi == null) {

      return;
    }

    try {

      Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);

      resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);

      resolveIntent.setPackage(pi.packageName);

      List<ResolveInfo> apps =
        context.getPackageManager().queryIntentActivities(resolveIntent, 0);

      // With no launcher activity, the lookup below by ACTION_MAIN alone is tried.
      ResolveInfo ri = apps.isEmpty() ? null : apps.iterator().next();

      String targetPackage = null;

      String className = null;

      Intent intent = new Intent(Intent.ACTION_MAIN);

      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      if (ri != null) {

        targetPackage = ri.activityInfo.packageName;

        className = ri.activityInfo.name;

        intent.addCategory(Intent.CATEGORY_LAUNCHER);
      } else {

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);

        mainIntent.setPackage(pi.packageName);

        // If this list is empty, next() throws and the outer catch ends the method without
        // starting anything.
        ResolveInfo mainInfo =
          context.getPackageManager().queryIntentActivities(mainIntent, 0).iterator().next();

        if (mainInfo == null) {
          return;
        }

        targetPackage = mainInfo.activityInfo.packageName;

        className = mainInfo.activityInfo.name;
      }

      // The explicit component makes the launch go to exactly the resolved activity rather than
      // through a chooser.
      ComponentName cn = new ComponentName(targetPackage, className);

      intent.setComponent(cn);

      context.startActivity(intent);

    } catch (Exception e) {
    }
  }

  private static void openMarket(Context context, String appId) {
    try {
      // Builds a store link from appId. If no installed app handles the market scheme, the thrown
      // exception is caught and printed.
      Uri uri = Uri.parse("market://details?id=" + appId);
      Intent it = new Intent(Intent.ACTION_VIEW, uri);
      context.startActivity(it);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void openUrl(Context context, String appUrl) {
    try {
      Uri uri = Uri.parse(appUrl);
      Intent it = new Intent(Intent.ACTION_VIEW, uri);
      context.startActivity(it);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * One array element of the launch config. startMode is 0 when the JSON omits it.
   */
  static class ChannelConfig {

    public String phoneType;
    public String appId;
    public String appUrl;
    public String packageName;
    public int startMode;
  }
}
