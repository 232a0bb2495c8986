/*
 * Runs the launch path once and prints what happens, with no assertions. SplashActivity gets a
 * launcher intent, the intent it starts next is built as Mahjong, and
 * FirebaseAPI.onMessageCallback(1) is sent. It then prints the EventLogger lines and the recorded
 * script calls to stdout.
 */
package com.solnotec.mahjong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric as the launcher would and prints what happened (README).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchRun {
    @Test
    public void run() throws Exception {
        AppStart.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        System.out.println("started: " + splash.getClass().getName() + (splash.isFinishing() ? " (finished)" : ""));
        // The splash's started intent is passed straight to Mahjong, so the run breaks if the
        // splash started nothing.
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity game = Robolectric.buildActivity(Mahjong.class, next).setup().get();
        System.out.println("started: " + game.getClass().getName());
        FirebaseAPI.onMessageCallback(1);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventLogger")) {
            System.out.println("event: " + item.msg);
        }
        System.out.println("script bridge: " + Cocos2dxLuaJavaBridge.calls);
    }
}
