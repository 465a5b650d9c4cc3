/*
 * Holds hourly entries as WeatherModel objects, the same type as the current weather, each with
 * its own dt and temperatures.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;
import java.util.List;

/**
 * The hourly forecast, earliest hour first.
 */
public class WeatherHoursModel implements Serializable {
    private List<WeatherModel> hourWeatherList;

    public List<WeatherModel> getHourWeatherList() {
        return hourWeatherList;
    }
}
