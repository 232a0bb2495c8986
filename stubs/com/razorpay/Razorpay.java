// Stand-in for the payment service's custom checkout (billing is not rebuilt here). It keeps what
// it was given and answers unpaid: submit never reports success. Only a test's own call on the
// kept listener makes a payment succeed.
package com.razorpay;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.json.JSONObject;

public class Razorpay {
    public final Activity activity;
    public final String key;
    public WebView webView;
    public JSONObject options;
    public PaymentResultListener listener;
    public int resultRequestCode = -1;

    public Razorpay(Activity activity, String key) {
        this.activity = activity;
        this.key = key;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public void submit(JSONObject options, PaymentResultListener listener) {
        this.options = options;
        this.listener = listener;
    }

    public void onBackPressed() {
    }

    public void reset() {
        listener = null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        resultRequestCode = requestCode;
    }
}
