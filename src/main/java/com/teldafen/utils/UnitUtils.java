package com.teldafen.utils;

import android.location.Location;

import com.teldafen.models.SettingsUtils;
import com.teldafen.models.TKConstants;

import java.text.NumberFormat;

/**
 * Utility class for formatting data
 */
public class UnitUtils {
    /**
     * Shared, lazily built formatters. The no-digit one serves both speed and short distance. Each
     * takes the default locale at first use and keeps it, so a later locale change does not reach
     * it.
     */
    private static NumberFormat noDigitFomatter;
    private static NumberFormat oneDigitFomatter;
    static final String KM = "km";
    static final String METER = "m";
    static final String MILE = "ml";
    static final String FEET = "ft";
    static final String KMH = "km/h";
    static final String MPH = "mph";
    static final String MS = "m/s";
    static final String G_UNIT = "G";
    static final String MS2 = "m/s\u00B2";
    public static final String HOUR = "h";
    public static final String MIN = "min";
    public static final String SEC = "sec";
    public static final String DIGITAL_TIME_UNIT = ":";

    /**
     * Allows to know if metrics system should be used or not (vs. imperial system)
     */
    public static boolean usesMetricsSystem() {
        // A setting of 1 forces metric and 2 forces imperial. Any other value follows the device
        // locale.
        boolean metric;
        switch (SettingsUtils.getUnitsType()) {
            case TKConstants.kUNITS_METRIC:
                metric = true;
                break;
            case TKConstants.kUNITS_US:
                metric = false;
                break;
            default:
                // Default system
                metric = LocaleUtils.usesMetricSystem();
                break;
        }
        return metric;
    }
    
    /**
     * Converts a speed value from m/s to km/h
     * Ex: m/s to km/h
     */
    public static double msToKmh(double metersPerSecond) {
        // 1 m/s is 3600 m per hour, or 3.6 km/h. For example, 10 m/s gives 36 km/h.
        return metersPerSecond * 3.6;
    }

    /**
     * Converts a speed value from m/s to mi/h
     * Ex: m/s to mph
     */
    public static double msToMph(double metersPerSecond) {
        // Goes through km/h: 10 m/s becomes 36 km/h, then about 22.37 mph.
        return kmToMile(msToKmh(metersPerSecond));
    }

    /**
     * Converts a distance value from kilometer to mile.
     * Ex: km to mi
     */
    public static double kmToMile(double kilometers) {
        return kilometers * 0.621371192;
    }

    /**
     * Converts a distance value from meter to foot.
     * Ex: m to ft
     */
    public static double mToFeet(double meter) {
        return meter * 3.2808399;
    }

    public static double ms2ToGunit(double ms2) {
        return ms2 * 0.1019716213;
    }

    /**
     * Formats a GPS location speed using the user preferences
     */
    public static String formatSpeedFromLocation(Location l) {
        String speed;
        // A missing location or a location without speed shows the placeholder. Negative speeds
        // also become the placeholder, because allowNegative is false.
        if (l != null && l.hasSpeed()) {
            speed = formatSpeedAllowNegative(l.getSpeed(), false);
        } else {
            speed = formatNullSpeed();
        }
        return speed;
    }

    /**
     * Formats a GPS location altitude using the user preferences in meter or feet
     */
    public static String formatAltitudeFromLocation(Location l) {
        String altitude;
        if (l != null && l.hasAltitude()) {
            // Altitude passes allowNegative as true, so values below zero are printed rather than
            // replaced.
            altitude = formatShortDistance(l.getAltitude(), true);
        } else {
             altitude = formatNullShortDistance();
        }
        return altitude;
    }

