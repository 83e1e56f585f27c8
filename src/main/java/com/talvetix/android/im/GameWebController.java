/*
 * Connects a local HTML game page, shown in a bridge web view, to native code. The constructor
 * sets up the view, registers this object as the handler for calls from page script, and loads the
 * bundled index page. Messages from the page arrive in handle, which switches on the integer
 * "type" field and forwards each event to the GameCallback. connectSocket, playGame, sendTryAgain
 * and disconnectSocket push commands the other way by handler name. The app from setGame and the
 * callback from setCallback are shared with the inner chrome client. Any event that arrives before
 * setCallback runs is dropped.
 */
package com.talvetix.android.im;

import android.content.Context;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.galvolix.sdk.jsbridge.BridgeHandler;
import com.galvolix.sdk.jsbridge.BridgeWebView;
import com.galvolix.sdk.jsbridge.ResponseCallback;
import com.talvetix.android.im.util.ApkInstaller;

import org.json.JSONObject;

public class GameWebController implements BridgeHandler {
    private static final String TAG = "GameWebController";
    private Context context;
    private BridgeWebView webView;
    /**
     * Built when the field is initialized, so it already exists when the constructor hands it to
     * the web view.
     */
    private PageChromeClient chromeClient = new PageChromeClient();
    private AppItem app;
    private GameCallback callback;

    /**
     * The handler is registered before loadUrl, so script calls made while the page loads can
     * reach handle.
     */
    public GameWebController(Context context,  BridgeWebView webView){
        this.context = context;
        this.webView = webView;
        this.webView.setExJs("KKAndroid");
        this.webView.setWebChromeClient(chromeClient);
        this.webView.registerHandler("Native.onCallNativeHandler",this);
        this.webView.loadUrl("file:///android_asset/index.html");
    }

    /**
     * The chrome client's loaded flag is not reset here, so after a reload the load-progress path
     * does not fire onReady again.
     */
    public void reload(){
        if(webView != null) {
            webView.loadUrl("file:///android_asset/index.html");
        }
    }

    /**
     * The chrome client reads this app when loading reaches 100. Without an app, that path never
     * reports ready.
     */
    public void setGame(AppItem app){
        this.app = app;
    }

    public void setCallback(GameCallback callback){
        this.callback = callback;
    }

    /**
     * The json text is passed to the page's handler unchanged, as its payload.
     */
    public void sendTryAgain(String json){
        this.webView.callHandler("Js.NativeCall.playTryAgain",json);
    }

    /**
     * Parses data as a JSON object and acts on its numeric "type". A missing type or an unknown
     * code does nothing. Any parse or type error is caught and logged. responseCallback is never
     * used, so the page gets no reply.
     */
    @Override
    public void handle(String data, ResponseCallback responseCallback) {
        if(data != null){
            try {
                JSONObject object = new JSONObject(data);
                if(!object.has("type")){
                    return;
                }
                // getInt throws if the value is not numeric. The catch below logs that error.
                int code = object.getInt("type");
                switch (code){
                    case 1001:
                        if(callback != null){//重玩
                            callback.onRetry();
                        }
                        break;
                    case 1002://游戏准备结束
                        if(callback != null){
                            callback.onReady();
                        }
                        break;
                    case 1003:
                        if(object.has("data")){
                            // The "data" value is itself a JSON string, so it is parsed a second
                            // time.
                            JSONObject result = new JSONObject(object.getString("data"));
                            if(result.has("score")){
                                double score = result.getDouble("score");
                                if(callback != null){
                                    // Rounds to two decimals. For example, 3.14159 times 100 is
                                    // 314.159, which rounds to 314, and 314 divided by 100f gives
                                    // 3.14.
                                    callback.onScore(Math.round(score * 100)/100f);
                                }
                            }
                        }
                        break;
                    case 2000://建立socket链接
                        if(callback != null){
                            callback.onMatchStart();
                        }
                        break;
                    case 2001://获取用户信息
                        // Replies to the page's request with this device's card through
                        // sendUserCard.
                        sendUserCard();
                        break;
                    case 2002://收到用户名片
                        if(object.has("data")){
                            handleUserCard(object.getString("data"));
                        }
                        break;
                    case 2003://收到成绩单
                        if(object.has("data")){
                            handleScore(object.getString("data"));
                        }
                        break;
                    case 2004://收到提示信息
                        if(callback != null){
                            // A fixed default tip, used when data or its "tips" key is missing.
                            String tips = "老铁，再来一局！";
                            if(object.has("data")){
                                JSONObject tipsData = new JSONObject(object.getString("data"));
                                if(tipsData.has("tips")){
                                    tips = tipsData.getString("tips");
                                }
                            }
                            callback.onTips(tips);
                        }
                        break;
                    case 2005://暂停交互
                        if(callback != null){
                            callback.onInteractionPaused();
                        }
                        break;
                    case 2006://开始交互
                        if(callback != null){
                            callback.onInteractionResumed();
                        }
                        break;
                    case 2007://匹配到用户
                        if(callback != null){
                            callback.onMatch();
                        }
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG,"error:"+e.getMessage());
            }
        }else{
            Log.e(TAG,"handler data is null!");
        }
    }

