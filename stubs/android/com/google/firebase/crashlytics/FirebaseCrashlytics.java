/*
 * Stand-in for Firebase Crashlytics, a crash-reporting service that is not served here. It reports nothing:
 * it writes what the app hands it to the local log. Only the members that the app calls.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String LOG_TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void sendUnsentReports() {
    }

    public void recordException(Throwable throwable) {
        Log.w(LOG_TAG, "Exception recorded", throwable);
    }

    public void setUserId(String identifier) {
        Log.i(LOG_TAG, "User: " + identifier);
    }

    public void log(String message) {
        Log.i(LOG_TAG, message);
    }
}
