package io.dcloud;

import android.util.Log;

/**
 * App-wide settings and logging for the native part.
 */
public class AppUtils2 {
    /**
     * Root URL of the app's server, read when a service is created; a run points it at its server.
     */
    public static String baseUrl = System.getProperty("app.baseUrl", "http://localhost:8080");

    public static void printLog_d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
