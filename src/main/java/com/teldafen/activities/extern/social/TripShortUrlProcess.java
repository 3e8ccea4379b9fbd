/*
 * Background task that makes sure a trip has a short sharing URL and reports the outcome. run gets
 * the trip's sharing URL and asks GoogleUrlShortenerAPI to shorten it. It saves the trip when a
 * short URL appears and reports an error otherwise. Each outcome is posted through the given
 * Handler, so listener callbacks run on that handler's thread. setTrip must be called before run.
 */
package com.teldafen.activities.extern.social;

import android.content.Context;
import android.os.Handler;

import com.teldafen.models.TKLogger;
import com.teldafen.models.trip.Trip;
import com.teldafen.models.trip.TripManager;
import com.teldafen.utils.TripUtils;
import com.teldafen.utils.api.GoogleUrlShortenerAPI;
import com.trekea.androidapp.R;

public class TripShortUrlProcess implements Runnable {
	
	private Trip mTrip;
	private Listener mListener;
	private Context mContext;
	private Handler mHandler;
	
	public interface Listener {
		void onProcessFinished();
		void onProcessError(String error);
	}
	
	public TripShortUrlProcess(Context ctx, Handler h, Listener l) {
		mListener = l;
		mContext = ctx;
		mHandler = h; 
	}
	
	public void setTrip(Trip trip) {
		mTrip = trip;
	}


	@Override
	public void run() {
		String tripLink = TripUtils.getTripSharingUrl(mTrip);
		String errorMessage = null;
		
		// A trip that was never synced is rejected before any shortening, with no log entry.
		if (mTrip.hasNeverBeenSynced()) {
			onProcessError(mContext.getString(R.string.CantBeSharedWhileNotSynced));
		}
		else if (tripLink == null) {
			onProcessError(mContext.getString(R.string.something_wrong));
			errorMessage = "Error: could not get trip URL";
			TKLogger.logMsg(errorMessage, TKLogger.kTRACEERRORS);					
		} else {
			// The returned string is used only in the error log. Success is judged by whether the
			// trip's short URL is set afterwards.
			errorMessage = GoogleUrlShortenerAPI.shortenURL(tripLink, mTrip);
			if (mTrip.getShortUrl() == null) {
				onProcessError(mContext.getString(R.string.something_wrong));
				errorMessage = "Error: could not get trip short URL : " + errorMessage;
				TKLogger.logMsg(errorMessage, TKLogger.kTRACEERRORS);					
			}
			else {
				// The trip is saved before the listener hears of success, so the short URL is
				// persisted when sharing continues.
				TripManager.saveTrip(mTrip);
				onProcessFinished();
			}
		}
	}
	
	
	private void onProcessFinished() {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				mListener.onProcessFinished();
			}
		});
	}
	
	
	private void onProcessError(String error) {
		final String fError = error;
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				mListener.onProcessError(fError);
			}
		});
	}
	

}
