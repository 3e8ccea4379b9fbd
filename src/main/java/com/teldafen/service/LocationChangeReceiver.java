package com.teldafen.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

/**
 * Target of the PendingIntent with which LocationService requests updates: each fix goes to
 * LocationService. Intents without a fix (provider or status changes) give null, which it ignores.
 */
public class LocationChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
		LocationService.get().onLocationChanged(location);
	}
}
