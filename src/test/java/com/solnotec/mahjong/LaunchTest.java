/*
 * Checks the splash launch path and the game activity's setup. A launcher start must hand off to
 * Mahjong and finish. A push start must keep only chosen extras in SplashActivity.pushExtras and
 * log them. The game activity must register itself and the Facebook objects. Each test resets the
 * static pushExtras map and the log first, because both outlive a single test.
 */
package com.solnotec.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void clear() throws Exception {
        AppStart.start();
        SplashActivity.pushExtras.clear();
        ShadowLog.clear();
    }

    /**
     * An event counts only when the message equals it or continues it with "|", so "splash" alone
     * would not match "splash_start".
     */
    private boolean logged(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventLogger")) {
            if (item.msg.equals(event) || item.msg.startsWith(event + "|")) return true;
        }
        return false;
    }

    @Test
    public void launcherStartsGameAndFinishes() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Mahjong.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertTrue(logged("splash_start"));
        assertTrue(logged("swap_to_rummy"));
        assertFalse(logged("FCM_launch"));
        assertTrue(SplashActivity.pushExtras.isEmpty());
    }

    @Test
    public void pushExtrasKeepSendTimeAndNonEmptyViews() {
        // Mixes a long send time, two non-empty view_ strings, one empty view_ string and an
        // unrelated key.
        Intent push = new Intent(Intent.ACTION_MAIN)
                .putExtra("google.sent_time", 1700000000000L)
                .putExtra("view_cid", "c42")
                .putExtra("view_room", "7")
                .putExtra("view_empty", "")
                .putExtra("other", "x");
        Robolectric.buildActivity(SplashActivity.class, push).setup();
        // The long send time is kept as its decimal string.
        assertEquals("1700000000000", SplashActivity.pushExtras.get("google.sent_time"));
        assertEquals("c42", SplashActivity.pushExtras.get("view_cid"));
        assertEquals("7", SplashActivity.pushExtras.get("view_room"));
        // The empty view_ value and the key outside the chosen ones are both dropped.
        assertFalse(SplashActivity.pushExtras.containsKey("view_empty"));
        assertFalse(SplashActivity.pushExtras.containsKey("other"));
        // The FCM_launch line must equal this text or continue past it after "|".
        assertTrue(logged("FCM_launch|response|2101001|sent_time=1700000000000,view_cid=c42"));
    }

    @Test
    public void gameActivityHandsItselfToTheBridges() {
        ActivityController<Mahjong> controller = Robolectric.buildActivity(Mahjong.class).setup();
        Mahjong game = controller.get();
        // Mahjong.instance must point at the activity that setup just created.
        assertSame(game, Mahjong.instance);
        assertNotNull(FacebookAPI.callbackManager);
        assertNotNull(FacebookAPI.FbShareDialog);
    }
}
