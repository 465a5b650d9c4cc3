/*
 * Serializable holder of the daily list; each day carries both Celsius and Fahrenheit ranges, and
 * the config's unit picks which pair is shown.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;
import java.util.List;

/**
 * The daily forecast, today first.
 */
public class WeatherDailyModel implements Serializable {
    private List<WeatherDailyInfo> weathers;

    public List<WeatherDailyInfo> getWeathers() {
        return weathers;
    }

    /**
     * One day: its range in Celsius and Fahrenheit and its icon; dt is epoch milliseconds.
     */
    public static class WeatherDailyInfo implements Serializable {
        private float tempMax;
        private float tempMin;
        /**
         * Fahrenheit values arrive ready-made next to the Celsius ones, so nothing here converts
         * between units.
         */
        private float tempMaxFah;
        private float tempMinFah;
        /**
         * Epoch milliseconds, the form DateUtils.formatWeekday takes to produce a short day name.
         */
        private long dt;
        private int weatherIconID;

        public float getTempMax() {
            return tempMax;
        }

        public float getTempMin() {
            return tempMin;
        }

        public float getTempMaxFah() {
            return tempMaxFah;
        }

        public float getTempMinFah() {
            return tempMinFah;
        }

        public long getDt() {
            return dt;
        }

        public int getWeatherIconID() {
            return weatherIconID;
        }
    }
}
