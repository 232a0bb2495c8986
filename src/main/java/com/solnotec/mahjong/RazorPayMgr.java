/*
 * Runs one UPI intent payment through the Razorpay SDK and reports back to script handlers by id.
 * submitPayment stores the success and error handler ids in statics and builds the SDK options
 * from the caller's JSON. Then, on the UI thread, it replaces any earlier Razorpay instance,
 * reuses one WebView and submits. onActivityResult passes activity results to the current
 * instance, and reset tears the instance down and answers any handler still pending. Each handler
 * id is set back to -1 after it is invoked.
 */
package com.solnotec.mahjong;

import android.content.Intent;
import android.webkit.WebView;

import com.razorpay.PaymentResultListener;
import com.razorpay.Razorpay;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RazorPayMgr {

    public static Razorpay razorpay = null;
    private static WebView webView = null;
    /**
     * -1 means no handler is pending; only ids above 0 are ever invoked.
     */
    private static int successCallbackId = -1;
    /**
     * Volatile because the Timer thread reads and clears it while the UI thread may be writing it.
     */
    private static volatile int errorCallbackId = -1;

    public static void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (razorpay != null) {
            razorpay.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Sends the SDK a back press and reset first, then calls both pending handlers with an empty
     * string, so a script waiting on either id still hears back.
     */
    public static void reset() {
        if (razorpay != null) {
            razorpay.onBackPressed();
            razorpay.reset();
            razorpay = null;
        }
        if (successCallbackId > 0) {
            Helper.executeScriptHandler(successCallbackId, "", false);
            successCallbackId = -1;
        }
        if (errorCallbackId > 0) {
            Helper.executeScriptHandler(errorCallbackId, "", false);
            errorCallbackId = -1;
        }
    }

    /**
     * The json must hold key, an int amount, order_id, email and contact. Any missing or mistyped
     * field throws JSONException, which reset turns into empty-string calls to the two handlers
     * just stored. For example, amount 100 becomes options with currency INR, amount 100 and
     * method upi using the intent flow.
     */
    public static void submitPayment(String json, int errCallbackId, int succCallbackId) {
        // Stored before parsing so that a parse failure reports to this call's ids and not to an
        // earlier call's.
        successCallbackId = succCallbackId;
        errorCallbackId = errCallbackId;

        String key = "";
        JSONObject options = null;
        try {
            JSONObject data = new JSONObject(json);
            key = data.getString("key");
            options = new JSONObject();
            options.put("currency", "INR");
            options.put("amount", data.getInt("amount"));
            options.put("order_id", data.getString("order_id"));
            options.put("email", data.getString("email"));
            options.put("contact", data.getString("contact"));
            options.put("method", "upi");
            options.put("_[flow]", "intent");
        } catch (JSONException e) {
            reset();
            return;
        }
        // Effectively final copies, so the Runnable can capture them.
        String keyId = key;
        JSONObject rpOptions = options;
        Mahjong.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Drops any earlier instance before making one with this call's key.
                if (razorpay != null) {
                    razorpay.reset();
                    razorpay = null;
                }
                razorpay = new Razorpay(Mahjong.instance, keyId);
                // The WebView is created once and reused by every later submit.
                if (RazorPayMgr.webView == null) {
                    webView = new WebView(Mahjong.instance);
                }
                razorpay.setWebView(webView);
                razorpay.submit(rpOptions, new PaymentResultListener() {
                    @Override
                    public void onPaymentSuccess(String s) {
                        if (successCallbackId > 0) {
                            Helper.executeScriptHandler(successCallbackId, "", false);
                            successCallbackId = -1;
                        }
                    }

                    @Override
                    public void onPaymentError(int i, String s) {

                    }
                });
                // The error callback is notified 2000 ms after submit, on a Timer thread rather
                // than the UI thread, unless a later submit or reset has taken its place by then.
                if (errorCallbackId > 0) {
                    // Captured so that, when it fires, the timer can check whether errorCallbackId
                    // still belongs to this submit.
                    final int timerCallbackId = errorCallbackId;
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Cancelling the Timer lets its background thread end after this
                            // single run.
                            timer.cancel();
                            if (errorCallbackId == timerCallbackId) {
                                Helper.executeScriptHandler(timerCallbackId, "", false);
                                errorCallbackId = -1;
                            }
                        }
                    }, 2000);
                }
            }
        });
    }

}
