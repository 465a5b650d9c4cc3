/*
 * Sends each event string to logcat at info level under the tag EventTracker.
 */
package com.brinedor.weather.widget.util;

import android.util.Log;

/** Writes the widget's usage events to the log; no analytics service is linked in. */
public class EventTracker {

    public static void logEvent(String event) {
        Log.i("EventTracker", event);
    }
}
