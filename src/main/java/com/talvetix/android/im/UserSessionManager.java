/*
 * A process-wide singleton that keeps the signed-in user session and the game catalog, built on
 * the SocketClient singleton. It registers itself as that client's callback and chat listener. On
 * each connect it authenticates with the uid and token stored in the "u_info_sh" preferences, and
 * requests the game list if either list is empty. User updates rewrite the stored credentials and
 * the visitor flag, then notify the UserInfoListeners. Handshake replies rebuild the featured and
 * other game lists and pass each one to its listener. addGame must run before submitScore or
 * submitGameRecord, because those read the game it stores.
 */
package com.talvetix.android.im;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talvetix.android.im.util.ApkInstaller;
import com.talvetix.android.im.util.AppLauncher;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSessionManager implements SocketClient.ChatListener,SocketClient.Callback{
    /**
     * volatile lets the double-checked locking in getInstance see a fully built instance.
     */
    private static volatile UserSessionManager instance = null;
    private Context context;
    private SharedPreferences prefs;
    private UserBaseInfo userInfo;
    /**
     * Both lists are cleared and refilled in place by onHandshake. The getters return these same
     * objects, so callers holding them see later changes.
     */
    private List<AppItem> featuredGames = new ArrayList<AppItem>();
    private List<AppItem> otherGames = new ArrayList<AppItem>();
    public interface UserInfoListener{
        public void onUserInfo(UserBaseInfo info);
    }

    public interface NickListener{
        public void onNickUpdate(String nick,String icon);
    }

    public interface GameListListener{
        public void updateGames(List<AppItem> list);
    }

    public static  String shareUrl;
    public static  String shareTitle;
    public static  String shareDesc;

    public interface GameListCallback{
        public void updateGames(List<AppItem> list);
    }

    public interface NoopListener{
    }

    private SocketClient gameApi;
    private List<UserInfoListener> userInfoListeners = new ArrayList<UserInfoListener>();
    private NickListener nickListener;
    private GameListListener gameListListener;
    private GameListCallback gameListCallback;
    private NoopListener webBridge;
    private AppItem currentGame = null;

    public void setGameListCallback(GameListCallback callback){
        this.gameListCallback = callback;
    }

    /**
     * This and the setters below forward only when gameApi is not null; otherwise the call is
     * ignored.
     */
    public void setPermissionResult(int result){
        if(null != gameApi){
            gameApi.setPermissionResult(result);
        }
    }

    public void setTextListener(SocketClient.TextListener listener){
        if(null != gameApi){
            gameApi.setTextListener(listener);
        }
    }

    public void setLoginListener(SocketClient.LoginListener listener){
        if(null != gameApi){
            gameApi.setLoginListener(listener);
        }
    }

    public void requestLoginCode(String phoneNo){
        if(null != gameApi){
            gameApi.requestLoginCode(phoneNo);
        }
    }

    public void setNickListener(NickListener listener){
        this.nickListener = listener;
    }

    public void setStateListener(SocketClient.StateListener listener){
        if(null != gameApi){
            gameApi.setStateListener(listener);
        }
    }

    public void setErrorListener(SocketClient.ErrorListener listener){
        if(null != gameApi){
            gameApi.setErrorListener(listener);
        }
    }

    public void setGameListListener(GameListListener listener){
        this.gameListListener = listener;
    }

    /**
     * Sends uid, score, game id, mode, IMEI and the current time as JSON, using the game last set
     * by addGame.
     */
    public void submitScore(float score){
        if(null != gameApi){
            // -1 means no uid has been stored yet, or the session was cleared.
            long uid = prefs.getLong("uid",-1);
            Map map = new HashMap();
            map.put("uid",uid);
            map.put("score",score);
            map.put("gid",this.currentGame.getId());
            map.put("mode",this.currentGame.getType());
            map.put("imei",ApkInstaller.getImei(this.context));
            map.put("time",new Date());
            // serializeNulls writes null values as explicit JSON nulls instead of leaving them
            // out.
            Gson gson = new GsonBuilder().serializeNulls().create();
            gameApi.sendScore(gson.toJson(map));
        }
    }

    public void submitGameRecord(){
        if(null != gameApi){
            long uid = prefs.getLong("uid",-1);
            Map map = new HashMap();
            map.put("uid",uid);
            map.put("gid",this.currentGame.getId());
            map.put("mode",this.currentGame.getType());
            map.put("imei",ApkInstaller.getImei(this.context));
            map.put("time",new Date());
            Gson gson = new GsonBuilder().serializeNulls().create();
            gameApi.sendGameRecord(gson.toJson(map));
        }
    }

    /**
     * The game is stored before the gameApi check, so it is recorded even when no start message
     * can be sent.
     */
    public void addGame(AppItem app){
        this.currentGame = app;
        if(null != gameApi){
            long uid = prefs.getLong("uid",-1);
            Map map = new HashMap();
            map.put("uid",uid);
            map.put("gid",this.currentGame.getId());
            map.put("mode",this.currentGame.getType());
            map.put("imei",ApkInstaller.getImei(this.context));
            map.put("time",new Date());
            Gson gson = new GsonBuilder().serializeNulls().create();
            gameApi.sendGameStart(gson.toJson(map));
        }
    }

    public void verifySmsCode(String phoneNo,String smsCode){
        if(null != gameApi){
            this.gameApi.verifySmsCode(phoneNo,smsCode);
        }
    }

    public void requestUploadConfig(String phoneNo, long uid, int type){
        if(null != gameApi){
            this.gameApi.requestUploadConfig(phoneNo,uid,type);
        }
    }

    public void updateProfileWithPhone(long uid, String phoneNo, String icon, String nick, int sex, int age, String constellation, String btday){
        if(null != gameApi){
            this.gameApi.updateProfileWithPhone(uid,phoneNo,icon,nick,sex,age,constellation,btday);
        }
    }

    public void updateProfile(long uid,String icon,String nick,int sex,int age,String constellation,String btday,String sign){
        if(null != gameApi){
            this.gameApi.updateProfile(uid,icon,nick,sex,age,constellation,btday,sign);
        }
    }

    public void setBridge(NoopListener webBridge) {
        this.webBridge = webBridge;
    }

    /**
     * The context and the preferences stay alive as long as the singleton does.
     */
    private UserSessionManager(Context context){
        this.context = context;
        this.prefs =context.getSharedPreferences("u_info_sh", Context.MODE_PRIVATE);
        this.gameApi = SocketClient.getInstance(this.context);
        this.gameApi.setCallback(this);
        this.gameApi.setChatListener(this);
    }

    /**
     * Only the context from the first call is used. Contexts passed to later calls are ignored.
     */
    public static UserSessionManager getInstance(Context context) {
        if (instance == null) {
            synchronized (UserSessionManager.class) {
                if (instance == null) {
                    instance = new UserSessionManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Sends the stored uid (-1 if none), the stored token (null if none) and the device IMEI for
     * the server to check.
     */
    public void authenticate(){
        if(null != gameApi) {
            long uid = prefs.getLong("uid", -1);
            String accessToken = prefs.getString("token", null);
            gameApi.syncUser(uid,accessToken, ApkInstaller.getImei(context));
        }
    }

    /**
     * Duplicate listeners are ignored. Listeners stay until removeUserInfoListener.
     */
    public void addUserInfoListener(UserInfoListener listener){
        if(!this.userInfoListeners.contains(listener)){
            this.userInfoListeners.add(listener);
        }
    }

    public void removeUserInfoListener(UserInfoListener listener){
        this.userInfoListeners.remove(listener);
    }

    /**
     * Returns the stored state to a logged-out visitor and drops the cached user. Each field is
     * written with its own synchronous commit. Listeners are not notified.
     */
    public void clearSession(){
        this.prefs.edit().putLong("uid", -1).commit();
        this.prefs.edit().putString("token", null).commit();
        this.prefs.edit().putString("btday",null).commit();
        this.prefs.edit().putBoolean("visitor", true).commit();
        this.userInfo = null;
    }

    /**
     * Runs on every connect. A refresh is requested when either list is empty; for example, 3
     * featured games and 0 others still triggers one.
     */
    @Override
    public void onConnect() {
        this.authenticate();
        if(otherGames.size() == 0 || featuredGames.size() == 0){
            refreshGames();
        }
    }

    @Override
    public void onUserUpdate(String data) {
        int i;
        // A null or malformed reply is treated as logged out: the credentials are reset and every
        // listener receives null.
        if(data == null || !AppLauncher.isValidJson(data)){
            this.prefs.edit().putLong("uid",-1).commit();
            this.prefs.edit().putString("token", null).commit();
            this.prefs.edit().putBoolean("visitor", true).commit();
            if(userInfoListeners.size() > 0){
                i = 0;
                // The loop bound is read once before the loop, so listeners added during
                // notification are not called in this pass.
                for(int j = userInfoListeners.size();i < j;i++){
                    userInfoListeners.get(i).onUserInfo(null);
                }
            }
            return;
        }

        // The parsed user replaces the cached one, and its uid and token become the stored
        // credentials.
        this.userInfo = new Gson().fromJson(data,UserBaseInfo.class);
        this.prefs.edit().putLong("uid", userInfo.getUid()).commit();
        this.prefs.edit().putString("token", userInfo.getToken()).commit();

        // The visitor flag depends only on the constellation field. A null, empty or blank value
        // such as "  " marks the user as a visitor.
        if(userInfo.getConstellation() == null || userInfo.getConstellation().trim().length() == 0){
            this.prefs.edit().putBoolean("visitor", true).commit();
        }else{
            this.prefs.edit().putBoolean("visitor",false).commit();
        }

        if(userInfoListeners.size() > 0){
            i = 0;
            for(int j = userInfoListeners.size();i < j;i++){
                userInfoListeners.get(i).onUserInfo(this.userInfo);
            }
        }
    }

    /**
     * Binds the stored uid and token to the connection.
     */
    public void loginWithToken(){
        if(null != gameApi){
            long uid = prefs.getLong("uid",-1);
            String token = prefs.getString("token",null);
            gameApi.bindAccount(uid,token);
        }
    }

    /**
     * Ignores the reply when no listener is set or the JSON is not valid. Both the "nick" and "ic"
     * keys must be present, or nothing is reported.
     */
    @Override
    public void onRandomNick(String data) {
        if(this.nickListener != null && AppLauncher.isValidJson(data)){
            try{
                JSONObject object = new JSONObject(data);
                if(!object.has("nick")){
                    return;
                }

                if(!object.has("ic")){
                    return;
                }

                this.nickListener.onNickUpdate(object.getString("nick"), object.getString("ic"));
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a handshake request; the game list arrives later in onHandshake.
     */
    public void refreshGames(){
        if(null != gameApi)
            this.gameApi.sendHandshake();
    }

    /**
     * A reply without "games" leaves both lists and listeners untouched. Otherwise both lists are
     * cleared, and each entry is sorted by isSpecialType into featured or other. An entry that
     * AppItem.fromJson rejects is skipped, so 5 entries with one bad one give 4 games.
     */
    @Override
    public void onHandshake(String data) {
        try {
            JSONObject content = new JSONObject(data);
            if (content.has("games")) {
                JSONArray gameList = content.getJSONArray("games");
                int len = gameList.length();
                featuredGames.clear();
                otherGames.clear();
                AppItem game ;
                for(int i =0;i < len;i ++){
                    // getJSONObject sits outside the per-entry try, so a non-object entry jumps to
                    // the outer catch. The lists are then left partly filled, and neither listener
                    // is called.
                    JSONObject obj = gameList.getJSONObject(i);
                    try {
                        game = AppItem.fromJson(obj);
                        if(game.isSpecialType()){
                            featuredGames.add(game);
                        }else{
                           otherGames.add(game);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                // Featured games go to the GameListCallback and the other games go to the
                // GameListListener.
                if(this.gameListCallback != null){
                    this.gameListCallback.updateGames(featuredGames);
                }
                if(this.gameListListener != null){
                    this.gameListListener.updateGames(otherGames);
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public void updateNickIcon(String nick,String icon){
        if(null != gameApi){
            this.gameApi.updateNickIcon(nick,icon);
        }
    }

    /**
     * Defaults to true when the flag has never been stored.
     */
    public boolean isVisitor() {
        return this.prefs.getBoolean("visitor", true);
    }

    public void setPermissionGranted(){
        if(null != gameApi){
            gameApi.setPermissionGranted();
        }
    }

    public void requestRandomNick(){
        if(null != gameApi){
            gameApi.sendDeviceId();
        }
    }

    /**
     * Null until a valid user update arrives, and null again after clearSession.
     */
    public UserBaseInfo getUserInfo() {
        return userInfo;
    }

    public List<AppItem> getFeaturedGames() {
        return featuredGames;
    }

    public List<AppItem> getOtherGames() {
        return otherGames;
    }


}
