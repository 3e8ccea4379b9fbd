package com.teldafen.models.acq;

import android.location.Location;
import android.util.Log;

import com.teldafen.models.DataPoint;
import com.teldafen.ui.activities.map.MapHelper;
import com.teldafen.utils.LocationUtils;

import java.util.ArrayList;

/**
 * Filters the GPS points according to the acceleration
 *
 * A point is rejected when (1) its acceleration exceeds ABSOLUTE_MAX_ACCELERATION, or
 * (2) its acceleration is incompatible with the average acceleration from previous points
 */
public class AccelerationFilter extends HistoryFilter {
    public static final int ABSOLUTE_MAX_ACCELERATION =70;
    public static final int MAX_ACCELERATION_RATIO = 2; // make sure the acceleration is not suddenly 2 times more than the average acceleration
    public static final int MAX_ACCELERATION_DELTA = 3;

    public AccelerationFilter() {
    }

    public static AccelerationFilter get() {
        return new AccelerationFilter();
    }

    @Override
    public String getName() {
        return "AccelerationFilter";
    }

    @Override
    public void filterLocationsWithHistory(ArrayList<Location> locations, ArrayList<DataPoint> history) {
        // With fewer than 10 history points, or nothing to check, every location is kept.
        if (history == null || history.size() < 10 || locations == null || locations.isEmpty()) {
         return;
        }

        // -1 means "not set yet" for both the speed and the average acceleration.
        double currentAccel = -1;
        double currentSpeed = -1;
        double maxAccel = ABSOLUTE_MAX_ACCELERATION;

        DataPoint point1 = history.get(0);
        DataPoint point2 = null;

        Location start = MapHelper.locationFromDataPoint(point1);
        Location end = null;


        // The first pair only sets the speed, so accelerations start at the third history point.
        // Halving the sum weights recent values more: accelerations 2, 4, 6 give 3, then 4.5.
        for (int i = 1; i < history.size(); i++) {
            point2 = history.get(i);
            end = MapHelper.locationFromDataPoint(point2);

            // speed between two consecutive history points
            double speed = LocationUtils.speedBetweenLocAndLoc(start, end);

            if (currentSpeed == -1) {
                currentSpeed = speed;
            } else {
                // Location times are in milliseconds, so acceleration is speed change per
                // millisecond.
                double accel = (speed - currentSpeed) / ((end.getTime() - start.getTime()));

                if (currentAccel == -1) {
                    currentAccel = accel;
                } else {
                    currentAccel = (currentAccel + accel) / 2;
                }

                currentSpeed = speed;
            }

            start = end;
        }


        // compare the point to insert to the history
        for (int i = 0; i < locations.size(); i++) {
            // Each candidate is compared with the last history point and its speed; neither is
            // advanced, so all candidates share one reference.
            end = locations.get(i);
            double speed = LocationUtils.speedBetweenLocAndLoc(start, end);
            double accel = (speed - currentSpeed) / (((end.getTime() - start.getTime()) ));

            if (Math.abs(accel) > maxAccel) {
                Log.e("AccelerationFilter", "point ivalidates beacause acceleration " + accel + " > max " + maxAccel);
                // Stepping i back keeps the element shifted into slot i from being skipped.
                locations.remove(i);
                i--;
                continue;
            }

            /*
             small average acceleration: reject an acceleration that is both large
             and far from the average
             */
            if (Math.abs(currentAccel) <= MAX_ACCELERATION_DELTA) {
                // With average 1, an acceleration of 5 is rejected (4 from the average). An
                // acceleration of 3.5 is kept (2.5 from the average).
                if (Math.abs(accel) > MAX_ACCELERATION_DELTA && Math.abs(accel - currentAccel) > MAX_ACCELERATION_DELTA) {
                    Log.e("AccelerationFilter", "Point invalidated because acceleration " + accel + " incompatible with small average acceleration " + currentAccel + ", maxDelta = " + MAX_ACCELERATION_DELTA);
                    locations.remove(i);
                    i--;
                    continue;
                }
            }
            /*
             larger average acceleration: reject an acceleration more than
             MAX_ACCELERATION_RATIO times the average
             */
            else {
                // With average 4, an acceleration of -9 is rejected (9 > 8) and -7 is kept.
                if (Math.abs(accel) > Math.abs(currentAccel) * MAX_ACCELERATION_RATIO) {
                    Log.e("ACCELERATIONFILTER", "Point invalidate because acceleration " + accel + " suddenly jumped from average acceleration " + currentAccel + " , maxRatio = " + MAX_ACCELERATION_RATIO);
                    locations.remove(i);
                    i--;
                    continue;
                }
            }
        }
        }

}
