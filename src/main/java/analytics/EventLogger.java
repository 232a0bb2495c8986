/*
 * Logs one info line of event, action, code and detail joined by '|', e.g. "scan|start|0|ok", with
 * extras only when non-null, and the throwable.
 */
package analytics;

import android.util.Log;

import java.util.Map;

/**
 * Writes the app's events to the log.
 */
public class EventLogger {
    private static final String TAG = "EventLogger";

    public static void log(String event, String action, int code, String detail, Map<String, String> extras, Throwable error) {
        Log.i(TAG, event + "|" + action + "|" + code + "|" + detail + (extras != null ? "|" + extras : ""), error);
    }
}
