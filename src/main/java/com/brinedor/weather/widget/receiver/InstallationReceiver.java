/*
 * Reacts to package install and removal broadcasts, and acts only when the affected package is the
 * main weather app. On the first install, a preference flag is set, an event is logged and widgets
 * are told by broadcast that the main app is present. Then, if the installed check agrees, the app
 * is launched and the periodic refresh alarm is armed. On removal, an event is logged and widgets
 * are told to go back to their standalone state.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.util.EventTracker;
import com.brinedor.weather.widget.util.AppStateUtils;
import com.brinedor.weather.widget.util.PrefsUtils;

public class InstallationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Package broadcasts carry the package name in their data URI; without one there is
		// nothing to match.
		if(intent==null||intent.getData()==null) return;
		String action = intent.getAction();
		String pckName = intent.getData().getSchemeSpecificPart();
		switch (action) {
		case Intent.ACTION_PACKAGE_ADDED:
			if("com.example.temperature.weather".equals(pckName)){
				// This receiver never clears the flag, so the first-install work runs once per
				// preference store, not once per install.
				if(!PrefsUtils.getBoolean(context, "first_installed", false)){
					PrefsUtils.putBoolean(context, "first_installed", true);
						EventTracker.logEvent("激活天气主app");
						WidgetProvider.broadcastAction(context, "com.weather.widget.WeatherClockWidgetSamsung.INSTALLED_MAINAPP");
						if (AppStateUtils.isMainAppInstalled(context)) {
							PackageManager pm = context.getPackageManager();
							try {
								Intent launch = pm.getLaunchIntentForPackage("com.example.temperature.weather");
								launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_SINGLE_TOP
										| Intent.FLAG_ACTIVITY_CLEAR_TOP);
								// A launch failure is swallowed, which includes the package having
								// no launch intent, so the alarm below is still armed.
								context.startActivity(launch);
							} catch (Exception e) {
							}
							PeriodicRefreshReceiver.activatePeriodicAlarm(context);
						}
					}
			}
			break;
		case Intent.ACTION_PACKAGE_REMOVED:
			if("com.example.temperature.weather".equals(pckName)){
				EventTracker.logEvent("移除主天气app");
				WidgetProvider.broadcastAction(context, "com.weather.widget.WeatherClockWidgetSamsung.REMOVE_MAINAPP");
			}
			break;
		}
	}
}
