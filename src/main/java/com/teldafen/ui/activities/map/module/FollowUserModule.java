/*
 * Keeps the map centered on the user's location while following is on, through one shared instance
 * from get(). becomeActive() starts location acquisition and subscribes to LocationManager, and
 * becomeInactive() undoes both in reverse order. stop() also halts any running map animation.
 */
package com.teldafen.ui.activities.map.module;

import android.location.Location;
import android.util.Log;

import com.teldafen.models.acq.LocationManager;

/**
 * While following, the map centers on each new user location until stop()
 * is called.
 */
public class FollowUserModule extends BaseMapModule implements LocationManager.Listener {

    public static String TAG = FollowUserModule.class.getSimpleName()+" MapModule";
	private static FollowUserModule instance;

	public static FollowUserModule get() {
		if (instance == null) {
			instance = new FollowUserModule();
		}
		return instance;
	}

	/**
	 * Starts true, so centering begins on activation without any call to start().
	 */
	private boolean following = true;

	@Override
	public String getModuleName() {
		return "FollowUserModule";
	}

	@Override
	public void becomeActive() {
		super.becomeActive();
		LocationManager.startAcquiringLocations();
		LocationManager.addListener(this);
	}

	@Override
	public void becomeInactive() {
		LocationManager.removeListener(this);
		LocationManager.stopAcquiringLocations();
		super.becomeInactive();
	}

	public boolean isStarted() {
		return following;
	}

	public void start() {
		following = true;
	}

	public void stop() {
		// The null checks let stop() run before a map is attached.
		if(map != null && map.getMap() != null) {
		    map.getMap().stopAnimation();
		}
		
		following = false;
	}

	@Override
	public void GPSNewLocationFound(Location location) {
        // Any error while centering is logged and swallowed, so it does not propagate out of the
        // location callback.
        try {
            if (following) {
                map.centerMapOnLocation(location, true);
            }
        } catch(Throwable t) {
            Log.e("FollowUser MapModule", "Error processing new Location", t);
        }
    }
	
	@Override
	public void GPSNewGoodLocationFound(Location location) {
		// do nothing
	}

	@Override
	public void GPSSignalStatusChanged(boolean signalOk) {
		// do nothing
	}

}
