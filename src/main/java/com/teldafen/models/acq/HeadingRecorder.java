/*
 * Collects compass headings, each with the abscissa at which it arrived, in an in-memory buffer
 * while subscribed to LocationManager. Callers can look up the heading in effect at an abscissa,
 * flip every heading by 180 degrees, or save headings to the "Headings" channel. The static
 * methods forward to one lazily created instance, whose private methods synchronize on it. Any
 * save appends to the channel and then clears the whole buffer.
 */
package com.teldafen.models.acq;

import android.util.Log;

import com.teldafen.models.DataBuffer;
import com.teldafen.models.DataPoint;
import com.zaldedor.library.ZaldeDor;

public class HeadingRecorder implements LocationManager.HeadingListener {

	double minAbsDelay;

	double lastRecordedAbs;

	DataBuffer buffer = DataBuffer.bufferWithPointSize(2);

	boolean started = false;

	public static void start() {
		start(MIN_ABS_DELAY_DEFAULT);
	}

	public static void start(double interval) {
		get()._start(interval);
	}

	public static void stop() {
		get()._stop();
	}

	public static int getHeadingsCount() {
		return get()._getHeadingsCount();
	}

	public static double getHeadingAt(double abs) {
		return get()._getHeadingAt(abs);
	}

	public static double saveHeadingAt(double abs) {
		return get()._saveHeadingAt(abs);
	}

	public static void saveHeadings() {
		get()._saveHeadings();
	}

	public static void reverseHeadings() {
		get()._reverseHeadings();
	}

	public static void clear() {
		get()._clear();
	}

	// ////////

	static HeadingRecorder instance = null;

	/**
	 * The interval used when start is called without one.
	 */
	static double MIN_ABS_DELAY_DEFAULT = 0.1;

	public static HeadingRecorder get() {
		if (instance == null)
			instance = new HeadingRecorder();
		return instance;
	}

	private HeadingRecorder() {
	}

	public void dispose() {
		buffer = null;
	}

	// // Delegate for Thread Safety

	private void _start(double interval) {
		synchronized (this) {
			this.minAbsDelay = interval;
			if (DEBUG)
				Log.e(TAG, "Start recording headings with minAbsDelay = "
						+ minAbsDelay);
			// Each start clears the buffer. The compass is asked for once until stop, which
			// CaptureActivity calls for every result, so an unmatched stop must do nothing.
			_clear();
			if (!started) {
				started = true;
				LocationManager.addHeadingListener(this);
				LocationManager.startHeadingManagement();
			}
			this.lastRecordedAbs = 0;
		}
	}

	private void _stop() {
		synchronized (this) {
			if (DEBUG)
				Log.e(TAG, "stop recording heading");
			if (started) {
				started = false;
				LocationManager.removeHeadingListener(this);
				LocationManager.stopHeadingManagement();
			}
		}
	}

	// / Headings

	@Override
	public void newHeadingReceived(double value) {

		// Each reading is stored as [current abscissa, heading]. _getHeadingAt's early exit
		// assumes the points stay in ascending abscissa order.
		buffer.appendNumericalPoint(new double[] { ZaldeDor.currentAbscissa(),
				value });

	}

	private int _getHeadingsCount() {
		synchronized (this) {
			return buffer.getPoints().size();
		}
	}

	/**
	 * Stores only the single point [abs, heading], and only when a heading was found; -1 means
	 * none, and nothing is saved. _saveDataBuffer then clears the whole recorded buffer, so later
	 * lookups return -1 until new headings arrive.
	 */
	private double _saveHeadingAt(double abs) {
		synchronized (this) {
			double res = _getHeadingAt(abs);
			if (res != -1) {

				DataBuffer buf = DataBuffer.bufferWithPointSize(2);
				double[] values = new double[] { abs, res };
				buf.getPoints().add(DataPoint.numericalPoint(values));
				_saveDataBuffer(buf);

			}
			return res;
		}
	}

	/**
	 * Returns the heading of the last point whose abscissa is at or before abs, stopping at the
	 * first later point. With points (10, 90), (20, 95) and (30, 100), abs 25 gives 95 and abs 5
	 * gives -1.
	 */
	private double _getHeadingAt(double abs) {
		synchronized (this) {
			if (DEBUG)
				Log.e(TAG,
						"Looking for heading at abcissa " + abs + " ("
								+ ZaldeDor.currentAbscissa() + ")");
			if (DEBUG)
				Log.e(TAG, "has " + buffer.getPoints().size()
						+ " known headings");
			double res = -1;
			for (DataPoint pt : buffer.getPoints()) {

				if (pt.getAbscissa() <= abs) {
					res = pt.getValues()[1];
					if (DEBUG)
						Log.e(TAG, "Closest heading is now " + res);
				} else {
					return res;
				}
			}
			if (res > 0) {
				Log.e(TAG, "Final heading is " + res);
			} else {
				Log.e(TAG, "No Heading found");
			}
			return res;
		}
	}

	private void _reverseHeadings() {
		synchronized (this) {
			for (DataPoint pt : buffer.getPoints()) {
				double h = pt.getValues()[1];
				// Shifts the heading to the opposite direction while keeping values from 0 to 360
				// in that range; for example, 200 becomes 20 and 90 becomes 270.
				if (h >= 180) {
					h -= 180;
				} else {
					h += 180;
				}
				pt.getValues()[1] = h;
			}
		}
	}

	private void _saveHeadings() {
		synchronized (this) {

			if (buffer == null || buffer.getPointsCount() == 0) {
			} else {
				_saveDataBuffer(buffer);
			}

		}
	}

	/**
	 * Requires a channel registered under "Headings" in ChannelManager. The buffer is cleared
	 * after the append.
	 */
	private void _saveDataBuffer(DataBuffer buf) {
		Channel ch = ChannelManager.getChannel("Headings");
		ch.appendPoints(buf);
		if (DEBUG)
			Log.e("HEADINDREORDER", "" + buf.getPoints().size() + " headings saved");
		_clear();
	}

	private void _clear() {
		synchronized (this) {
			
			buffer.getPoints().clear();
			
		}

	}

	private static final String TAG = "HEADINGRECORDER";
	/**
	 * When true, the lookup and start/stop traces are written at error level under TAG.
	 */
	static boolean DEBUG = true;

}
