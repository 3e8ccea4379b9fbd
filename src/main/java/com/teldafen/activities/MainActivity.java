/*
 * Runs start-up work for the main screen in onCreate. It sets up preferences, clears stored short
 * share URLs once, and opens a shared trip named by the launch intent's URI. It then initialises
 * the UI and app-wide settings. A shared trip comes from PublishedTripsManager when present, or is
 * otherwise loaded through SharedTripLoader and opened from its success callback.
 */
package com.teldafen.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.teldafen.TKApp;
import com.teldafen.init.UIInitializer;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.roulette.PublishedTrip;
import com.teldafen.models.roulette.PublishedTripsManager;
import com.teldafen.models.roulette.SharedTripLoader;
import com.teldafen.models.trip.TripManager;
import com.teldafen.ui.activities.TKActivity;
import com.teldafen.ui.activities.TKMainActivity;
import com.teldafen.ui.activities.trip.PublishedTripViewerActivity;
import com.teldafen.utils.PreferencesUtility;
import com.zaldedor.library.ZaldeDor;

import org.apache.http.client.methods.HttpPost;

public abstract class MainActivity extends TKActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("Init", getClass().getName() + ".onCreate");
		super.onCreate(savedInstanceState);

		PreferencesUtility.initPreferences(this);

		cleanTrips();
		checkSharedTripOpening();

		UIInitializer.initUI(this);
		TKApp.initFromSettings(this);
		TKApp.setWifiNeverSleepPolicy();
	}
	
	// Trips clean up
	private void cleanTrips() {
		// The flag is set right after the removal, so later launches skip this branch.
		if(!SettingsUtils.shareTripUrlUpdateDone()) {
			// Remove old short-urls
			TripManager.removeAllShortUrls();
			// Don't do this anymore
			SettingsUtils.setShareTripUrlUpdateDone(true);
		}
	}
	
	protected void checkSharedTripOpening() {
		Intent intent = getIntent();
		Uri myURI = intent.getData();
		
		if (myURI != null) {
			Log.i("MAIN", "Opening with : " + myURI.toString());

			final String tripId = myURI.getQueryParameter("id");
			String dnsAlias = myURI.getQueryParameter("alias");
			Log.i("MAIN", "Requested parameters : tripId=" + tripId + " alias=" + dnsAlias);
			// Both the id and alias query parameters must be present. A query such as
			// id=42&alias=abc gives tripId 42 and alias abc, while a missing one skips opening
			// entirely.
			if (tripId != null && dnsAlias != null) {
				// The first argument 1 is passed unchanged to both lookups. When no local trip
				// exists, it is loaded and looked up again in onSuccess, and load errors are
				// ignored.
				PublishedTrip trip = PublishedTripsManager.getTrip(1, tripId);
				if (trip == null) {
					SharedTripLoader.loadShared(tripId, dnsAlias, new ZaldeDor.Callback() {
						@Override
						public void onSuccess(Object serverAnswer) {
							openPublishedTrip(PublishedTripsManager.getTrip(1, tripId));
						}
						@Override
						public void onError(String error) {}
						@Override
						public void postingRequest(HttpPost request) {}
					});
				}
				else {
					openPublishedTrip(trip);
				}
			}
		}
		
	}
	
	 public void openPublishedTrip(final PublishedTrip trip){
		 UIHelper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
			// Trips at status READY or above open in PublishedTripViewerActivity with the trip id
			// as the trip extra. Any other trip switches the main screen to its Public tab.
			if (trip.getDownloadStatus() >= PublishedTrip.READY) {
				Log.i("PUBLISHTRIP", "Opening trip " + trip.getId() + " : " + trip.getTitle());
	    			 Intent newTripActivity = new Intent(MainActivity.this, PublishedTripViewerActivity.class);
	    			 newTripActivity.putExtra("trip", trip.getId());
	     			 startActivity(newTripActivity);
			
			} else {
				Log.i("MAIN", "Opening PublishedTrip List with new SharedTrip " + trip.getId());
				TKMainActivity.switchToTab("Public");
			}
			}
		}); 
	} 

}
