package com.talvetix.android.im.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

/**
 * This install's identity and versions: the device id, the app and system versions, and the
 * version of the bundled JS bridge scripts.
 */
public class ApkInstaller {

    private static final String CHANNEL = "baidu";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("apk_info", Context.MODE_PRIVATE);
    }

    /**
     * The system's Android id, or an id made once for this install where the system has none.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.length() == 0) {
            id = prefs(context).getString("device_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                prefs(context).edit().putString("device_id", id).commit();
            }
        }
        return id;
    }

    public static String getImei(Context context) {
        return getDeviceId(context);
    }

    public static String getUserId(Context context) {
        return getDeviceId(context);
    }

    /**
     * A short player name for a device id: "玩家" and its last four characters.
     */
    public static String getDisplayName(String id) {
        if (id == null) {
            return "玩家";
        }
        return "玩家" + (id.length() > 4 ? id.substring(id.length() - 4) : id);
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static String getAppVersion(Context context) {
        return getVersionName(context);
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getSysVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSysModel() {
        return Build.MODEL;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    /**
     * The channel used when the manifest names none.
     */
    public static String getChannel() {
        return CHANNEL;
    }

    public static void saveSdkCode(Context context, String code) {
        prefs(context).edit().putString("sdk_code", code).commit();
    }

    /**
     * -1 while no JS bridge scripts have been installed.
     */
    public static int getSdkVersion(Context context) {
        return prefs(context).getInt("sdk_version", -1);
    }

    public static void saveSdkVersion(Context context, int version) {
        prefs(context).edit().putInt("sdk_version", version).commit();
    }
}
