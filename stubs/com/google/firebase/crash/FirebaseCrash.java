// Stand-in for Firebase Crash Reporting, which no registry serves: it writes the report to
// android.util.Log instead of sending it.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";

    public static void report(Throwable throwable) {
        Log.e(TAG, "report", throwable);
    }
}
