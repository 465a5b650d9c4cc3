/*
 * One serialized snapshot used both for the current reading and for hourly entries; the time zone
 * comes along so times can be shown in the place's zone.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;

/**
 * The weather at one time: the current weather, or one hourly forecast entry. dt is epoch
 * milliseconds.
 */
public class WeatherModel implements Serializable {
    private String city;
    private String weatherDesc;
    private int weatherIconID;
    /**
     * Both units arrive from the sender; the config's unit decides which one is read.
     */
    private float currentTemp;
    private float currentTempFah;
    private long dt;
    private TimeZoneModel timeZoneModel;

    public String getCity() {
        return city;
    }

    public String getWeatherDesc() {
        return weatherDesc;
    }

    public int getWeatherIconID() {
        return weatherIconID;
    }

    public float getCurrentTemp() {
        return currentTemp;
    }

    public float getCurrentTempFah() {
        return currentTempFah;
    }

    public long getDt() {
        return dt;
    }

    public TimeZoneModel getTimeZoneModel() {
        return timeZoneModel;
    }
}
