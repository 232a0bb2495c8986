package com.solnotec.mahjong;

import android.content.pm.PackageManager;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class Helper {

    /**
     * Hands value to the script function registered under id, and releases that function unless
     * keep is set.
     */
    public static void executeScriptHandler(int id, String value, boolean keep) {
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(id, value);
        if (!keep) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(id);
        }
    }

    public static int getVersionCode() {
        try {
            return Mahjong.instance.getPackageManager().getPackageInfo(Mahjong.instance.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
