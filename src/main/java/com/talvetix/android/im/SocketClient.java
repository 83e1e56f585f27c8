/*
 * Keeps one socket.io connection to the game server, turns app actions into typed requests and
 * turns server replies into listener calls. Outgoing calls either build a map or take a ready
 * string, and emit wraps it with a numeric type code under the "onRequest" event. Replies arrive
 * as "onResponse" on the socket's thread, are queued in pendingData, and are passed one at a time
 * to handleMessage on the Handler's thread, which switches on the reply's type field. The socket
 * is static and built once, and all callers share it through the singleton from getInstance.
 */
package com.talvetix.android.im;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talvetix.android.im.util.ApkInstaller;
import com.talvetix.android.im.util.AppLauncher;
import com.talvetix.android.im.util.ZipUtils;
import com.galvolix.sdk.crypto.DesHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONObject;

public class SocketClient implements Emitter.Listener, Runnable {
    private static final String TAG = "SocketClient";

    /**
     * Shared by every instance. The constructor builds and connects it only while it is still
     * null.
     */
    private static Socket socket;
    private Context context;
    /**
     * Filled on the socket's thread by call and drained by run on the Handler's thread, which is
     * why a concurrent queue is used.
     */
    private final Queue<JSONObject> pendingData = new ConcurrentLinkedQueue<>();
    /**
     * Created without a Looper argument, so it posts to the thread that first calls getInstance.
     * That thread must have a Looper, or creating the client throws.
     */
    private Handler handler = new Handler();
    /**
     * Any of these listeners may be null. handleMessage checks before each call, so a reply meant
     * for an unset listener is simply dropped.
     */
    private ChatListener chatListener;
    private ErrorListener errorListener;
    private TextListener textListener;
    private LoginListener loginListener;
    private Callback callback;
    private StateListener stateListener;
    /**
     * Both flags start false, and either permission setter marks the check as done.
     */
    private boolean permissionGranted = false;
    private boolean permissionChecked = false;

    /**
     * Declared volatile so that the unlocked read in getInstance sees a fully built client.
     */
    private static volatile SocketClient INSTANCE;

    /**
     * Double-checked locking: the lock is taken only while no instance exists yet. The context
     * from the first successful call is kept, and contexts passed on later calls are ignored.
     */
    public static SocketClient getInstance(final Context context) {
        if ( INSTANCE == null ) {
            synchronized ( SocketClient.class ) {
                if ( INSTANCE == null ) {
                    INSTANCE = new SocketClient( context );
                }
            }
        }
        return INSTANCE;
    }

