// Replacement for ActiveAndroid (never released outside snapshots): its logger.
package com.activeandroid.util;

public final class Log {
    public static int v(String tag, String message) {
        return android.util.Log.v(tag, message);
    }
}
