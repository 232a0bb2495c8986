// Stand-in for the Cocos2d-x engine's Lua bridge (the engine and its Lua runtime are the host and
// are not rebuilt here). Each call is logged and kept, so a run can read what reached the script.
package org.cocos2dx.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxLuaJavaBridge {
    private static final String TAG = "Cocos2dxLuaJavaBridge";
    public static final List<String> calls = new ArrayList<>();

    public static synchronized int callLuaFunctionWithString(int luaFunctionId, String value) {
        Log.i(TAG, "call " + luaFunctionId + " " + value);
        calls.add(luaFunctionId + ":" + value);
        return 0;
    }

    public static synchronized int releaseLuaFunction(int luaFunctionId) {
        Log.i(TAG, "release " + luaFunctionId);
        calls.add(luaFunctionId + ":released");
        return 0;
    }
}
