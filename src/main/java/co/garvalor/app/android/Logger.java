/*
 * Sends the SDK's log lines through android.util.Log. Calls without a tag use TAG, and only debug
 * and warn accept a caller's own tag.
 */
package co.garvalor.app.android;

import android.util.Log;

/**
 * The SDK's log lines, over android.util.Log.
 */
public final class Logger {
    public static final String TAG = "GarvalorSdk";

    private Logger() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void verbose(String message) {
        Log.v(TAG, message);
    }
}