    /**
     * Formats a speed in meter per second using the user preferences in km/h or mi/h
     */
    public static String formatSpeedAllowNegative(double speedInSecond, boolean allowNegative) {
        if (speedInSecond >= 0 || allowNegative) {
            if (noDigitFomatter == null) {
                noDigitFomatter = NumberFormat.getNumberInstance();
                noDigitFomatter.setMaximumFractionDigits(0);
            }
            // Rounds to a whole number: 10 m/s prints "36 km/h" in metric or "22 mph" in imperial.
            return noDigitFomatter.format(usesMetricsSystem() ? msToKmh(speedInSecond)
                    : msToMph(speedInSecond)) + " " + (usesMetricsSystem() ? KMH : MPH);
        } else {
            return formatNullSpeed();
        }
    }
    
    public static String formatNullSpeed() {
        return "-- " + (usesMetricsSystem() ? KMH : MPH);
    }

    /**
     * Formats a meter distance using the user preferences in meter or feet.
     */
    public static String formatShortDistance(double meters, boolean allowNegative) {
        if (meters >= 0 || allowNegative) {
            if (noDigitFomatter == null) {
                noDigitFomatter = NumberFormat.getNumberInstance();
                noDigitFomatter.setMaximumFractionDigits(0);
            }
            // Meters print as they are in metric. In imperial, 100 m prints as about "328 ft".
            return noDigitFomatter.format(usesMetricsSystem() ? meters : mToFeet(meters)) + " "
                    + (usesMetricsSystem() ? METER : FEET);
        } else {
            return formatNullShortDistance();
        }
    }

    public static String formatNullShortDistance() {
        return "-- " + (usesMetricsSystem() ? METER : FEET);
    }

    /**
     * Formats a meter in kilometers or miles distance using the user preferences.
     * This method does not format value to the nearest integer for kilometers or miles
     */
    public static String formatLongDistance(double meters, boolean allowNegative) {
        if (meters >= 0 || allowNegative) {
            if (oneDigitFomatter == null) {
                oneDigitFomatter = NumberFormat.getNumberInstance();
                oneDigitFomatter.setMaximumFractionDigits(1);
            }
            // Keeps at most one fraction digit: 1500 m gives "1.5 km" in metric, or 0.93 miles
            // shown as "0.9 ml" in imperial.
            return oneDigitFomatter.format(usesMetricsSystem() ? (meters / 1000)
                    : kmToMile(meters / 1000)) + " " + (usesMetricsSystem() ? KM : MILE);
        } else {
            return formatNullLongDistance();
        }
    }

    public static String formatNullLongDistance() {
        return "-- " + (usesMetricsSystem() ? KM : MILE);
    }

    public static String formatDuration(double displayedTripDuration) {
        return formatDuration(displayedTripDuration, false, true);
    }

    public static String formatDuration(double displayedTripDuration, boolean readable, boolean withSeconds) {
        String unitH = readable ? HOUR : DIGITAL_TIME_UNIT;
        String unitMin = readable ? MIN : DIGITAL_TIME_UNIT;
        String unitSec = readable ? SEC : DIGITAL_TIME_UNIT;
        // The cast binds before the division, so fractional seconds are dropped and integer
        // division is used. For example, 3725.4 splits into 1 h, 2 min and 5 s, giving "01:02:05",
        // or "01h02min05sec" when readable.
        int hours = (int) displayedTripDuration / 3600;
        double remaining = displayedTripDuration - (hours * 3600);
        int minutes = (int) remaining / 60;
        remaining -= minutes * 60;
        int seconds = (int) remaining;
        
        String display;
        if (hours > 0) {
            // Hours appear only when nonzero. Values under 10 are padded to two digits, and larger
            // counts keep all their digits, so 125 hours starts with "125".
            display = (hours > 9 ? hours + "" : "0" + hours) + unitH + (minutes > 9 ? minutes + "" : "0" + minutes);
        } else {
            display = minutes > 9 ? minutes + "" : "0" + minutes;
        }
        if (withSeconds) {
            display += unitMin + (seconds > 9 ? seconds + "" : "0" + seconds);
            if (readable) {
                display += unitSec;
            }
        } else {
            // Without seconds, the digital form ends at the minutes, as in "01:02", while the
            // readable form appends "min".
            if (readable) {
                display += unitMin;
            }
        }
        return display;
    }
}
