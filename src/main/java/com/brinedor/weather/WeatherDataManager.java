/*
 * Holds one WeatherSetModel in a lazily created singleton; the client service stores each answer
 * here, and readers get the latest one for as long as the process lives.
 */
package com.brinedor.weather;

import android.content.Context;

import com.brinedor.weather.ipc.data.WeatherSetModel;

/**
 * Keeps the last weather that the main app answered, for as long as the process lives.
 */
public class WeatherDataManager {
    private static WeatherDataManager instance;

    private WeatherSetModel cachedWeather;

    public static synchronized WeatherDataManager getInstance(Context context) {
        if (instance == null) {
            instance = new WeatherDataManager();
        }
        return instance;
    }

    public WeatherSetModel getCachedWeather() {
        // Null until the first answer arrives, and again after an answer that carried no weather.
        return cachedWeather;
    }

    public void setCachedWeather(WeatherSetModel weatherSetModel) {
        cachedWeather = weatherSetModel;
    }
}
