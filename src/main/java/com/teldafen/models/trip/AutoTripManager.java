/*
 * Runs an automatic trip that records GPS while a blog is waiting to be saved. A run starts when
 * acquisition starts while AppState reports it stopped, or when the app comes to the foreground
 * with a waiting blog and acquisition stopped. While running, foreground and background events
 * resume or pause GPSRecorder and arm or cancel a one-shot reminder. Saving the blog keeps the GPS
 * data and starts the current trip at the abscissa captured at start. Clearing the blog, or
 * acquisition ending with no waiting blog, discards the data.
 */
package com.teldafen.models.trip;

import android.util.Log;

import com.teldafen.TKApp;
import com.teldafen.activities.UIHelper;
import com.teldafen.init.AppState;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.acq.AcqManager;
import com.teldafen.models.acq.GPSRecorder;
import com.teldafen.models.blog.BlogObjectUtils;
import com.teldafen.ui.activities.LTActivityManager;
import com.zaldedor.library.ZaldeDor;
import com.trekea.androidapp.R;

import java.util.Timer;
import java.util.TimerTask;

// singleton
public class AutoTripManager implements LTActivityManager.Listener  {
	
	/**
	 * Multiplied by 1000 when scheduling, so the reminder fires 1,800,000 ms after it is armed.
	 */
	private static final int NOTIF_INTERVAL_SECONDS = 60 * 30;

	private static AutoTripManager instance = null;
	/**
	 * The first call also registers the instance as an LTActivityManager listener through the
	 * constructor.
	 */
	public static AutoTripManager get() {
		if (instance == null) 
			instance = new AutoTripManager();
		return instance;
	}
	/**
	 * Only forces creation, so the foreground and background callbacks are registered early.
	 */
	public static void init() {
		get();
	}
	
	// static methods
	public static void onAcquisitionStarted() { get()._onAcquisitionStarted(); }
	public static void onAcquisitionEnded() { get()._onAcquisitionEnded(); }
	public static void onBlogCleared() { get()._onBlogCleared(); }
	public static void onBlogSaved() { get()._onBlogSaved(); }
		
	
	// fields
	private double startDate = -1;
	/**
	 * Null whenever no reminder is pending, because _stopNotifTimer resets it after cancelling.
	 */
	private Timer notifTimer;
	/**
	 * Guards _start and _stop so that repeated calls only log.
	 */
	private boolean started = false;
	
	
	// constructor : private
	private AutoTripManager() {
		LTActivityManager.addListener(this);
	}
	
	// Listener implementation
	@Override
	public void appInForeground() {
		Log.i("AutoTripManager", "Foreground");
		// Re-arming restarts the 30-minute delay from zero each time the app returns to the
		// foreground.
		if (started) {
			GPSRecorder.resume();
			_startNotifTimer();
		} else {
			if (BlogObjectUtils.isBlogWairingToBeSaved() && AppState.isAcqStopped()) 
				_start();
		}
	}
	@Override
	public void appInBackground() {
		Log.i("AutoTripManager", "Background");
		if (started) {
			_stopNotifTimer();
			GPSRecorder.pause();
		}
	}
	
	
	private void _onAcquisitionStarted() {
		Log.i("AutoTripManager", "Acquisition started");
		if (AppState.isAcqStopped()) 
			_start();
	}
	private void _onAcquisitionEnded() {
		Log.i("AutoTripManager", "Acquisition ended");
		// With a blog still waiting, the run continues and only the reminder is re-armed.
		if (!BlogObjectUtils.isBlogWairingToBeSaved()) 
			_stop(false);
		else
			_startNotifTimer();
	}
	
	private void _onBlogCleared() {
		Log.i("AutoTripManager", "Blog cleared");
		_stop(false);
	}
	private void _onBlogSaved() {
		Log.i("AutoTripManager", "Blog saved");
		_stop(true);
	}
	
	
	private void _start() {
		if (started) {
			Log.i("AutoTripManager", "Already started");
		} else { 
			Log.i("AutoTripManager", "Start");
			
			started = true;
			// This abscissa is later handed to CurrentTripManager.start and stored as the
			// acquisition start, so the trip begins when auto-recording began, not when the blog
			// was saved.
			startDate = ZaldeDor.currentAbscissa();
			GPSRecorder.start();
			_startNotifTimer();
		}
	}
	private void _stop(boolean save) {
		if (started == false) {
			Log.i("AutoTripManager", "Already stopped");
		} else { 
			Log.i("AutoTripManager", "Stop and " + (save ? "save" : "clear"));
			
			started = false;
			GPSRecorder.stop();
			
			if (save) {
				GPSRecorder.saveGPS();
				
				CurrentTripManager.get().start(startDate);
				// GPS acquisition is started only if it is not already running, which avoids
				// starting it twice.
				if (AppState.isAcqStopped()) { 
					AppState.setGPSAcqState(AppState.STARTED);
					AcqManager.startGPSAcquisition("GPS", 1l);
					AcqManager.startRefresh(1l);
					SettingsUtils.setAcquisitionStartedAbscissa(startDate);
				}
				
				UIHelper.showAlert(
					TKApp.getCtx().getString(R.string.autotrip_title),
					TKApp.getCtx().getString(R.string.autotrip_message)
				);
			} else {
				GPSRecorder.clear();
			}
	
			// Runs on both the save and clear branches, so no reminder outlives a run.
			_stopNotifTimer();
			
			startDate = -1;
		}
	}
	
	
	private void _startNotifTimer() {
		// Cancelling first keeps at most one pending reminder.
		_stopNotifTimer();
		if (BlogObjectUtils.isBlogWairingToBeSaved()) {
			Log.i("AutoTripManager", "Start notifier");
			notifTimer =  new Timer();
			// A single-delay schedule runs once on the Timer's own thread; another reminder needs
			// another _startNotifTimer call.
			notifTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					_notifUser();
				}
			}, NOTIF_INTERVAL_SECONDS * 1000);
		}
	}
	private void _stopNotifTimer() {
		if (notifTimer !=  null) {
			Log.i("AutoTripManager", "Stop notifier");
			notifTimer.cancel();
			notifTimer = null;
		}
	}
	private void _notifUser() {
		// If the blog was saved or cleared before the delay ran out, the timer is only dropped and
		// no alert is shown.
		if (!BlogObjectUtils.isBlogWairingToBeSaved()) {
			_stopNotifTimer();
		} else {
			UIHelper.showAlert(
				TKApp.getCtx().getString(R.string.blog_waiting_title),
				TKApp.getCtx().getString(R.string.blog_waiting_message)
			);
		}
	}
	

	/**
	 * Discards any recorded GPS before unregistering from foreground and background events.
	 */
	public void dispose() {
		_stop(false);
		LTActivityManager.removeListener(this);
	}
	
}
