/*
 * Forwards game analytics to Firebase Analytics and holds a message string for the script side.
 * setContext stores the activity and creates the FirebaseAnalytics instance that every record
 * method uses, so it has to run first. The record methods map their arguments onto standard
 * Firebase event names and parameters. onMessageCallback hands the current messageInfo to the
 * given script callback.
 */
package com.solnotec.mahjong;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import org.cocos2dx.lib.Cocos2dxActivity;

public class FirebaseAPI {
    private static final String TAG = "FirebaseAPI";
    private static final boolean DEBUG = false;
    private static Cocos2dxActivity context;
    private static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Remembers the id given to the latest onMessageCallback.
     */
    public static int _callbackId = -1;
    /**
     * Text passed to the script by onMessageCallback; starts as "Lobby" and is replaced through
     * setMessageInfo.
     */
    public static String messageInfo = "Lobby";

    public static void setContext(Cocos2dxActivity activityContext) {
        context = activityContext;
        init();
    }

    private static void init() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    private static void initTestMessaging(){
        // Fetches the messaging registration token asynchronously; a failed task is only logged
        // with its exception.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                    return;
                }
                // Get new FCM registration token
                String token = task.getResult();
            }
        });
    }

    public static void onMessageCallback(int mCallbackId){
        _callbackId = mCallbackId;
        // Reports the current text right away rather than waiting for a new message.
        Helper.executeScriptHandler(mCallbackId, getMessageInfo(), false);
    }

    public static String getMessageInfo() {
        return messageInfo;
    }

    public static void setMessageInfo(String messageInfo) {
        FirebaseAPI.messageInfo = messageInfo;
    }

    public static void onLoginRecord(String accountType) {
        Bundle bundle = new Bundle();
        // accountType becomes the method parameter of the standard login event; sign-up below uses
        // the same shape.
        bundle.putString(FirebaseAnalytics.Param.METHOD, accountType);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
    }

    public static void onRegisterRecord(String accountType) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, accountType);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
    }

    public static void onRechargeRecord(String Id, String Name, int Amount) {
        Bundle payload = new Bundle();
        payload.putString(FirebaseAnalytics.Param.ITEM_ID, Id);
        payload.putString(FirebaseAnalytics.Param.ITEM_NAME, Name);
        // The amount is stored as text in the content-type parameter of a select-content event, so
        // 500 becomes "500".
        payload.putString(FirebaseAnalytics.Param.CONTENT_TYPE, String.valueOf(Amount));
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, payload);
    }

    /**
     * Same bundle as onRechargeRecord, with ContentType in place of the amount.
     */
    public static void onRecord(String Id, String Name, int ContentType){
        Bundle payload = new Bundle();
        payload.putString(FirebaseAnalytics.Param.ITEM_ID, Id);
        payload.putString(FirebaseAnalytics.Param.ITEM_NAME, Name);
        payload.putString(FirebaseAnalytics.Param.CONTENT_TYPE, String.valueOf(ContentType));
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, payload);
    }

    public static void onAmountRecord( String Id, String Name, int Amount){
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, "INR");
        bundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, Id);
        bundle.putString(FirebaseAnalytics.Param.AFFILIATION, Name);
        // Amount is widened to a double for the purchase value, so 500 becomes 500.0, with
        // currency INR.
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, Amount);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, bundle);
    }
}
