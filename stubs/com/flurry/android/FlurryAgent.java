/*
 * Stand-in for the Flurry analytics SDK's FlurryAgent (an analytics service that no registry serves):
 * only the members that the project calls, and they send nothing.
 */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {
    public static void setLogEnabled(boolean enabled) {}

    public static void setLogEvents(boolean enabled) {}

    public static void setUserId(String userId) {}

    public static void setReportLocation(boolean enabled) {}

    public static void onStartSession(Context context, String apiKey) {}

    public static void onEndSession(Context context) {}

    public static void logEvent(String event, boolean timed) {}

    public static void logEvent(String event, Map<String, String> params, boolean timed) {}

    public static void endTimedEvent(String event) {}

    public static void endTimedEvent(String event, Map<String, String> params) {}

    public static void onError(String errorId, String message, Throwable error) {}
}
