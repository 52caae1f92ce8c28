// Stand-in for Flurry analytics' FlurryAgent: sessions, events and settings are written to the Android log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static class Builder {
        /**
         * This Builder has no options such as withLogEnabled, and nothing is sent to Flurry.
         */
        public void build(Context context, String apiKey) {
            Log.i(TAG, "session started for " + context.getPackageName() + " with key " + apiKey);
        }
    }

    public static void logEvent(String eventId) {
        Log.i(TAG, "event " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "event " + eventId + " " + parameters);
    }

    public static void setLocation(float latitude, float longitude) {
        Log.i(TAG, "location " + latitude + "," + longitude);
    }

    public static void setReportLocation(boolean reportLocation) {
        Log.i(TAG, "report location " + reportLocation);
    }

    public static void setUserId(String userId) {
        Log.i(TAG, "user id " + userId);
    }
}
