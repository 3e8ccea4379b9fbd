/*
 * Shows the user's position on the map while the module is active: activation turns on the map's
 * location layer and starts location acquisition, and deactivation reverses both before the
 * parent's own step.
 */
package com.teldafen.ui.activities.map.module;

import android.util.Log;

import com.google.android.maps.MyLocationOverlay;
import com.teldafen.models.acq.LocationManager;

/**
 * Module used to display user's position on map
 *
 */
public class UserPositionModule extends BaseMapModule
{
	MyLocationOverlay myLocationOverlay;
	
	/**
	 * Static constructor
	 * @return a new module instance
	 */
	public static UserPositionModule get()
	{
		return new UserPositionModule();
	}
	
	@Override
	public String getModuleName()
	{
		return "UserPositionModule";
	}
	
	@Override
	public void becomeActive()
	{
		Log.w("UserPositionModule", "become active");
		super.becomeActive();
		
		
		// Without a map only the layer toggle is skipped; acquisition still starts.
		if (map.getMap() != null)
			map.getMap().setMyLocationEnabled(true);
		
		LocationManager.startAcquiringLocations();
		
	}	
	
	@Override
	public void becomeInactive()
	{
		if (map.getMap() != null)
			map.getMap().setMyLocationEnabled(false);
		
		LocationManager.stopAcquiringLocations();
		
		super.becomeInactive();
	}
}
