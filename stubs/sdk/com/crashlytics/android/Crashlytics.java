package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics SDK, which no registry here serves: the two calls the library makes
 * write to the Android log instead of a crash-report service.
 */
public class Crashlytics {
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "Logged exception", throwable);
    }
}
