/*
 * Reuses the trip viewer with its own player layout and log tag; its map tag is 0, which is the
 * same value the viewer returns.
 */
package com.teldafen.ui.activities.trip;

import com.trekea.androidapp.R;

public class TripPlayerActivity extends TripViewerActivity {

    private final String TAG = TripPlayerActivity.class.getSimpleName();
    private final int TRIP_PLAYER_TAG = 0;

    @Override
    protected int getMapTag() {
        return TRIP_PLAYER_TAG;
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected int getLayout() {
        return R.layout.activities_trip_tripplayer;
    }

}
