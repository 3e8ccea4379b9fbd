package com.teldafen.utils;

import android.location.Location;

import com.teldafen.models.DataPoint;
import com.teldafen.ui.activities.map.MapHelper;

/**
 * This class provides some common logic used by various components.
 */
public class Utils {

    /**
     * Converts a datapoint into a GPS location object.
     *
     * @param dataPoint the data point
     * @return the equivalent GPS location object, encoded as a {@code Location}
     */
    public static Location locationFromDataPoint(DataPoint dataPoint) {
        // Delegates entirely to MapHelper, so the conversion rules live there.
        return MapHelper.locationFromDataPoint(dataPoint);
    }

    /**
     * Exits the application.
     */
    public static void exit() {
    	// Delegates straight to ProcessHelper.killApp, and nothing here runs first.
    	ProcessHelper.killApp();
    }
}
