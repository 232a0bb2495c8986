/*
 * Wraps the AppsFlyer attribution SDK in static calls for the game. setContext stores the Cocos2dx
 * activity, then initializes and starts the SDK. The record methods log registration, login and
 * purchase events against that activity's application, so setContext has to run before any of
 * them. Conversion and attribution callbacks just write their data to the log. Purchase events
 * also report their outcome to a script callback through Helper.executeScriptHandler.
 */
package com.solnotec.mahjong;

import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppsFlyerAPI {
    private static final String TAG = "AppsFlyerAPI";
    private static final boolean DEBUG = true;
    private static Cocos2dxActivity context;
    /**
     * Holds the id from the latest onRechargeRecord call; the purchase listener reports to the id
     * it captured, not to this field.
     */
    public static int callbackId = -1;

    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    /**
     * Each call replaces the stored activity and runs init again.
     */
    public static void setContext(Cocos2dxActivity activityContext){
        context = activityContext;
        init();
    }

    private static void init(){
        if(DEBUG) Log.i(TAG, "AppsFlyerAPI Init");
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {

            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                // Logs every key with its value, one line per attribute.
                for (String attrName : conversionData.keySet())
                    Log.i("LOG_TAG", "attribute: " + attrName + " = " + conversionData.get(attrName));
            }
            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.i("LOG_TAG", "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                for (String attrName : conversionData.keySet())
                    Log.i("LOG_TAG", "attribute: " + attrName + " = " + conversionData.get(attrName));
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.i("LOG_TAG", "error onAttributionFailure : " + errorMessage);
            }
        };

        // The SDK gets the key and listener here before start begins tracking, so this order has
        // to stay.
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionListener, context.getApplicationContext());
        AppsFlyerLib.getInstance().start(context.getApplication());
    }

    /**
     * The event name is sent as the registration method of a completed-registration event.
     */
    public static void onRegisterRecord(String eventName) {
        Log.i("eventName", eventName);
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_registration_method", eventName);
        AppsFlyerLib.getInstance().logEvent(context.getApplication(), "af_complete_registration", eventValue);
    }

    public static void onLoginRecord(String eventName) {
        Log.i("eventName", eventName);
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_registration_method", eventName);
        // Login events reuse the registration-method key to carry the event name.
        AppsFlyerLib.getInstance().logEvent(context.getApplication(), "af_login", eventValue);
    }

    /**
     * Example: onRechargeRecord("pack1", "gold", 500, 7) logs af_purchase with revenue 500 in INR,
     * content id pack1 and content type gold, then sends "Success" or "Failure" to callback 7 once
     * the request finishes.
     */
    public static void onRechargeRecord(String actionName,String paramName, int paramValue,int callback_Id) {
        callbackId = callback_Id;
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_revenue", paramValue);
        eventValue.put("af_currency", "INR");
        eventValue.put("af_content_id", actionName);
        eventValue.put("af_content_type", paramName );

        AppsFlyerLib.getInstance().logEvent(context.getApplication(), "af_purchase", eventValue, new AppsFlyerRequestListener() {
                    @Override
                    public void onSuccess() {
            Log.i("AppsFlyer_6.1.3", "onTrackingRequestSuccess");
            Helper.executeScriptHandler(callback_Id, "Success", false);
        }
        @Override
        public void onError(int i, String s) {
            Log.i("AppsFlyer_6.1.3", "onTrackingRequestFailure" + s);
            Helper.executeScriptHandler(callback_Id, "Failure", false);
        }
    });
    }
}
