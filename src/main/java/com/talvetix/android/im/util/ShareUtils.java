/*
 * Shares a web link to QQ, Qzone or WeChat. QQ and Qzone calls build a new Tencent instance each
 * time with a bundle of title, summary and target URL. Qzone also attaches one fixed image URL.
 * WeChat calls go through sendWebpage, which registers a single API object on first use and keeps
 * it for later calls. Share results are not passed back to callers; only Qzone errors are logged.
 */
package com.talvetix.android.im.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.talvetix.android.im.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

public class ShareUtils {

  private static IWXAPI wxApi;

  /**
   * Gives each request a distinct transaction string, such as "webpage" followed by the current
   * milliseconds. A null key yields the milliseconds alone.
   */
  private static String appendTimestamp(String key) {
    if (key == null) {
      return String.valueOf(System.currentTimeMillis());
    }
    return key + System.currentTimeMillis();
  }

  public static void shareToQq(Activity activity, String url, String title, String desc) {
    Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", activity);
    final Bundle params = new Bundle();
    params.putInt("req_type", 1);
    params.putString("title", title);
    params.putString("summary", desc);
    params.putString("targetUrl", url);

    tencent.shareToQQ(activity, params, new IUiListener() {
      @Override
      public void onComplete(Object o) {

      }

      @Override
      public void onError(UiError uiError) {

      }

      @Override
      public void onCancel() {

      }
    });
  }

  /**
   * Creates the API object and registers the app id with WeChat. sendWebpage calls this once and
   * reuses wxApi afterwards.
   */
  private static void registerWeChat(Context context) {
    wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
    wxApi.registerApp("YOUR_WECHAT_APP_ID");
  }

  public static void shareToWeChatSession(Context context, String url, String title, String desc) {
    sendWebpage(context, url, title, desc, SendMessageToWX.Req.WXSceneSession);
  }

  /**
   * scene chooses a chat session or the timeline. The card shows title, desc and the app's share
   * icon as its thumbnail, and opens url when tapped.
   */
  private static void sendWebpage(
    Context context, String url, String title, String desc, int scene
  ) {
    if (wxApi == null) {
      registerWeChat(context);
    }
    //初始化WXWebpageObject对象
    WXWebpageObject webpage = new WXWebpageObject();
    webpage.webpageUrl = url;
    //用WXWebpageObject对象初始化一个WXMediaMessage对象
    WXMediaMessage msg = new WXMediaMessage(webpage);
    msg.title = title;
    msg.description = desc;
    msg.setThumbImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_wx_share));

    //构造一个Req
    SendMessageToWX.Req req = new SendMessageToWX.Req();
    req.transaction = appendTimestamp("webpage");
    req.message = msg;
    req.scene = scene;
    //调用api接口发送数据到微信
    wxApi.sendReq(req);
  }

  public static void shareToQzone(Activity activity, String url, String title, String desc) {
    Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", activity);
    final Bundle params = new Bundle();
    params.putInt("req_type", 1);
    params.putString("title", title);
    params.putString("summary", desc);
    params.putString("targetUrl", url);
    ArrayList<String> imageUrls = new ArrayList<>();
    imageUrls.add("http://static.example/static-data/icon/ic_launcher_108.png");
    params.putStringArrayList("imageUrl", imageUrls);
    tencent.shareToQzone(activity, params, new IUiListener() {
      @Override
      public void onComplete(Object o) {

      }

      @Override
      public void onError(UiError uiError) {
        // The only listener callback that records anything: the error message goes to the debug
        // log.
        Log.i("TAG", uiError.errorMessage);
      }

      @Override
      public void onCancel() {

      }
    });
  }

  public static void shareToWeChatTimeline(Context context, String url, String title, String desc) {
    sendWebpage(context, url, title, desc, SendMessageToWX.Req.WXSceneTimeline);
  }
}
