/*
 * Connects the game to the Facebook SDK for login, link sharing and app-event logging. setContext
 * stores the activity and registers login and share callbacks on two CallbackManagers, which only
 * hear results that activityResult forwards to them. Login requests store the caller's id in
 * login_callbackId. A cached or freshly granted token ends in getFbLoginInfo, which fetches the
 * user's profile from the Graph API and passes it to that id as JSON. A cancelled login clears
 * WebView cookies and reports "3".
 */
package com.solnotec.mahjong;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAPI {
    private static final String TAG = "FacebookAPI";
    private static final boolean DEBUG = false;

    private static Cocos2dxActivity context;
    //FB Login
    public static CallbackManager callbackManager;
    /**
     * Id of the latest login request; both the profile result and a cancel are reported to it.
     */
    public static int login_callbackId = -1;
    /**
     * Set when a login starts and cleared once the profile request is built or the login is
     * cancelled.
     */
    public static boolean isLogin = false;

    public static String state = "";

    //FB share
    public static ShareDialog FbShareDialog;
    public static CallbackManager callbackShare;
    public static int share_callbackId = -1;

    private static final byte FB_TYPE = 6;

    private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";//请自行填写

    public static void setContext(Cocos2dxActivity activityContext){
        context = activityContext;
        init();
    }

    private static void init(){

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // A granted login takes the same profile-fetch path as a cached token.
                getFbLoginInfo(loginResult.getAccessToken());
            }
            @Override
            public void onCancel() {
                // Clears WebView cookies; CookieSyncManager is created first and sync flushes the
                // removal.
                CookieSyncManager.createInstance(context);
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                CookieSyncManager.getInstance().sync();
                isLogin = false;
                // Code "3" marks a cancelled login for the script side.
                Helper.executeScriptHandler(login_callbackId, "3", false);
            }
            @Override
            public void onError(FacebookException exception) {
            }
        });

        //分享功能回调
        callbackShare = CallbackManager.Factory.create();
        // Share results arrive through callbackShare, which activityResult feeds.
        FbShareDialog = new ShareDialog(context);
        FbShareDialog.registerCallback(callbackShare, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) { }
            @Override
            public void onCancel() {}
            @Override
            public void onError(FacebookException error) {error.printStackTrace();}
        });
    }

    /**
     * Both managers get every result, and each acts on the results of its own requests.
     */
    public static void activityResult(int requestCode, int resultCode, Intent data){
        //登入回调
        callbackManager.onActivityResult(requestCode, resultCode, data);
        //分享回调
        callbackShare.onActivityResult(requestCode, resultCode, data);
    }

    public static void doSdkLogin(int callbackId) {
        login_callbackId = callbackId;
        isLogin = true;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        Profile profile = Profile.getCurrentProfile();
        // The login screen opens when there is no token, the token has expired or no profile is
        // cached; logging out first starts that login without the old session.
        if (accessToken == null || accessToken.isExpired() || profile == null) {
            //在这里调用登陆接口，会弹出登陆授权界面
            LoginManager.getInstance().logOut();
            LoginManager.getInstance().logInWithReadPermissions(context, Arrays.asList("public_profile"));
        } else {
            // A valid cached token skips the login screen and goes straight to the profile fetch.
            getFbLoginInfo(accessToken);
        }
    }

    public static void doSdkLoginOut(int callbackId) {
        isLogin = true;
        login_callbackId = callbackId;
        LoginManager.getInstance().logOut();
        // logOut clears the current token, so doSdkLogin then opens the login screen for a new
        // account.
        doSdkLogin(callbackId);
    }

    public static void getFbLoginInfo(final AccessToken accessToken) {
        isLogin = false;
        Bundle params = new Bundle();
        // Fields asked of the Graph API; each is copied below under the game's own key.
        params.putString("fields", "id,name,gender,email,picture,locale");
        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                // With no user object, nothing is reported to the login callback.
                if (object != null) {
                    try {
                        JSONObject info = new JSONObject();
                        info.put("access_token", accessToken.getToken());
                        // optString does not throw on a missing field, so the JSON keeps every key
                        // even when a value is absent.
                        info.put("userId", object.optString("id"));
                        info.put("uname", object.optString("name"));
                        info.put("gender", object.optString("gender"));
                        info.put("email", object.optString("email"));
                        info.put("locale", object.optString("locale"));
                        // The picture URL sits at picture.data.url; pic is added only when both
                        // levels are present.
                        JSONObject pictureObject = object.optJSONObject("picture");
                        if (pictureObject != null) {
                            JSONObject dataObject = pictureObject.optJSONObject("data");
                            if (dataObject != null) {
                                info.put("pic", dataObject.optString("url"));
                            }
                        }
                        // The script receives one JSON string with access_token, userId, uname,
                        // gender, email, locale and, when found, pic.
                        Helper.executeScriptHandler(login_callbackId, info.toString(), false);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        });
        request.setParameters(params);
        request.executeAsync();
    }
    public static void share( String ShareTitle, String ShareContent, String url){
        // When the link dialog cannot show, the call returns without any feedback.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setQuote(ShareContent)
                    .setContentUrl(Uri.parse(url))
                    .build();
            ShareDialog.show( context, linkContent);
        }
    }

    /**
     * Logs an event named by eventValue with eventAmount as its numeric value.
     */
    public static void onAppEventsLogger(String eventValue, int eventAmount) {
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        logger.logEvent(eventValue, eventAmount);
    }

    public static void onLoginRecord(String eventName){
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        // Every login record carries a value of 1.0.
        logger.logEvent(eventName, 1.00);
    }

    /**
     * paramName is both the event name and the content type; for example ("pack1", "gold", 500)
     * logs event gold valued 500 with currency INR and content pack1.
     */
    public static void onRechargeRecord(String actionName,String paramName, int Amount) {
        Bundle parameters = new Bundle();
        parameters.putString("fb_currency", "INR");
        parameters.putString("fb_content_type", paramName);
        parameters.putString("fb_content", actionName );

        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        logger.logEvent( paramName, Amount, parameters);
    }
}
