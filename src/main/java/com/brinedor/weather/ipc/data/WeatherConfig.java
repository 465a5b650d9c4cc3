/*
 * Arrives from the main app as one serialized object; with no setters, only deserialization fills
 * the unit.
 */
package com.brinedor.weather.ipc.data;

import java.io.Serializable;

/**
 * The main app's display settings; temperatureUnit 0 is Celsius, anything else Fahrenheit.
 */
public class WeatherConfig implements Serializable {
    private int temperatureUnit;

    public int getTemperatureUnit() {
        return temperatureUnit;
    }
}
