/*
 * Concrete trip viewer that resolves the trip like its base class. On success it also validates
 * the trip's reading and starts the chat for that reading with the user's DNS alias. Its trip and
 * pins factories build modules from its own trip field, which its initTrip fills. The manager,
 * cover-tile, info-panel and module-UI hooks do nothing.
 */
package com.teldafen.ui.activities.trip;

import android.util.Log;

import com.teldafen.models.SettingsUtils;
import com.teldafen.models.UserManager;
import com.teldafen.models.trip.CurrentTripManager;
import com.teldafen.models.trip.Trip;
import com.teldafen.models.trip.TripManager;
import com.teldafen.syncer.TripSyncer;
import com.teldafen.ui.activities.map.module.StartStopPinsModule;
import com.teldafen.ui.activities.map.module.TripDataProviderModule;
import com.teldafen.ui.activities.map.module.TripModule;
import com.teldafen.ui.activities.map.module.TripViewerInfoModule;
import com.teldafen.ui.views.blog.TripCoverTile;
import com.teldafen.utils.ProcessHelper;
import com.trekea.androidapp.R;

public class NewTripViewerActivity extends BrowserTripViewerActivity {
	private final String TAG = TripViewerActivity.class.getSimpleName();
	private final int TRIP_VIEWER_TAG = 0;
	public static final int RESULT_FAILED = 2;
	/**
	 * Set by initTrip here and read by getTripId, initTripModule, initPinsModule and
	 * initTripInfoModule.
	 */
	private Trip trip;
	
	protected int getLayout() {
		return R.layout.activities_trip_tripviewer;
	};
		
	@Override
	protected boolean initTrip() {
		boolean initSuccess = true;
		String tripId = getIntent().getStringExtra("trip");
		
		Log.d(getLogTag(), "Building View for " + tripId);
		
		SettingsUtils.setViewedTrip(tripId);
		
		trip = TripManager.getTrip(tripId);
		if (trip == null && tripId != null &&  tripId.equals(CurrentTripManager.getCurrentTripId()))
			trip = CurrentTripManager.get().getCurrentTrip();
		
		// We couldn't load the trip, just return
		if (trip == null) {
			setResult(RESULT_FAILED);
			initSuccess = false;
			doClose();
		}
		
		else {
			// Runs on the base class's loading thread, only for a found trip. mRTChat already
			// exists because onCreate creates it before starting that thread.
			TripSyncer.validateReading(trip.getReading());
			mRTChat.initiateChat(true, trip.getReading(), UserManager.getDNSAlias());
		}
		return initSuccess;
	}
	
	@Override
	protected String getTripId() {
		return trip == null ? null : trip.getTripId();
	}
	
	@Override
	protected String getLogTag() {
		return TAG;
	}
	
	@Override
	protected int getMapTag() { return TRIP_VIEWER_TAG; };
		
	@Override
	protected TripDataProviderModule initTripModule() {
		return new TripModule(trip);
	}
	
	@Override
	protected StartStopPinsModule initPinsModule() {
		return new StartStopPinsModule(trip);
	}
	
	@Override
	protected void initModulesUI() {
		
	}
	
	/**
	 * Builds the info module for this class's trip through TripViewerInfoModule.get.
	 */
	protected TripViewerInfoModule initTripInfoModule() {
		return TripViewerInfoModule.get(trip);
	}
	
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	    
		if (SettingsUtils.getViewedTrip() == null){
			ProcessHelper.killTripViewerProcess();
		}
	}

	/**
	 * The base class calls these hooks during loading, and this viewer needs no extra work in
	 * them.
	 */
	@Override
	protected void initManagers() {
		
	}

	@Override
	protected void initTripCoverTile(TripCoverTile tile) {
		
	}

	@Override
	protected void setInfoTripPanel() {
		
	}
  	
	
  	
}
