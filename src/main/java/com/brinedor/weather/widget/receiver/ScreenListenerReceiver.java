/*
 * On screen-on, starts a widget refresh at most once per ten-minute window, tracked by a
 * wall-clock timestamp in preferences. If the main app is installed, the periodic alarm is
 * re-armed, which also requests data at once. Otherwise the widget gets a refresh-click broadcast.
 * Screen-off is matched but does nothing.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.util.AppStateUtils;
import com.brinedor.weather.widget.util.PrefsUtils;

public class ScreenListenerReceiver extends BroadcastReceiver {

    private static final String TAG = "ScreenListenerReceiver";

    /**
     * 10 × 60,000 = 600,000 ms.
     */
    private static final long SCREEN_ON_DEBOUNCE_MS = 10L * PeriodicRefreshReceiver.ONE_MINUTE_MS;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case Intent.ACTION_SCREEN_ON:
                handleScreenOn(context);
                break;
            case Intent.ACTION_SCREEN_OFF:
                break;
        }
    }

    private void handleScreenOn(Context context) {
        long now = System.currentTimeMillis();
        long lastRefreshTime = PrefsUtils.getLong(context,
                "screen_on", 0L);
        // With no stored time the default 0 makes the gap huge, so the first screen-on always
        // refreshes. For example, last 1,000,000 and now 1,500,000 gives 500,000 < 600,000, so it
        // is skipped. A clock set backwards gives a negative gap, which also skips.
        if (now - lastRefreshTime >= SCREEN_ON_DEBOUNCE_MS) {
            // The timestamp is saved before the refresh, so another screen-on within the window is
            // suppressed even if the refresh does little.
            PrefsUtils.putLong(context, "screen_on", now);
            if(AppStateUtils.isMainAppInstalled(context)){
                PeriodicRefreshReceiver.activatePeriodicAlarm(context);
            }else{
                WidgetProvider.broadcastAction(context, "com.weather.widget.WeatherClockWidgetSamsung.CLICK_REFRESH");
            }
        }
    }
}
