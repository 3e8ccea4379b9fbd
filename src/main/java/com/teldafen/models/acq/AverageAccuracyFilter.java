/*
 * Rejects GPS fixes whose reported accuracy is much worse than a running average of earlier fixes,
 * keeping that average across isPointValid calls, so one instance must see the points in order.
 */
package com.teldafen.models.acq;

import android.location.Location;
import android.util.Log;

public class AverageAccuracyFilter extends GPSFilter{
        public static final int REALLY_BAD_HORIZONTAL_ACCURACY=500;
        public static final double ACCURACY_TOLERANCE=1.2;
        private float currentAverage;
        private int nbValues;

        public AverageAccuracyFilter() {
            currentAverage=-1;
            nbValues=0;
        }

        public static GPSFilter get() {
            return create();
        }

        public static AverageAccuracyFilter create() {
            return new AverageAccuracyFilter();
        }

        @Override
        public String getName() {
            return "AverageAccuracyFilter";
        }

        @Override
        public boolean isPointValid(Location point) {
            // Accuracies of 0 or less, or above 500, are refused before touching the average.
            if (point.getAccuracy() > REALLY_BAD_HORIZONTAL_ACCURACY || point.getAccuracy() <= 0) {
                Log.e("AverageAccuracy", "Point invalidated because its accuracy is too bad");
                return false;
            }

            // the first point only initialises the average
            if (nbValues == 0) {
                currentAverage=point.getAccuracy();
                nbValues++;
                return false;
            }

            // nbValues stops growing at 5, so from then on each point is folded in as (5 × average
            // + accuracy) / 6, and points rejected below still move the average.
            currentAverage=(currentAverage*nbValues+point.getAccuracy())/(nbValues+1);

            Log.e("AverageAccuracy", "new currentAverage = " + currentAverage);

            // The second to fifth valid points pass unconditionally; from the sixth on, the
            // point's own accuracy is already in the average, e.g. average 10 and accuracy 13
            // gives (50 + 13) / 6 = 10.5, limit 12.6, so the point is rejected.
            if (nbValues >= 5) {
                boolean res = (point.getAccuracy() <= currentAverage*ACCURACY_TOLERANCE);

                if (!res) {
                    Log.e("AverageAccuracyFilter","Point invalidated because its accuracy " + point.getAccuracy() + " incompatible with current average "+currentAverage);
                }

                return res;
            }

            nbValues++;

            return true;
        }
}
