/*
 * Refreshes the trip catalog from the server at most about once per day, polling on an hourly
 * Timer. The single instance holds the timer, an init flag and the listener list. init starts the
 * timer and dispose cancels it. A due check records the time, then requests the roulette trips.
 * The answer is merged into PublishedTrip objects, each cover download is queued, and the set goes
 * to PublishedTripsManager. Listeners are told when a load starts and whether it finished well.
 */
package com.teldafen.models.roulette;

import android.util.Log;

import com.teldafen.models.SettingsUtils;
import com.zaldedor.library.ZaldeDor;
import com.zaldedor.library.data.roulette.LTRouletteCriteria;
import com.zaldedor.library.data.roulette.LTRouletteTrip;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.methods.HttpPost;

public class PublishedTripsLoader {

	public static final String TAG = PublishedTripsLoader.class.getSimpleName();
	
	/**
	 * One hour in milliseconds: 3600 × 1000 = 3,600,000.
	 */
	public static final long 	PERIOD_FOR_CATALOG_REFRESH_CHECK_MS = 3600l * 1000;
	/**
	 * 3600.0 * 24 = 86400, in the units returned by ZaldeDor.currentAbscissa.
	 */
	public static final double 	DELAY_BEFORE_CATALOG_REFRESH = 3600.0 * 24;


	private static PublishedTripsLoader instance = new PublishedTripsLoader();
	
	
	public static PublishedTripsLoader get() {
		return instance;
	}
	
	public static void init() {
		// Guarded so that repeated init calls do not start more timers.
		if (!instance.mInitialized) {
			if(instance.mRefreshTimer!=null) {
				instance.mRefreshTimer.cancel();
				instance.mRefreshTimer = null;
			}
			instance.mRefreshTimer = new Timer();
			// A delay of 0 runs the first check at once, then one every hour on the Timer's own
			// thread.
			instance.mRefreshTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					instance.lookIfRefreshNeeded();
				}
			}, 0, PERIOD_FOR_CATALOG_REFRESH_CHECK_MS);
			instance.mInitialized = true;
		}
	}
	
	public static void dispose() {
		if (instance.mInitialized) {
			instance.mRefreshTimer.cancel();
			instance.mRefreshTimer = null;
			instance.mInitialized = false;
		}
	}
	
	private PublishedTripsLoader() {
		listeners = new ArrayList<Listener>();
	}
	
	private void lookIfRefreshNeeded() {
		Log.d(TAG, "Look if refresh needed...");
		double lastRefresh = SettingsUtils.getLastDiscoverCatalogRefresh();
		double now = ZaldeDor.currentAbscissa();

		// Refreshes when none was recorded (value ≤ 0) or more than 86400 units have passed. For
		// example, last 1000 and now 90000 differ by 89000, so a refresh runs. The time is saved
		// before the call, so a failed request is not repeated until the delay passes again.
		if (lastRefresh <= 0 || now - lastRefresh > DELAY_BEFORE_CATALOG_REFRESH) {
			Log.d(TAG, "Refresh Discover Trips");
			SettingsUtils.setLastDiscoverCatalogueRefresh(now);
			refreshServerCall();
		}
	}
	
	
	public void refreshServerCall() {
		// Listeners hear of the start on the caller's thread, before the request is sent.
		fireEvent(EVENT__LOAD_STARTED);
		LTRouletteCriteria criteria = null;
		ZaldeDor.Callback cb = new ZaldeDor.Callback() {
			@Override
			public void postingRequest(HttpPost postRequest) {
			}
			@Override
			public void onSuccess(Object serverAnswer) {
				loadRouletteTrips((ArrayList<LTRouletteTrip>) serverAnswer);
			}
			@Override
			public void onError(String error) {
				fireEvent(EVENT__LOAD_FINISHED_KO);
			}
		};
		ZaldeDor.refreshRoulette(criteria, cb);
	}
	
	
	private boolean mInitialized 							= false;
	private Timer 	mRefreshTimer;
	private  ArrayList<Listener> listeners;
	
	private void loadRouletteTrips(ArrayList<LTRouletteTrip> trips) {
		Log.d(TAG,"loadRouletteTrips) trips:"+(trips==null?"null":trips.size()));
		if(trips != null) {
			ArrayList<PublishedTrip> res = new ArrayList<PublishedTrip>();
			for(LTRouletteTrip trip : trips) {
				// type 0 : published trip
				PublishedTrip pt = PublishedTripsManager.getTrip(0, trip.getId());
				if(pt == null) {
					pt = new PublishedTrip(trip);
				} 
				else {
					pt.fillOutWith(trip);
				}
				res.add(pt);
				DownloadManager.downloadTripCover(pt);
			}
			PublishedTripsManager.addTrips(res);
			fireEvent(EVENT__LOAD_FINISHED_OK);
		}
		else {
			// A null answer is still reported to listeners as a successful load.
			fireEvent(EVENT__LOAD_FINISHED_OK);
		}
	}
	
	
	/*
	 * =============================================================================================
	 * 
	 * Events
	 * 
	 * =============================================================================================
	 */
	
	public static final int EVENT__LOAD_STARTED 	= 0;
	public static final int EVENT__LOAD_FINISHED_OK = 1;
	public static final int EVENT__LOAD_FINISHED_KO = 2;
	
	public interface Listener {
		public void loadStarted();
		public void loadFinished(boolean success);
	}
	
	public static void addListener(Listener l) {
		synchronized (instance.listeners) {
			instance.listeners.add(l);
		}
	}
	
	public static void removeListener(Listener l) {
		synchronized (instance.listeners) {
			instance.listeners.remove(l);
		}
	}
	
	private void fireEvent(int event) {
		// Listeners are called while the list is locked, so adding or removing one from another
		// thread waits until all have been notified.
		synchronized (listeners) {
			switch (event) {
			case EVENT__LOAD_STARTED:
				for(Listener l : listeners) {
					l.loadStarted();
				}
				break;
			case EVENT__LOAD_FINISHED_OK:
				for(Listener l : listeners) {
					l.loadFinished(true);
				}
				break;
			case EVENT__LOAD_FINISHED_KO:
				for(Listener l : listeners) {
					l.loadFinished(false);
				}
				break;
			}
		}
	}
}
