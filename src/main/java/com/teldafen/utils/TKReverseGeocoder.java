/*
 * Queues reverse-geocoding requests and handles them one at a time, each on its own ThreadPool
 * task that schedules the next when it finishes. The isProcessing flag keeps at most one such
 * chain running. When the internet is unreachable the chain stops and leaves the queue intact;
 * connectivityChanged starts it again. A single lazily created instance registers itself as a
 * StatusHelper listener. Listener callbacks run on a pool thread.
 */
package com.teldafen.utils;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import com.teldafen.TKApp;
import com.teldafen.models.StatusHelper;
import com.zaldedor.library.utils.ThreadPool;

import java.util.ArrayList;
import java.util.List;

public class TKReverseGeocoder implements StatusHelper.Listener {
	
	private static final String TAG = TKReverseGeocoder.class.getSimpleName();
	
	public interface Listener {
		public void onSuccess(Address[] addresses);
		public void onError(Throwable exception);
	}
	
	/**
	 * A maxResults of zero or less becomes 1.
	 */
	public static void reverseLocation(Location location, Listener listener, int maxResults) {
		TKReverseGeocoder.get()._reverseLocation(location, listener, maxResults);
	}
	
	private List<ReverseGeocodingRequest> requests;
	private boolean isProcessing;
	private Geocoder geocoder;
	
	private TKReverseGeocoder() {
		this.requests = new ArrayList<ReverseGeocodingRequest>();
		this.isProcessing = false;
		this.geocoder = null;
		StatusHelper.addListener(this);
	}
	
	private Geocoder _getGeocoder() {
		if(geocoder == null) {
			geocoder = new Geocoder(TKApp.getCtx());
		}
		return geocoder;
	}
	
	private void _reverseLocation(Location location, Listener listener, int maxResults) {
		synchronized(requests) {
			requests.add(new ReverseGeocodingRequest(location, listener, maxResults));
		}
		// Adding first and then starting the chain means a running chain will also pick up this
		// request.
		_processRequests();
	}
	
	private void _processRequests() {
		synchronized(requests) {
			// The flag is tested and set under the requests lock, so concurrent callers start only
			// one chain.
			if(!isProcessing) {
				isProcessing = true;
				ThreadPool.execute(new Runnable() { @Override public void run() {
					_processNextRequest();
				}});
			}
		}
	}
	
	@Override
	public void connectivityChanged() {	
		// Restarts only when requests are waiting; if a chain is already running, _processRequests
		// does nothing.
		if(StatusHelper.isInternetReachable() && !requests.isEmpty()) {
			Log.d(TAG, "Internet reachable again, resume processing requests");
			_processRequests();
		}
	}
	
	private void _processNextRequest() {
		
		Log.d(TAG, "Process next request");
		
		// Checked before anything is dequeued, so the pending request stays queued for when
		// processing resumes.
		if(!StatusHelper.isInternetReachable()) {
			Log.d(TAG, "Internet not reachable, pause processing requests");
			_stopProcessing();
			return;
		}
		
		ReverseGeocodingRequest request = null;
		
		synchronized(requests) {
			if(requests.isEmpty()) {
				// The flag is cleared while the lock is still held, so a request added next will
				// see false and start a new chain instead of being stranded.
				_noMoreRequests();
				return;
			} else {
				// Requests are served first in, first out.
				request = requests.remove(0);
			}
		}
		
		// A request with a null location is skipped without any callback.
		if(request != null && !LocationUtils.isNullLocation(request.location)) {
			Log.d(TAG, "Processing location "+request.location.getLatitude()+","+request.location.getLongitude());
			try {
				final List<Address> addresses = _getGeocoder().getFromLocation(request.location.getLatitude(), request.location.getLongitude(), request.maxResults);
				Log.d(TAG, "Found "+(addresses != null ? addresses.size() : 0)+" for location "+request.location.getLatitude()+","+request.location.getLongitude());
				if(request.listener != null) {
					// A null or empty result is reported through onError with a "No results found"
					// exception.
					if(addresses == null || addresses.isEmpty()) {
						request.listener.onError(new Exception("No results found"));
					} else {
						request.listener.onSuccess(addresses.toArray(new Address[addresses.size()]));
					}
				}
				
			} catch(Throwable t) {
				Log.e(TAG, "Could not process location "+request.location.getLatitude()+","+request.location.getLongitude(), t);
				if(request.listener != null) {
					request.listener.onError(t);
				}
			}
			finally {
				// Moves on to the next request whether this one succeeded or failed. The next
				// request is handled in a new task, so the stack does not grow.
				_scheduleNextRequest();
			}
		} else {
			Log.d(TAG, "Request has no location");
			_scheduleNextRequest();
		}
	}
	
	private void _scheduleNextRequest() {
		ThreadPool.execute(new Runnable() { @Override public void run() {
			_processNextRequest();
		}});
	}
	
	private void _stopProcessing() {
		Log.d(TAG, "Stop processing requests");
		synchronized(requests) {
			// Cleared under the lock so that connectivityChanged or a new request can start a
			// fresh chain.
			isProcessing = false;
		}
	}
	
	private void _noMoreRequests() {
		Log.d(TAG, "No more requests");
		isProcessing = false;
	}
	
	private class ReverseGeocodingRequest {
		
		private Location location;
		private Listener listener;
		private int maxResults;
		
		public ReverseGeocodingRequest(Location location, Listener listener, int maxResults) {
			this.location = location;
			this.listener = listener;
			// For example, a maxResults of 0 or -3 becomes 1.
			this.maxResults = maxResults > 0 ? maxResults : 1; 
		}
	}

	private static TKReverseGeocoder instance;
	
	/**
	 * Created on first use, which is also when it registers with StatusHelper.
	 */
	private static TKReverseGeocoder get() {
		if(instance == null) {
			instance = new TKReverseGeocoder();
		}
		return instance;
	}
}
