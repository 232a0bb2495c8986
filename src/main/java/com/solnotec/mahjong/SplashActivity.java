/*
 * Launch activity that records push-notification extras from its start intent, logs lifecycle
 * events and hands off to Mahjong at once. init copies google.sent_time and any non-empty view_
 * extras into the static pushExtras map, which outlives this activity. It logs an FCM launch event
 * when a sent time is present, then starts Mahjong without animation and finishes. onCreate marks
 * the startup tracker before calling super.
 */
package com.solnotec.mahjong;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.solnotec.mahjong.base.BaseActivity;

import java.util.HashMap;

import analytics.EventLogger;
import metrics.StartupTracker;

public class SplashActivity extends BaseActivity {

    /**
     * Static and never cleared here, so entries from an earlier launch stay unless a later launch
     * writes the same key.
     */
    public static HashMap<String, String> pushExtras = new HashMap<String, String>();

    /**
     * Finishes right after starting Mahjong, so the splash does not stay on the back stack; the
     * two log events come before and after that hand-off.
     */
    private void startMainActivity() {
        Intent intent = new Intent(SplashActivity.this, Mahjong.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        EventLogger.log("swap_to_rummy", "swap_to_rummy", 4, "", null, null);
        finish();

        EventLogger.log("splash_finish", "splash_finish", 5, "", null, null);
        Log.d("LifeCircle", "Splash over");
    }

    @Override
    protected void init() {
        Intent intent = getIntent();
        Long sentTime = 0L;
        String cid = "";
        if (intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();

            for (String key : bundle.keySet()) {
                // The sent time is kept as a long for the FCM log and stored in the map as a
                // decimal string, so 12345 becomes "12345".
                if (key.equals("google.sent_time")) {
                    sentTime = bundle.getLong(key);
                    pushExtras.put(key, String.valueOf(sentTime));
                }
                // Only extras starting with view_ are copied, and only when non-empty, while
                // view_cid is kept for the FCM log even when it is empty.
                if (key.startsWith("view_")) {
                    String value = bundle.getString(key);
                    Log.v("SplashActivity", value);
                    if (key.equals("view_cid")) {
                        cid = value;
                    }
                    if (!TextUtils.isEmpty(value)) {
                        pushExtras.put(key, value);
                    }
                }
            }
        }
        // Logged only when google.sent_time was present and positive, so an ordinary launcher
        // start skips this event.
        if (sentTime > 0) {
            EventLogger.log("FCM_launch","response",2101001,"sent_time=" + sentTime + ",view_cid=" + cid, null, null);
        }
        startMainActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("LifeCircle", "Splash onCreate");
        EventLogger.log("splash_start", "splash_start", 3, "", null, null);

        // begin track time
        StartupTracker.instance().mark(2);
        // The mark comes before super.onCreate, so it is taken ahead of any work the superclass
        // does during creation.
        super.onCreate(savedInstanceState);
    }

    /**
     * Each lifecycle callback calls super first, then logs to Logcat and to EventLogger with its
     * own negative id.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d("LifeCircle", "Splash restart");
        EventLogger.log("Splash restart", "Splash restart", -8, "", null, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("LifeCircle", "Splash start");
        EventLogger.log("Splash Start", "Splash Start", -7, "", null, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("LifeCircle", "Splash Resume");
        EventLogger.log("Splash Resume", "Splash Resume", -9, "", null, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("LifeCircle", "Splash Pause");
        EventLogger.log("plash Pause", "plash Pause", -10, "", null, null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("LifeCircle", "Splash Stop");
        EventLogger.log("Splash Stop", "Splash Stop", -11, "", null, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("LifeCircle", "Splash Destroy");
        EventLogger.log("Splash Destroy", "Splash Destroy", -12, "", null, null);
    }

}
