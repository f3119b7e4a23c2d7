/*
 * Passes debug, error and info messages with their tag to android.util.Log, giving the app one
 * place to route its logging.
 */
package com.jalnetro.jalnetro.other;

import android.util.Log;

/**
 * The app's log lines, all through android.util.Log.
 */
public class IWLogs {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}
