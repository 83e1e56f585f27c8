/*
 * Sets up crash reporting, upgrade prompts, analytics and image loading when each process of the
 * application starts. onCreate reads the current process name, so that crash reports are uploaded
 * only from the process named after the package, or from one whose name can't be read.
 */
package com.talvetix.android.im;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.talvetix.android.im.activity.MainActivity;
import com.talvetix.android.im.util.ApkInstaller;
import com.talvetix.android.im.util.LayoutHelper;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.commonsdk.UMConfigure;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class KLApplication extends Application {

    /**
     * Reads the first line of /proc/<pid>/cmdline. That file pads the name with NUL characters,
     * and trim drops them because they sort below space, so "pkg\0\0" gives "pkg". Returns null
     * when the file can't be read.
     */
    private static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();

        String packageName = context.getPackageName();
        String processName = getProcessName(android.os.Process.myPid());

        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        /* 是否是上报进程 */
        boolean isUploadProcess = processName == null || processName.equals(packageName);
        strategy.setUploadProcess(isUploadProcess);
        //设置渠道
        strategy.setAppChannel("baidu");
        strategy.setAppVersion(ApkInstaller.getAppVersion(this));
        strategy.setAppPackageName(this.getPackageName());

        // Lets upgrade dialogs show on MainActivity.
        Beta.canShowUpgradeActs.add(MainActivity.class);
        // Takes the strategy built above, so every field on it has to be set before this call.
        Bugly.init(this.getApplicationContext(), "YOUR_BUGLY_APP_ID", true, strategy);
        Bugly.setAppChannel(this.getApplicationContext(), "baidu");
        // Marks this device as not a development device in crash reports.
        CrashReport.setIsDevelopmentDevice(context, false);
        //友盟的初始化
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", "baidu", UMConfigure.DEVICE_TYPE_PHONE, null);
        LayoutHelper.initImageLoader(this);
    }
}
