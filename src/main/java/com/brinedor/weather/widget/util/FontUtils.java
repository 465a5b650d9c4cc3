/*
 * Creates the light sans-serif typeface on first use and returns the same object afterwards;
 * synchronized so that concurrent first calls create only one.
 */
package com.brinedor.weather.widget.util;

import android.graphics.Typeface;

public class FontUtils {
    private static Typeface temperatureTypeface;

    public static synchronized Typeface getTemperatureTypeface() {
        if (temperatureTypeface == null) {
            temperatureTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
        }
        return temperatureTypeface;
    }
}
