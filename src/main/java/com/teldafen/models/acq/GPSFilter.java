/*
 * Treats a location as valid unless LocationUtils reports it as a null location. get returns a new
 * filter on every call.
 */
package com.teldafen.models.acq;

import android.location.Location;

import com.teldafen.utils.LocationUtils;

public class GPSFilter {
		
	public static final int MAX_HISTORY = 10;

	public static GPSFilter get() {
		return new GPSFilter();
	}
	
	public String getName() {
		return "GPSFIlter";
	}

	public boolean isPointValid(Location loc) {
		boolean res = true;
		if (LocationUtils.isNullLocation(loc))
			res = false;
		return res;
	}

}