    public void connectSocket(String url,String imei){
        this.webView.callHandler("Js.NativeCall.connectSocket","{\"ws_url\":\""+url+"\",\"imei\":\""+imei+"\"}");
    }

    public void disconnectSocket(){
        this.webView.callHandlerWithoutData("Js.NativeCall.disconnectSocket");
    }

    public void playGame(){
        this.webView.callHandlerWithoutData("Js.NativeCall.playGame");
    }

    /**
     * Sends the device IMEI from ApkInstaller as the name, together with a fixed icon and fixed
     * sex and play values of 1.
     */
    private void sendUserCard(){
        //发送用户信息
        String name = ApkInstaller.getImei(context);
        String icon = "http://www.qqzhi.com/uploadpic/2014-09-23/000247589.jpg";
        int sex = 1;//默认
        int play = 1;//默认
        // With name "abc" this sends {"name":"abc","icon":…,"sex":1,"play":1}.
        this.webView.callHandler("Native.matchingUserCard", "{\"name\":\"" + name + "\",\"icon\":\"" + icon + "\",\"sex\":"+sex+",\"play\":"+play+"}");
    }

    /**
     * Any key the card lacks is passed on as null for name and icon, or as -1 for sex and age. If
     * parsing fails, the stack trace is printed and the callback is not called.
     */
    private void handleUserCard(String data){
        try {
            JSONObject card = new JSONObject(data);
            String name = null;
            if(card.has("name")){
                name = card.getString("name");
            }
            String icon =null;
            if(card.has("icon")){
                icon = card.getString("icon");
            }
            int sex = -1;
            if(card.has("sex")){
                sex = card.getInt("sex");
            }
            int age = -1;
            if(card.has("age")){
                age = card.getInt("age");
            }

            if(callback != null){
                callback.onUserCard(name,icon,sex,age);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A missing type or score is reported as 0, so the callback cannot tell an absent score from a
     * real 0.
     */
    private void handleScore(String data){
        try {
            JSONObject result = new JSONObject(data);
            int type = 0;
            int score = 0;
            if(result.has("type")){
                type = result.getInt("type");
            }
            if(result.has("score")){
                score = result.getInt("score");
            }
            if(callback != null){
                callback.onResult(type,score);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reports readiness from page load progress. The loaded flag makes this happen at most once
     * per controller, because the client is created once per controller.
     */
    class PageChromeClient  extends WebChromeClient {
        boolean loaded = false;
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            Log.i("TAG", "on js alert,msg :" + message);
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if(callback != null){
                // The loaded flag keeps repeated 100 progress reports from calling onReady again.
                if(newProgress == 100){
                    if(!loaded && app != null){
                        // Only version 1 apps are treated as ready when loading completes. For
                        // other versions, onReady comes only from a 1002 message in handle.
                        if(app.getVersion() == 1){
                            loaded = true;
                            callback.onReady();
                        }
                    }
                }
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * A version 1 app can receive onReady twice: once when loading completes and once more if the
     * page also sends a 1002 message.
     */
    public interface GameCallback{
        /**
         * 用户名片
         * @param name
         * @param icon
         * @param sex
         * @param age
         */
        public void onUserCard(String name,String icon,int sex,int age);

        /**
         * 游戏结果
         * @param type 类型
         * @param score 分数
         */
        public void onResult(int type,int score);

        /**
         * 新能提示
         * @param tips
         */
        public void onTips(String tips);

        /**
         * 再来一局
         */
        public void onRetry();

        /**
         * 游戏开始匹配
         */
        public void onMatchStart();

        /**
         * 游戏匹配到对手
         */
        public void onMatch();

        /**
         * 游戏开始交互
         */
        public void onInteractionResumed();

        /**
         * 游戏暂停交互
         */
        public void onInteractionPaused();

        /**
         * 游戏资源加载完成
         */
        public void onReady();

        /**
         * 游戏分数
         * @param score
         */
        public void onScore(float score);
    }
}
