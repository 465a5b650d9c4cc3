/*
 * Application subclass that publishes itself as a static instance in onCreate and keeps the main
 * app's last config in memory. RuntimeUtils and DateUtils use that instance as their context, so
 * they must not run before onCreate.
 */
package com.brinedor.weather.widget;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;

public class App extends Application {
    private static App instance;

    /** The main app's last config; kept for the process, like the cached weather. */
    private WeatherConfig weatherConfig;

    public static App getInstance() {
        // Null until onCreate has run.
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Screen on/off reach only receivers registered at run time, never a manifest entry.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // The receiver stays registered for the life of the process.
        registerReceiver(new ScreenListenerReceiver(), filter);
    }

    public WeatherConfig getWeatherConfig() {
        return weatherConfig;
    }

    public void setWeatherConfig(WeatherConfig weatherConfig) {
        this.weatherConfig = weatherConfig;
    }
}
