package com.crashlytics.android;

import android.util.Log;

/** Stand-in for the Crashlytics crash reporter: logs what would be reported. */
public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
