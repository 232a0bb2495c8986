/*
 * Other classes reach the running activity through the static instance, as Helper does for the
 * version code.
 */
package com.solnotec.mahjong;

import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game activity: hands itself to the SDK bridges and forwards activity results to them.
 */
public class Mahjong extends Cocos2dxActivity {

    public static Mahjong instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, so Mahjong.instance stays null until the first activity has
        // been created.
        instance = this;
        FacebookAPI.setContext(this);
        FirebaseAPI.setContext(this);
        AppsFlyerAPI.setContext(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The base class handles the result first; each bridge then receives the same codes and
        // intent.
        FacebookAPI.activityResult(requestCode, resultCode, data);
        RazorPayMgr.onActivityResult(requestCode, resultCode, data);
    }
}