    /**
     * The connect argument is two decrypted pieces wrapped around the device id and the version
     * code, unless the GAME_SERVER meta-data names the server. Any exception fails the
     * construction, so getInstance hands out no client without a socket and tries again next time.
     */
    private SocketClient (Context context) {
        this.context = context;
        try {
            if (socket == null) {
                String server = AppLauncher.getMetaData(this.context, "GAME_SERVER");
                String connectArg = server != null
                        ? server + "/?devid=" + ApkInstaller.getDeviceId(this.context) + "&version=" + ApkInstaller.getVersionCode(this.context)
                        : DesHelper.decrypt("afaec047b40600321282e2eeba2ca2879214cea06447f29d58cbe9be4d7891dea8d2d7898be279b6f06a14b230c6405cfea8e8990dbc0bf3") +
                        ApkInstaller.getDeviceId(this.context) + DesHelper.decrypt("950bf557e5612fca3ae7c73d63d58fea") + ApkInstaller.getVersionCode(this.context);

                socket = IO.socket(connectArg);
                // The listeners are attached and the connection is opened right after the socket
                // is made.
                registerListeners();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Every request goes out as the "onRequest" event, carrying a WsMsg that holds the type code
     * and the payload string, serialized by a fresh Gson. It relies on the static socket, which
     * every handed-out instance has.
     */
    private void emit(int type, String packet) {
        socket.emit("onRequest", new Gson().toJson(new WsMsg(type, packet)));
    }

    /**
     * Always stores code. The bundled jsb.zip is unpacked into the files directory only while the
     * stored SDK version is -1, and the version is then set to 1, so later handshakes skip the
     * unpacking. If unpacking throws, the version stays -1 and the next 10004 reply tries again.
     */
    private void installJsb(int version, String code, String url) {
        ApkInstaller.saveSdkCode(context, code);
        if (ApkInstaller.getSdkVersion(context) == -1) {
            try {
                ZipUtils.extractZip(context.getAssets().open("jsb.zip"), context.getFilesDir().getAbsolutePath());
                ApkInstaller.saveSdkVersion(context, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void sendRequest(int contentType, Map<String, Object> dataModel) {
        // serializeNulls keeps keys whose value is null, so updateNickIcon with a null icon sends
        // "icon":null instead of dropping the key.
        String jsonStr = new GsonBuilder().serializeNulls().create().toJson(dataModel);
        emit(contentType, jsonStr);
    }

    public void setPermissionGranted() {
        permissionChecked = true;
        permissionGranted = true;
    }

    /**
     * Only 0 (PERMISSION_GRANTED) counts as granted. Any other value still marks the check done.
     */
    public void setPermissionResult(int result) {
        permissionChecked = true;
        permissionGranted = result == 0;
    }

    public void bindAccount(final long uid, final String token) {
        Map<String, Object> dataModel = new HashMap<>();
        dataModel.put("uid", uid);
        dataModel.put("token", token);
        // Builds the JSON inline, with the same null-keeping encoding that sendRequest uses.
        String jsonStr = new GsonBuilder().serializeNulls().create().toJson(dataModel);
        emit(10014, jsonStr);
    }

    /**
     * -1 for uid and null for token or devid mean "leave out". With all three left out, an empty
     * map is sent.
     */
    public void syncUser(final long uid, final String token, final String devid) {
        Map<String, Object> dataModel = new HashMap<>();
        if ( uid != -1L ) {
            dataModel.put("uid", uid);
        }
        if ( token != null ) {
            dataModel.put("token", token);
        }
        if ( devid != null ) {
            dataModel.put("devid", devid);
        }
        sendRequest(10009, dataModel);
    }

    /**
     * Sends every argument, nulls included, plus the device id. updateProfileWithPhone uses the
     * same type 10008 but sends phoneNo in place of sign, and the reply to either call is handled
     * by case 10008.
     */
    public void updateProfile(final long uid, final String icon, final String nick, final int sex, final int age, final String constellation, final String btday, final String sign) {
        Map<String, Object> dataModel = new HashMap<>();
        dataModel.put("uid", uid);
        dataModel.put("icon", icon);
        dataModel.put("nick", nick);
        dataModel.put("sex", sex);
        dataModel.put("age", age);
        dataModel.put("constellation", constellation);
        dataModel.put("btday", btday);
        dataModel.put("sign", sign);
        dataModel.put("devid", ApkInstaller.getDeviceId(context));

        String jsonStr = new GsonBuilder().serializeNulls().create().toJson(dataModel);
        emit(10008, jsonStr);
    }

    public void updateProfileWithPhone(final long uid, final String phoneNo, final String icon, final String nick, final int sex, final int age, final String constellation, final String btday) {
        Map<String, Object> dataModel = new HashMap<>();
        dataModel.put("uid", uid);
        dataModel.put("phoneNo", phoneNo);
        dataModel.put("icon", icon);
        dataModel.put("nick", nick);
        dataModel.put("sex", sex);
        dataModel.put("age", age);
        dataModel.put("constellation", constellation);
        dataModel.put("btday", btday);
        dataModel.put("devid", ApkInstaller.getDeviceId(context));

        String jsonStr = new GsonBuilder().serializeNulls().create().toJson(dataModel);
        emit(10008, jsonStr);
    }

    public void setTextListener(TextListener textListener) {
        this.textListener = textListener;
    }

    public void setChatListener(ChatListener chatListener) {
        this.chatListener = chatListener;
    }

    public void setLoginListener(LoginListener loginListener) {
        this.loginListener = loginListener;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * The record string is sent as given, with no further encoding. sendScore and sendGameRecord
     * do the same under types 10006 and 10007.
     */
    public void sendGameStart(String record) {
        emit(10005, record);
    }

    public void requestUploadConfig(final String phoneNo, final long uid, final int type) {
        Map<String, Object> dataModel = new HashMap<>();
        dataModel.put("phoneNo", phoneNo);
        dataModel.put("devid", ApkInstaller.getDeviceId(context));
        dataModel.put("uid" , uid);
        dataModel.put("type", type);

        String jsonStr = new GsonBuilder().serializeNulls().create().toJson(dataModel);
        emit(10013, jsonStr);
    }

    public void verifySmsCode(final String phoneNo, final String smsCode) {
        Map<String, Object> dataModel = new HashMap<>();
        dataModel.put("phoneNo", phoneNo);
        dataModel.put("smsCode", smsCode);
        dataModel.put("devid", ApkInstaller.getDeviceId(context));
        dataModel.put("phoneType", "android");

        String jsonStr = new GsonBuilder().serializeNulls().create().toJson(dataModel);
        emit(11001, jsonStr);
    }

    /**
     * args[0] must be a JSONObject, or the cast throws inside the socket callback.
     * Payloads are queued; each run() handles the oldest one when the Handler gets to it.
     */
    @Override
    public void call(Object... args) {
        // 收到的数据交给主线程处理
        pendingData.add((JSONObject) args[0]);
        handler.post(this);
    }

    private void registerListeners() {
        if (socket != null) {
            // A connect event is only forwarded to chatListener. A disconnect event is listened
            // for but does nothing.
            socket.on("connect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    if (chatListener != null) {
                        chatListener.onConnect();
                    }
                }
            } ).on("onResponse", this).on("disconnect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                }
            });
            // Connecting only after all three handlers are attached means no connect or onResponse
            // event is missed.
            socket.connect();
        }
    }

    /**
     * sdk_version is a fixed number that is sent as it is. The 10004 reply comes back through
     * handleMessage, which may unpack jsb.zip and store the share settings.
     */
    public void sendHandshake() {
        Map<String, Object> dataModel = new HashMap<>();
        dataModel.put("devid", ApkInstaller.getDeviceId(context));
        dataModel.put("sdk_version", 180515);
        dataModel.put("pkg_name", context.getPackageName());
        dataModel.put("app_version", ApkInstaller.getAppVersion(context));
        dataModel.put("sys_version", ApkInstaller.getSysVersion());
        dataModel.put("sys_model", ApkInstaller.getSysModel());
        dataModel.put("dev_brand", ApkInstaller.getDeviceBrand());
        dataModel.put("version_code", ApkInstaller.getVersionCode(context));
        sendRequest(10004, dataModel);
    }

    public void sendScore(String score) {
        emit(10006, score);
    }

    public void updateNickIcon(final String nick, final String icon) {
        Map<String, Object> dataModel = new HashMap<>();
        dataModel.put("nick", nick);
        dataModel.put("icon", icon);
        dataModel.put("devid", ApkInstaller.getDeviceId(context));
        sendRequest(10011, dataModel);
    }

    public void sendDeviceId() {
        Map<String, Object> dataModel = new HashMap<>();
        dataModel.put("devid", ApkInstaller.getDeviceId(context));
        sendRequest(10001, dataModel);
    }

    public void requestLoginCode(final String phoneNo) {
        Map<String, Object> dataModel = new HashMap<>();
        dataModel.put("phoneNo", phoneNo);
        dataModel.put("devid", ApkInstaller.getDeviceId(context));

        String jsonStr = new GsonBuilder().serializeNulls().create().toJson(dataModel);
        emit(11000, jsonStr);
    }

    public void sendGameRecord(String record) {
        emit(10007, record);
    }

    /**
     * A null data is only logged, which happens when run finds the queue empty. A missing or
     * unknown type is ignored. Any JSON error not caught inside a case, such as content that isn't
     * a JSON object in 10008, 11000 or 11001, ends the handling and is logged, so no listener
     * hears about it.
     */
    private void handleMessage(JSONObject data) {
        if (data != null) {
            try {
                if (data.has("type")) {
                    switch (data.getInt("type")) {

                        case 10001:
                            // The content goes to onRandomNick unparsed.
                            if (data.has("content")) {
                                String content = data.getString("content");
                                if (chatListener != null) {
                                    chatListener.onRandomNick(content);
                                }

                            }
                            break;
                        case 10004:
                            if (data.has("content")) {
                                String content = data.getString("content");
                                if (content != null) {
                                    //解析出SDK信息和分享配置
                                    try {
                                        // Errors here are caught locally, so onHandshake below
                                        // still receives the raw content. However, an error in the
                                        // sdk part skips the share part.
                                        JSONObject contentObj = new JSONObject(content);
                                        if (contentObj.has("sdk")) {
                                            JSONObject sdkObj = contentObj.getJSONObject("sdk");
                                            installJsb(sdkObj.getInt("version"), sdkObj.getString("code"), sdkObj.getString("url"));
                                        }

                                        if (contentObj.has("share")) {
                                            JSONObject shareObj = contentObj.getJSONObject("share");
                                            // Stored in static fields of UserSessionManager, so
                                            // the values outlive this message. If a key is
                                            // missing, getString throws at that point, after the
                                            // earlier fields have already been set.
                                            UserSessionManager.shareUrl = shareObj.getString("url");
                                            UserSessionManager.shareTitle = shareObj.getString("title");
                                            UserSessionManager.shareDesc = shareObj.getString("desc");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                if (chatListener != null) {
                                    chatListener.onHandshake(content);
                                }
                            }

                            break;
                        case 10008:
                            if (data.has("content")) {
                                String content = data.getString("content");
                                JSONObject contentObj = new JSONObject(content);
                                // Only "state" true is success; false or no state is failure, and
                                // stateListener gets the same result.
                                if (contentObj.has("state") && contentObj.getBoolean("state")) {
                                    if (loginListener != null) {
                                        loginListener.onUpdateSuccess();
                                    }
                                } else {
                                    if (loginListener != null) {
                                        loginListener.onUpdateFailed();
                                    }
                                }
                                if (stateListener != null) {
                                    stateListener.onStateChanged(contentObj.has("state") && contentObj.getBoolean("state"));
                                }
                            }

                            break;
                        case 10009:
                            // Unlike the other cases, a reply with no content still reaches the
                            // listener, as onUserUpdate(null).
                            if (data.has("content")) {
                                String content = data.getString("content");
                                if (chatListener != null) {
                                    chatListener.onUserUpdate(content);
                                }
                            } else {
                                if (chatListener != null) {
                                    chatListener.onUserUpdate(null);
                                }
                            }
                            break;
                        // Type 10010 is accepted and ignored.
                        case 10010:
                            break;
                        case 10013:
                            if (data.has("content")) {
                                String content = data.getString("content");
                                // The content reaches onNotice unparsed, just as 10014 passes it
                                // to onText.
                                if (errorListener != null) {
                                    errorListener.onNotice(content);
                                }
                            }
                            break;
                        case 10014:
                            if (data.has("content")) {
                                String content = data.getString("content");
                                if (textListener != null) {
                                    textListener.onText(content);
                                }
                            }
                            break;
                        case 11000:
                            if (data.has("content")) {
                                String content = data.getString("content");
                                JSONObject contentObj = new JSONObject(content);
                                // There are three outcomes: state true gives onCodeSent, state
                                // false gives a fixed error text, and a missing state uses info
                                // when it is present. With neither state nor info, nothing is
                                // called.
                                if (contentObj.has("state")) {
                                    if (contentObj.getBoolean("state")) {
                                        if (loginListener != null) {
                                            loginListener.onCodeSent();
                                        }
                                    } else {
                                        if (loginListener != null) {
                                            loginListener.onError("请求失败!");
                                        }
                                    }
                                } else {
                                    if (contentObj.has("info")) {
                                        if (loginListener != null) {
                                            loginListener.onError(contentObj.getString("info"));
                                        }
                                    }
                                }
                            }
                            break;
                        case 11001:
                            if (data.has("content")) {
                                String content = data.getString("content");
                                JSONObject contentObj = new JSONObject(content);
                                if (contentObj.has("state")) {
                                    // State true needs both the uid and perfect keys, or the read
                                    // throws and the outer catch logs it without any callback.
                                    // State false without info calls nothing, and a missing state
                                    // is reported as a server error.
                                    if (contentObj.getBoolean("state")) {
                                        if (loginListener != null) {
                                            loginListener.onProfileLoaded(contentObj.getLong("uid"), contentObj.getBoolean("perfect"));
                                        }
                                    } else {
                                        if (contentObj.has("info")) {
                                            if (loginListener != null) {
                                                loginListener.onError(contentObj.getString("info"));
                                            }
                                        }
                                    }
                                } else {
                                    if (loginListener != null) {
                                        loginListener.onServerError("服务器异常!");
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "error:" + e.getMessage());
            }
        } else {
            Log.e(TAG, "handler data is null!");
        }
    }

    @Override
    public void run() {
        // Handles one queued reply for each post made by call. If the queue is empty, poll returns
        // null, which handleMessage logs.
        handleMessage(pendingData.poll());
    }

    /**
     * Has no methods. setCallback only stores the object.
     */
    public interface Callback {
    }

    public interface ChatListener {
        void onConnect();
        void onRandomNick(String content);
        void onHandshake(String content);
        void onUserUpdate(String info);
    }

    public interface ErrorListener {
        void onNotice(String content);
    }

    public interface TextListener {
        void onText(String content);
    }

    /**
     * Receives the results of cases 10008, 11000 and 11001 in handleMessage.
     */
    public interface LoginListener {
        void onCodeSent();
        void onError(String error);
        void onServerError(String error);
        void onUpdateSuccess();
        void onUpdateFailed();
        void onProfileLoaded(long uid, boolean perfect);
    }

    /**
     * Receives the same success flag that case 10008 turns into onUpdateSuccess or onUpdateFailed.
     */
    public interface StateListener {
        void onStateChanged(boolean ok);
    }

}
