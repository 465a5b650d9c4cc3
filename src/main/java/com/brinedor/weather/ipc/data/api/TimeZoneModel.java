/*
 * Carries the zone id that DateUtils.formatTime passes to TimeZone.getTimeZone to show times in
 * the place's own zone.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;

/**
 * The time zone of a forecast's place, as a zone id such as "Europe/Berlin".
 */
public class TimeZoneModel implements Serializable {
    private String timeZoneId;

    public String getTimeZoneId() {
        return timeZoneId;
    }
}
