/*
 * Stand-in for Crashlytics (a crash-reporting service, not served): logs the exception.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "Logged exception", throwable);
    }
}
