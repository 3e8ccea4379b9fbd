/*
 * Accepts a GPS fix only when its reported accuracy is at least 0 and strictly below
 * MIN_HORIZONTAL_ACCURACY (20); get and create each return a new instance with no state.
 */
package com.teldafen.models.acq;

import android.location.Location;

public class AccuracyFilter extends GPSFilter {
    public static final int MIN_HORIZONTAL_ACCURACY = 20;

    public AccuracyFilter() {
    }

    public static GPSFilter get() {
        return create();
    }

    public static AccuracyFilter create() {
        return new AccuracyFilter();
    }

    @Override
    public String getName() {
        return "AccuracyFilter";
    }

    @Override
    public boolean isPointValid(Location point) {
        return (point.getAccuracy() < MIN_HORIZONTAL_ACCURACY && point.getAccuracy() >= 0);
    }
}
