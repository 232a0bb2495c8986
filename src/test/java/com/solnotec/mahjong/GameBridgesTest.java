/*
 * Checks the static bridges that the game activity serves, namely FacebookAPI, FirebaseAPI,
 * AppsFlyerAPI and RazorPayMgr, under Robolectric. Before each test, startGame creates the
 * manifest's providers, turns on Facebook SDK debug logging for app events and requests, clears
 * the recorded script calls and builds a fresh Mahjong activity. The tests observe results three
 * ways: through activities started for result, through SDK log lines found with logs(), and
 * through Cocos2dxLuaJavaBridge.calls entries of the form "id:value" then "id:released".
 */
package com.solnotec.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.Profile;
import com.razorpay.Razorpay;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class GameBridgesTest {
    private Mahjong game;

    @Before
    public void startGame() throws Exception {
        AppStart.start();
        // Debug mode plus these two logging behaviors make the SDK write its app events and graph
        // requests to the log, where logs() looks for them.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);
        Cocos2dxLuaJavaBridge.calls.clear();
        game = Robolectric.buildActivity(Mahjong.class).setup().get();
    }

    /**
     * Joins the messages of every log entry whose tag contains tagPart, one per line. Because it
     * matches substrings, "Request" picks up any tag that includes that word.
     */
    private static String logs(String tagPart) {
        StringBuilder out = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.contains(tagPart)) out.append(item.msg).append('\n');
        }
        return out.toString();
    }

    @Test
    public void signInWithoutTokenStartsLoginAndCancelAnswers3() {
        FacebookAPI.doSdkLogin(7);
        ShadowActivity.IntentForResult login = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        // Delivering RESULT_CANCELED for the login activity must make the first script answer
        // "7:3" and leave isLogin false. Only that first entry is checked.
        shadowOf(game).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.singletonList("7:3"), Cocos2dxLuaJavaBridge.calls.subList(0, 1));
        assertFalse(FacebookAPI.isLogin);
    }

    @Test
    public void signInWithTokenAsksGraphMeAndSignOutLogsOut() throws Exception {
        // The expiry is set an hour ahead, so the SDK treats the token as current and sign-in can
        // skip the login activity.
        AccessToken token = new AccessToken("tok", FacebookSdk.getApplicationId(), "u1", null, null, null,
                null, new Date(System.currentTimeMillis() + 3600_000), null, null);
        AccessToken.setCurrentAccessToken(token);
        Profile.setCurrentProfile(new Profile("u1", "A", null, "B", "A B", null, null));
        FacebookAPI.doSdkLogin(8);
        assertNull(shadowOf(game).getNextStartedActivity());
        // The graph request is logged from a background thread, so this polls for up to about 5 s
        // (50 passes of 100 ms) until "/me" appears.
        for (int i = 0; i < 50 && !logs("Request").contains("/me"); i++) Thread.sleep(100);
        String request = logs("Request");
        assertTrue(request, request.contains("/me"));
        // The request must ask for exactly this field list.
        assertTrue(request, request.contains("id,name,gender,email,picture,locale"));
        // Signing out drops the token and asks for a new sign-in.
        FacebookAPI.doSdkLoginOut(9);
        assertNull(AccessToken.getCurrentAccessToken());
        ShadowActivity.IntentForResult login = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
    }

    @Test
    public void shareShowsTheLinkDialog() {
        FacebookAPI.share("Title", "Join me", "https://example.com/room/42");
        Intent dialog = shadowOf(game).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), dialog.getComponent().getClassName());
        // The shared link travels in the extras of the started Facebook activity.
        assertTrue(dialog.getExtras().toString().contains("https://example.com/room/42"));
    }

    @Test
    public void eventsAreLoggedAndMessageAnswered() {
        // The recharge event must be logged with name "recharge", currency INR, content "gold" and
        // a value to sum of 50.
        FacebookAPI.onRechargeRecord("gold", "recharge", 50);
        FacebookAPI.onLoginRecord("fb_login");
        String appEvents = logs("AppEvents");
        assertTrue(appEvents, appEvents.contains("\"_eventName\":\"recharge\"") && appEvents.contains("\"fb_currency\":\"INR\"")
                && appEvents.contains("\"fb_content\":\"gold\"") && appEvents.contains("\"_valueToSum\":50"));
        assertTrue(appEvents.contains("\"_eventName\":\"fb_login\""));
        FirebaseAPI.onLoginRecord("google");
        FirebaseAPI.onAmountRecord("o1", "shop", 99);
        AppsFlyerAPI.onRechargeRecord("gold", "recharge", 50, 12);
        // AppsFlyerAPI keeps the last argument as its callbackId.
        assertEquals(12, AppsFlyerAPI.callbackId);
        FirebaseAPI.onMessageCallback(3);
        FirebaseAPI.setMessageInfo("Room");
        FirebaseAPI.onMessageCallback(4);
        // Before any setMessageInfo call the message callback answers "Lobby", and afterwards it
        // answers the stored text. Each answer is followed by a release.
        assertEquals("[3:Lobby, 3:released, 4:Room, 4:released]", Cocos2dxLuaJavaBridge.calls.toString());
    }

    @Test
    public void paymentOpensUpiCheckoutAndAnswers() throws Exception {
        // The order JSON carries the key, amount, order id, email and contact that submitPayment
        // reads.
        String order = "{\"key\":\"rzp_k\",\"amount\":500,\"order_id\":\"o1\",\"email\":\"a@b.c\",\"contact\":\"99\"}";
        RazorPayMgr.submitPayment(order, 21, 22);
        // RazorPayMgr.razorpay holds the checkout that was just opened, and the test reads its
        // key, options, web view and listener directly.
        Razorpay first = RazorPayMgr.razorpay;
        WebView webView = first.webView;
        JSONObject options = first.options;
        assertEquals("rzp_k", first.key);
        assertEquals("INR", options.getString("currency"));
        assertEquals(500, options.getInt("amount"));
        assertEquals("upi", options.getString("method"));
        // The options must force a UPI payment through the intent flow.
        assertEquals("intent", options.getString("_[flow]"));
        // On success the second id (22) is answered at once with an empty payload. The first id
        // (21) is answered only after a delay, which the 2.5 s sleep covers.
        first.listener.onPaymentSuccess("pay_1");
        assertEquals("[22:, 22:released]", Cocos2dxLuaJavaBridge.calls.toString());
        Thread.sleep(2500);
        assertEquals("[22:, 22:released, 21:, 21:released]", Cocos2dxLuaJavaBridge.calls.toString());

        // A second payment creates a new checkout object but reuses the first one's WebView.
        RazorPayMgr.submitPayment(order, 31, 32);
        assertNotSame(first, RazorPayMgr.razorpay);
        assertSame(webView, RazorPayMgr.razorpay.webView);
        // A result for request code 5 delivered to the game activity must reach the current
        // checkout's resultRequestCode.
        game.startActivityForResult(new Intent(game, Mahjong.class), 5);
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        assertEquals(5, RazorPayMgr.razorpay.resultRequestCode);
        Thread.sleep(2500);
        // reset clears the static checkout, and after the wait ids 31 and 32 have each been
        // answered empty and released.
        RazorPayMgr.reset();
        assertNull(RazorPayMgr.razorpay);
        assertTrue(Cocos2dxLuaJavaBridge.calls.toString().endsWith("21:released, 31:, 31:released, 32:, 32:released]"));
    }

    @Test
    public void malformedPaymentReleasesBothIds() {
        // Unparseable JSON and JSON without the other order fields both answer the second id first
        // and then the first id, each empty and released.
        RazorPayMgr.submitPayment("{not json", 41, 42);
        RazorPayMgr.submitPayment("{\"key\":\"k\",\"amount\":1}", 43, 44);
        assertEquals("[42:, 42:released, 41:, 41:released, 44:, 44:released, 43:, 43:released]",
                Cocos2dxLuaJavaBridge.calls.toString());
    }
}
