/*
 * Static helpers for an Activity's UI and for plain checks: status bar size and translucency, soft
 * keyboard, toasts, phone-number format and a files-directory path. Also uploads files to Alibaba
 * Cloud OSS. uploadFile builds a fresh client on every call, starts an asynchronous put, logs the
 * result and forwards it to the caller's callback. No state is kept between calls.
 */
package com.talvetix.android.im.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

public class AppUtils {

  /**
   * Looks up the platform's status_bar_height dimension and returns its size in pixels, or 0 when
   * that resource id is not found.
   */
  public static int getStatusBarHeight(Context context) {
    int result = 0;
    int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      result = context.getResources().getDimensionPixelSize(resourceId);
    }
    return result;
  }

  @SuppressLint("NewApi")
  public static void setTranslucentStatusBar(Activity activity) {

    if (activity == null) return;

    Window window = activity.getWindow();
    // Below API 19 the window is left untouched. API 19 and 20 only get the translucent-status
    // flag. API 21 and later draw the bar background themselves.
    if (Build.VERSION.SDK_INT >= 19) {
      if (Build.VERSION.SDK_INT >= 21) {
        View decorView = window.getDecorView();

        // Lays content out under the status bar. The light-status-bar flag asks for dark icons,
        // which the platform honours from API 23.
        int option =
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(option);

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // From API 23 the bar is fully transparent. On 21 and 22 it gets a dark translucent tint,
        // because white icons would otherwise sit on the app's own background.
        window.setStatusBarColor(
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Color.TRANSPARENT : Color.parseColor("#55000000"));

      } else {
        WindowManager.LayoutParams winParams = window.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        winParams.flags |= bits;
        window.setAttributes(winParams);
      }
    }
  }

  public static void toggleKeyboard(Activity activity, EditText view, boolean isShow) {
    InputMethodManager imm =
      (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    // Showing ignores view and toggles the input method for the whole window.
    if (isShow) {
      // Toggling hides the keyboard if it is already showing.
      imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    } else {
      // Hiding needs view to be attached to a window, since its window token identifies the input
      // to close.
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  public static void showToast(Activity activity, String content) {
    Toast.makeText(activity, content, Toast.LENGTH_SHORT).show();
  }

  /**
   * Uploads with temporary STS credentials. The call returns before the upload finishes; the
   * outcome is logged and then handed to completedCallback.
   */
  public static void uploadFile(
    Context context,
    String bucketName,
    String endpoint,
    String objectKey,
    String accessKeyId,
    String accessKeySecret,
    String securityToken,
    String uploadFilePath,
    OSSProgressCallback<PutObjectRequest> progressCallback,
    final OSSCompletedCallback<PutObjectRequest, PutObjectResult> completedCallback) {
    // Builds a separate client per upload with 15-second connect and socket timeouts, at most 5
    // concurrent requests and 2 retries. Credentials are the temporary key, secret and token
    // passed in.
    OSSStsTokenCredentialProvider credetialProvider =
      new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);

    ClientConfiguration conf = new ClientConfiguration();
    conf.setConnectionTimeout(15 * 1000);
    conf.setSocketTimeout(15 * 1000);
    conf.setMaxConcurrentRequest(5);
    conf.setMaxErrorRetry(2);
    OSS oss = new OSSClient(context.getApplicationContext(), endpoint, credetialProvider, conf);

    PutObjectRequest put = new PutObjectRequest(bucketName, objectKey, uploadFilePath);
    put.setProgressCallback(progressCallback);

    // The request runs in the background. Both callbacks below forward to completedCallback, which
    // therefore must not be null.
    oss.asyncPutObject(
      put,
      new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
        @Override
        public void onSuccess(PutObjectRequest request, PutObjectResult result) {
          Log.d("TAG", "UploadSuccess");
          Log.d("TAG", result.getETag());
          Log.d("TAG", result.getRequestId());
          completedCallback.onSuccess(request, result);
        }

        @Override
        public void onFailure(
          PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
          // Either exception may be null: the client one is for local or network errors, the
          // service one for an error answer from OSS.
          if (clientExcepion != null) {
            clientExcepion.printStackTrace();
          }
          if (serviceException != null) {
            Log.e("TAG", serviceException.getErrorCode());
            Log.e("TAG", serviceException.getRequestId());
            Log.e("TAG", serviceException.getHostId());
            Log.e("TAG", serviceException.getRawMessage());
          }
          completedCallback.onFailure(request, clientExcepion, serviceException);
        }
      });
  }

  /**
   * Strips a leading "+86" or "86", then requires exactly 11 characters after trimming, all
   * digits. For example, "8612345678901" becomes "12345678901" and passes, while "+86 1234567890"
   * fails the digit check because of its space.
   */
  public static boolean isValidPhoneNumber(String phoneNumber) {
    boolean ret = false;
    if (phoneNumber != null) {
      String preffix = "";
      if (phoneNumber.startsWith("+86")) {
        preffix = "+86";
        phoneNumber = phoneNumber.replace(preffix, "");
      } else if (phoneNumber.startsWith("86")) {
        preffix = "86";
        phoneNumber = phoneNumber.substring(preffix.length());
      }
      if (phoneNumber.trim().length() == 11) {
        if (phoneNumber.matches("[0-9]{1,}")) {
          ret = true;
        }
      }
    }
    return ret;
  }

  /**
   * Returns the app's private files directory with "/jsb/" appended. The trailing slash lets
   * callers concatenate a file name directly.
   */
  public static String getJsbDir(Context context) {
    return context.getFilesDir() + "/jsb/";
  }
}
