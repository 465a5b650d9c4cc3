/*
 * Reads the power-save state through the App instance; a periodic fetch needs this gate and
 * AppStateUtils.isRefreshAllowed both open.
 */
package com.brinedor.weather.widget;

import android.content.Context;
import android.os.PowerManager;

public class RuntimeUtils {

    /** The global refresh gate: closed while the device is in battery-saver mode. */
    public static boolean isRefreshEnabled() {
        PowerManager pm = (PowerManager) App.getInstance().getSystemService(Context.POWER_SERVICE);
        return !pm.isPowerSaveMode();
    }
}
