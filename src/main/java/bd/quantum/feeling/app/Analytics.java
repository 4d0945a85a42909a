/*
 * Fixes the app name and key passed to AnalyticsBase and forwards events to it unchanged; the
 * EVENT_ constants are event codes for callers to pass as the event argument.
 */
package bd.quantum.feeling.app;

import android.content.Context;

import bd.quantum.feeling.lib.AnalyticsBase;

public class Analytics {

    private static String APP_NAME = "android_feelings";
    private static String MINT_ID = "YOUR_MINT_API_KEY";

    public static String EVENT_APP_START = "AS_E0"; //app start
    public static String EVENT_CLICK = "AC_E0"; //click event

    public static void init(Context context) {
        AnalyticsBase.init(context, APP_NAME, MINT_ID);
    }

    public static void logEvent(final String event, final String payload) {
        AnalyticsBase.logEvent(event, payload);
    }
}
