package com.splunk.mint;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Splunk MINT crash and event reporting SDK, which no registry serves: it sends
 * nothing and only writes each call to the log, so AnalyticsBase runs as it would with it.
 */
public class Mint {

    private static final String TAG = "Mint";

    public static void initAndStartSession(Context context, String apiKey) {
        Log.d(TAG, "session started");
    }

    public static void logEvent(String event) {
        Log.d(TAG, "event " + event);
    }

    public static void logException(Exception e) {
        Log.w(TAG, "exception", e);
    }
}
