package util;

import android.os.SystemClock;

/**
 * Double-tap guard: true when the call comes within INTERVAL of the last accepted one.
 */
public class ClickFilter {
    private static final long INTERVAL = 500;
    private static long last_time = -INTERVAL;

    public static boolean filter() {
        long now = SystemClock.elapsedRealtime();
        if (now - last_time < INTERVAL) {
            return true;
        }
        last_time = now;
        return false;
    }
}
