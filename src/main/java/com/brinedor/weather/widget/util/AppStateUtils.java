/*
 * Answers two yes/no questions from system services: whether the main app's package is installed,
 * and whether a network is connected.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AppStateUtils {

    public static boolean isMainAppInstalled(Context context) {
        try {
            // Flag 0 asks for no extra details; only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo("com.example.temperature.weather", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The per-context refresh gate: open while the device has a network connection. */
    public static boolean isRefreshAllowed(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network yields null, which counts as not allowed.
        return info != null && info.isConnected();
    }
}
