/*
 * Drives the widget's timed weather refresh. activatePeriodicAlarm asks the client service for
 * data at once. It then cancels any earlier alarm built from the same service intent and sets an
 * inexact repeating elapsed-time wakeup every 30 minutes. That wakeup delivers
 * PERIODIC_ALARM_ACTION straight to the service, and cancelPeriodicAlarm removes it. onReceive
 * handles the same action when it arrives as a broadcast. It forwards a weather data request to
 * the service only when both refresh gates allow it.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.util.AppStateUtils;
import com.brinedor.weather.widget.RuntimeUtils;
import com.brinedor.weather.widget.service.WeatherClientService;

public class PeriodicRefreshReceiver extends BroadcastReceiver {
    /**
     * 1000 * 1000 = 1,000,000 ms, about 16.7 minutes; the L suffix makes the product a long.
     */
    public static final long DEFAULT_TIMEOUT_MS = 1000 * 1000L;

    public static final int ONE_SECOND_MS = 1000;

    public static final int ONE_MINUTE_MS = 60 * 1000;

    public static final int ONE_HOUR_MS = 60 * 60 * 1000;

    public static final String PERIODIC_ALARM_ACTION =
            "com.weather.widget.WeatherClockWidgetSamsung.receiver.action.widget.PERIODIC_ALARM";

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // All three conditions must hold; if refresh is disabled or not allowed, the broadcast is
        // dropped silently.
        if(RuntimeUtils.isRefreshEnabled() && AppStateUtils.isRefreshAllowed(context) && intent != null){
            final String action = intent.getAction();
            if(action != null){
                switch (action) {
                    case PERIODIC_ALARM_ACTION:
                        WeatherClientService.startAction(context,
                                "com.weather.widget.WeatherClockWidgetSamsungservice.REQUEST_WEATHER_DAT");
                        break;
                }
            }
        }
    }

    public static void activatePeriodicAlarm(Context pContext) {

        if (RuntimeUtils.isRefreshEnabled()) {
            AlarmManager am = (AlarmManager) pContext.getSystemService(Context.ALARM_SERVICE);

            // Because the request is sent before the alarm is set, every call fetches data now,
            // even when an equal alarm already exists.
            WeatherClientService.startAction(pContext,
                    "com.weather.widget.WeatherClockWidgetSamsungservice.REQUEST_WEATHER_DAT");
            // Request code 0, the service component and this action identify the PendingIntent.
            // cancelPeriodicAlarm builds an equal one, which is how it finds this alarm.
            PendingIntent pi = PendingIntent.getService(pContext, 0, new Intent(
                            pContext, WeatherClientService.class)
                            .setAction(PERIODIC_ALARM_ACTION),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            //强制去除之前的AlarmManager
            am.cancel(pi);
            // 30 × 60,000 = 1,800,000 ms. The first trigger is 30 minutes from now and then
            // repeats every 30 minutes, though the system may shift inexact alarms.
            long timeout = 30L * ONE_MINUTE_MS;
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + timeout, timeout, pi);
        }
    }

    /**
     * Unlike activation, this cancels without checking RuntimeUtils.isRefreshEnabled().
     */
    public static void cancelPeriodicAlarm(Context pContext) {

        AlarmManager am = (AlarmManager) pContext.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getService(pContext, 0, new Intent(
                        pContext, WeatherClientService.class)
                        .setAction(PERIODIC_ALARM_ACTION),
                PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pi);
    }
}
