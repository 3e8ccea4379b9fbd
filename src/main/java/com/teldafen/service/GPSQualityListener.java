/*
 * Watches GPS satellite quality over fixed time windows and calls back when it is too low. After
 * activate, each satellite status event adds the number of satellites used in the fix to a running
 * total. Once mTimeSpan seconds have passed, the per-event average is compared with mExpectation,
 * onBadGPSSignal fires if the average is lower, and the window restarts. Pausing stops the
 * counting.
 */
package com.teldafen.service;

import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

class GPSQualityListener implements GpsStatus.Listener, LocationListener {

	private LocationManager mLocationManager;
	
	/**
	 * Start of the current averaging window in milliseconds; it stays -1 until the first status
	 * event that arrives while unpaused.
	 */
	private long     mTime           = -1;
	private int      mCount          = 0;
	/**
	 * Window length in seconds; it is multiplied by 1000 before being compared with elapsed
	 * milliseconds.
	 */
	private int 	
		mTimeSpan;
	/**
	 * Minimum acceptable average number of satellites used in the fix per status event.
	 */
	float	
		mExpectation;
	
	private Callback mCallback;
	
	private float averageSatelliteCount;
	private int cumulatedSatelliteCount = 0;

	private boolean mActivated;

	private boolean mPaused;
	
	public interface Callback {
		public void onBadGPSSignal();
	}
	
	/**
	 * Defaults are 6-second windows and an expected average of at least 2 satellites.
	 */
	public GPSQualityListener(LocationManager locationManager) {
		init(locationManager, 6, 2);
	}
	
	public GPSQualityListener(LocationManager locationManager, int timeSpan, float expectation) {
		init(locationManager, timeSpan, expectation);
	}
	
	private void init(LocationManager locationManager, int timeSpan, float expectation) {
		mPaused = false;
		mActivated = false;
		mLocationManager = locationManager;
		mTimeSpan = timeSpan;
		mExpectation = expectation;
		mCount       = 0;
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}
	
	@Override
	public void onGpsStatusChanged(int event) {
		
		if(mPaused) {
			
			// Adding now minus mTime sets mTime to now, so time spent paused never counts toward
			// the window; counts already accumulated are kept.
			if(mTime > 0) {
				mTime += System.currentTimeMillis() - mTime;
			}
			
		} else {
			
			if(mTime < 0) {
				mTime = System.currentTimeMillis();
			}
			
			if(event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
				
				mCount++;
				
				cumulatedSatelliteCount += LocationService.getUsedSatellitesCount(mLocationManager.getGpsStatus(null));
				
				// Example with the defaults: 12 events totalling 18 satellites after 6 s give an
				// average of 1.5, which is below 2, so the callback fires.
				if(System.currentTimeMillis() - mTime >= mTimeSpan * 1000) {
					averageSatelliteCount = (float) cumulatedSatelliteCount / mCount;
					
					Log.d(LocationService.LOG, "Got a leveled average satellite count of " + averageSatelliteCount + ", expecting at least " + mExpectation);
					
			        if (averageSatelliteCount < mExpectation && mCallback != null) {
			        	mCallback.onBadGPSSignal();
			        }
					
					cumulatedSatelliteCount = 0;
					mCount = 0;
					mTime = System.currentTimeMillis();
				}
	
			}
			
		}

	}

	public void activate() {
		
		// Guards against registering twice; disactivate clears the flag.
		if(!mActivated) {
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			// Status events are subscribed only when GPS is on; otherwise onProviderEnabled
			// subscribes later.
			if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				mLocationManager.addGpsStatusListener(this);
				checkUpdates();
			}
			
			mActivated = true;
		}

	}
	
	public void disactivate() {
		
		mLocationManager.removeGpsStatusListener(this);
		mLocationManager.removeUpdates(this);
		stopCheckUpdates();

		mActivated = false;
		
	}

	private void checkUpdates() {
    }
	
	private void stopCheckUpdates() {
    }

	public void pause() {
		mPaused = true;
	}

	public void unpause() {
		mPaused = false;
	}
	
	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onProviderDisabled(String provider) {
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
			mLocationManager.removeGpsStatusListener(this);
			stopCheckUpdates();
		}

	}

	@Override
	public void onProviderEnabled(String provider) {
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
			mLocationManager.addGpsStatusListener(this);
			checkUpdates();
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

}
