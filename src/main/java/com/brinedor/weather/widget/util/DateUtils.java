/*
 * Date helpers built on SimpleDateFormat with the device locale; a new formatter is made on every
 * call.
 */
package com.brinedor.weather.widget.util;

import android.text.format.DateFormat;

import com.brinedor.weather.ipc.data.api.TimeZoneModel;
import com.brinedor.weather.widget.App;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    /** The short day name, such as "Mon", of epoch milliseconds dt. */
    public static String formatWeekday(long dt) {
        // Uses the device's default time zone, unlike formatTime.
        return new SimpleDateFormat("EEE", Locale.getDefault()).format(new Date(dt));
    }

    /** Follows the device's 12/24-hour setting. */
    public static boolean is12HourFormat() {
        // Depends on App.getInstance being set.
        return !DateFormat.is24HourFormat(App.getInstance());
    }

    /** Formats epoch milliseconds dt with the pattern, in the place's own time zone. */
    public static String formatTime(long dt, String pattern, TimeZoneModel timeZoneModel) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // An unknown zone id falls back to GMT, and a null timeZoneModel throws.
        format.setTimeZone(TimeZone.getTimeZone(timeZoneModel.getTimeZoneId()));
        return format.format(new Date(dt));
    }
}
