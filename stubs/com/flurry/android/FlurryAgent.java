// Stand-in for Flurry analytics: each session start and end and each event, with its parameters,
// is written to android.util.Log under the tag "FlurryAgent" instead of being sent.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "startSession " + context.getPackageName() + " " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "endSession " + context.getPackageName());
    }

    public static void logEvent(String eventName) {
        Log.i(TAG, "event " + eventName);
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        Log.i(TAG, "event " + eventName + " " + parameters);
    }
}
