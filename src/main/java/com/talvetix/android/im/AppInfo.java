/*
 * Plain holder for the text fields that describe one listed app.
 */
package com.talvetix.android.im;

public class AppInfo {
    public String appName;
    public String appIcon;
    public String appTag;
    public String appUrl;
    public String appDesc;
    public String appVersion;
}
