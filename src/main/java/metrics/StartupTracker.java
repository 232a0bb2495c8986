/*
 * Stores the elapsedRealtime of each mark by step number in one shared instance. Marking a step
 * again overwrites its time, and mark is synchronized across threads.
 */
package metrics;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the time of each start-up mark.
 */
public class StartupTracker {
    private static final StartupTracker INSTANCE = new StartupTracker();
    private final Map<Integer, Long> marks = new HashMap<>();

    public static StartupTracker instance() {
        return INSTANCE;
    }

    public synchronized void mark(int step) {
        marks.put(step, SystemClock.elapsedRealtime());
    }
}
