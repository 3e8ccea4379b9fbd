/*
 * Records GPS fixes into an in-memory two-value buffer while registered as a LocationManager
 * listener, then writes them to the "GPS" channel on request. The static entry points forward to
 * one lazily created instance. start clears the buffer and subscribes, stop and pause unsubscribe,
 * resume subscribes without clearing, and saveGPS appends the buffer to the channel and then
 * empties it. A fix is kept only if its time abscissa is at least minAbsDelay past the last kept
 * one. The started flag turns a repeated start, resume, stop or pause into a logged no-op.
 */
package com.teldafen.models.acq;

import android.location.Location;
import android.util.Log;

import com.teldafen.models.DataBuffer;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.TKLogger;
import com.teldafen.service.LocationService;
import com.zaldedor.library.ZaldeDor;

import java.util.Date;

public class GPSRecorder implements LocationManager.Listener {

	private static GPSRecorder instance;


	private DataBuffer buffer = DataBuffer.bufferWithPointSize(2);
	private boolean started = false;

	/**
	 * The minimum abscissa gap between kept fixes. Every call to _start sets it, even when
	 * recording is already running.
	 */
	private double minAbsDelay;

	/**
	 * The abscissa of the last kept fix. A fresh start resets it to 0, so the first fix passes
	 * whenever its abscissa is at least minAbsDelay.
	 */
	private double lastRecordedAbs;

	public static GPSRecorder get() {
		if (instance == null)
			instance = new GPSRecorder();
		return instance;
	}

	private GPSRecorder() {
	}

	public void dispose() {
		buffer = null;
	}

	// ///////////////////
	// Static entry points

	public static void start() {
		start(SettingsUtils.getAcquisitionDelay());
	}


	public static void start(double minAbsDelay) {
		get()._start(minAbsDelay);
	}

	public static void stop() {
		get()._stop();
	}

	public static void resume() {
		get()._resume();
	}

	public static void pause() {
		get()._pause();
	}

	public static void clear() {
		get()._clear();
	}

	public static void saveGPS() {
		get()._saveGPS();
	}

	// ////////////////////////
	// Implementation

	private void _start(double minAbsDelay) {
		synchronized (this) {
			Log.i("GPSRecorder", "Start recording GPS with minAbsDelay = " + String.format("%.1f", minAbsDelay));
			this.minAbsDelay = minAbsDelay;
			// When recording is already running, only the new delay takes effect; the buffered
			// points and lastRecordedAbs are kept.
			if (started) {
				Log.i("GPSRecorder", "Already started");
			} else {
				_clear();
				_doResume();
				this.lastRecordedAbs = 0;
			}
		}

	}

	private void _stop() {
		synchronized (this) {
			Log.i("GPSRecorder", "Stop recording GPS");
			_doPause();
		}

	}

	private void _resume() {
		synchronized (this) {
			Log.i("GPSRecorder", "Resume recording GPS");
			_doResume();
		}

	}

	/**
	 * Callers already hold the instance lock. The started flag stops the listener from being added
	 * twice.
	 */
	private void _doResume() {
		if (started) {
			Log.i("GPSRecorder", "Already started");
		} else {
			LocationManager.addListener(this);
			LocationManager.startAcquiringLocations();
			started = true;
		}
	}

	private void _pause() {
		synchronized (this) {
			Log.i("GPSRecorder", "Pause recording GPS");
			_doPause();
		}

	}

	private void _doPause() {
		if (!started) {
			Log.i("GPSRecorder", "Already stopped");
		} else {
			LocationManager.removeListener(this);
			LocationManager.stopAcquiringLocations();
			started = false;
		}
	}

	private void _clear() {
		synchronized (this) {
			Log.i("GPSRecorder", "" + buffer.getPointsCount()
					+ " GPS points cleared");
			buffer.getPoints().clear();
		}
	}

	public void _saveGPS() {
		synchronized (this) {

			if (buffer.getPointsCount() == 0) {
				Log.i("GPSRecorder", "No GPS points to save");
			} else {
				_saveDataBuffer(buffer);
			}
		}
	}

	/**
	 * Requires a channel registered under "GPS" in ChannelManager. Clearing afterwards keeps the
	 * same points from being saved twice.
	 */
	private void _saveDataBuffer(DataBuffer buf) {
		Channel ch = ChannelManager.getChannel("GPS");
		ch.appendPoints(buf);
		Log.i("GPSRecorder", "" + buf.getPointsCount() + " GPS points saved");
		_clear();
	}

	// ////////
	// Listener

	@Override
	public void GPSSignalStatusChanged(boolean locked) {
	}

	@Override
	public void GPSNewLocationFound(Location lastLocation) {

		if (LocationService.verbose()) {
			TKLogger.logMsg("GPS Recorder GPSNewLocationFound "
					+ (lastLocation == null ? "null" : lastLocation.getTime()),
					TKLogger.kTRACELOCATIONMANAGER);
		}
		if (lastLocation == null)
			return;
		double abs = ZaldeDor.dateToAbscissa(new Date(lastLocation.getTime()));
		if (LocationService.verbose()) {
			TKLogger.logMsg("GPS Recorder GPSNewLocationFound abs:" + abs
					+ "(lastRecordedAbs + minAbsDelay):"
					+ (lastRecordedAbs + minAbsDelay), TKLogger.kTRACELOCATIONMANAGER);
		}
		// For example, with minAbsDelay 5 and a last kept abscissa of 100, a fix at 103 is
		// dropped, while a fix at 105 is kept and becomes the new last one.
		if (abs >= lastRecordedAbs + minAbsDelay) {
			lastRecordedAbs = abs;
			synchronized (this) {
				if (LocationService.verbose()) {
					TKLogger.logMsg("GPS Recorder GPSNewLocationFound will add point",
							TKLogger.kTRACELOCATIONMANAGER);
				}
				buffer.appendPoint(LocationManager.pointForLocation(lastLocation));
			}
		}
	}

	@Override
	public void GPSNewGoodLocationFound(Location goodLocation) {
	}

}
