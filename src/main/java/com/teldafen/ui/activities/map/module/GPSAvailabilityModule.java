/*
 * Shows a marker over the map while the location signal is lost: a 150x150 centered icon that
 * shrinks after three seconds to a 50x50 icon in the top-right corner. Activation reads the
 * current signal, lays out the marker, registers with LocationManager and starts acquisition, and
 * deactivation undoes each step. Signal changes arrive through GPSSignalStatusChanged, which calls
 * gpsAvailable or gpsUnavailable to set the flag and then updateGPSAvailability to add, resize or
 * remove the marker. The two boolean fields are shared by all these paths and decide which layout
 * the marker gets.
 */
package com.teldafen.ui.activities.map.module;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.location.Location;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.teldafen.activities.UIHelper;
import com.teldafen.models.TKConstants;
import com.teldafen.models.TKLogger;
import com.teldafen.models.acq.LocationManager;
import com.teldafen.utils.ClassHelper;
import com.trekea.androidapp.R;

import java.util.HashMap;

public class GPSAvailabilityModule extends BaseMapModule implements LocationManager.Listener {

	private ImageView gpsSignalLostView;

	/**
	 * Last known signal state; gpsAvailable and gpsUnavailable compare against it before
	 * overwriting it.
	 */
	private boolean gpsAvailable;
	/**
	 * True while the marker is in its small corner form; taps open a dialog only in this state,
	 * and it is cleared when the signal returns so the next loss starts at full size.
	 */
	private boolean gpsErrorMinimized;

	public static GPSAvailabilityModule get() {
		return new GPSAvailabilityModule();
	}

	@Override
	public String getModuleName() {
		return "GPSAvailabilityModule";
	}

	@Override
	public void becomeActive() {
		// Reading the signal first makes the initial layout match the real state instead of the
		// field's default false, which would show the marker.
		gpsAvailable = LocationManager.checkSignal();

		updateGPSAvailability(false);
		// With no signal this shrinks the marker at once, so on activation it does not first wait
		// out the three-second delay; with a signal it only runs the available path again.
		minimizeGPSError(false);

		LocationManager.addListener(this);
		LocationManager.startAcquiringLocations();

		super.becomeActive();
	}

	@Override
	public void becomeInactive() {
		LocationManager.removeListener(this);
		LocationManager.stopAcquiringLocations();

		// The marker exists only if the signal was lost at some point, so it may still be null
		// here.
		if (gpsSignalLostView != null)
			map.removeView(gpsSignalLostView);
		super.becomeInactive();
	}

	public void onTap() {
		// The dialog appears only for the small marker and only when the location-services check
		// passes.
		if (gpsErrorMinimized)
			if (LocationManager.checkLocationServicesAccess(
					map.getContext(), true)) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						UIHelper.getCurrentActivity());
				alertDialog.setTitle(map.getContext().getResources().getString(R.string.kINFORMATION));
				alertDialog
						.setMessage(map.getContext().getString(R.string.kGPS_SIGNAL_LOST));

				// Showing Alert Message
				alertDialog.show();
			}
	}

	public void gpsAvailable(boolean animated) {
		if (!gpsAvailable) {
			HashMap<String, String> dic;
			dic = new HashMap<String, String>();
			dic.put("title", map.getContext().getResources().getString(R.string.kGPS_SIGNAL));
			dic.put("message", map.getContext().getResources().getString(R.string.kGPS_SIGNAL_RECOVERED));
			dic.put("type", String.valueOf(TKConstants.kMESSAGERECOVERY));
		}
		gpsAvailable = true;

		updateGPSAvailability(animated);
	}

	public void gpsUnavailable(String error, boolean animated) {
		if (gpsAvailable) {
			String msg = map.getContext().getResources().getString(R.string.kGPS_SIGNAL_LOST);

			HashMap<String, String> dic;
			dic = new HashMap<String, String>();
			dic.put("title", map.getContext().getString(R.string.kGPS_SIGNAL));
			dic.put("message", msg);
			dic.put("type", String.valueOf(TKConstants.kMESSAGEERROR));
		}
		// Logged on every call, not only when the state changes.
		gpsAvailable = false;
		TKLogger.logMsg("Your current location could not be found",
				TKLogger.kTRACEERRORS);

		updateGPSAvailability(animated);
	}

	@SuppressWarnings("deprecation")
	public void updateGPSAvailability(final boolean animated) {
		if (!gpsAvailable) {
			// The marker is created on the first loss and reused afterwards.
			if (gpsSignalLostView == null) {
				gpsSignalLostView = new ImageView(map.getContext());
				gpsSignalLostView.setImageResource(R.drawable.gps_signal);

				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
						150, 150, Gravity.CENTER);
				gpsSignalLostView.setLayoutParams(layoutParams);
				gpsSignalLostView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						onTap();
					}
				});
			} else {
				// A reused marker that is not minimized is set back to full size; a minimized one
				// keeps its corner layout.
				if (!gpsErrorMinimized) {
					FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) gpsSignalLostView
							.getLayoutParams();

					layoutParams.width = 150;
					layoutParams.height = 150;
					layoutParams.gravity = Gravity.CENTER;

					gpsSignalLostView.setLayoutParams(layoutParams);
				}
			}

			// Adding only when detached keeps repeated loss reports from adding the view twice or
			// starting more minimize timers.
			if (gpsSignalLostView.getParent() == null) {
				if (animated) {
					setAlpha(0.0);
					map.addView(gpsSignalLostView);
					gpsSignalLostView.setVisibility(View.VISIBLE);
					setAlpha(1.0);
				} else {
					gpsSignalLostView.setVisibility(View.VISIBLE);
					setAlpha(1.0);
					map.addView(gpsSignalLostView);
				}

				// When the delay ends, minimizeGPSError checks the flag again, so if the signal
				// came back meanwhile the marker is removed instead of shrunk.
				minimizeLater(new Runnable() {
					@Override
					public void run() {
						minimizeGPSError(animated);
					}
				}, 3000);
			}

		} else {
			if (gpsSignalLostView != null) {
				gpsErrorMinimized = false;
				if (animated) {
					setAlpha(0.0f);
					gpsSignalLostView.setVisibility(View.INVISIBLE);
					map.removeView(gpsSignalLostView);
				} else {
					map.removeView(gpsSignalLostView);
				}
			}
		}
	}

	/**
	 * Prefers the image alpha, scaling 0..1 to 0..255 and truncating, e.g. 0.5 gives 127.5 and
	 * then 127; otherwise it falls back to the view alpha.
	 */
	@SuppressLint("NewApi")
	private void setAlpha(double f) {
		// image alpha is 0..255, view alpha is 0..1
		if (ClassHelper.respondsToSelector(gpsSignalLostView.getClass(),
				"setImageAlpha", int.class))
			gpsSignalLostView.setImageAlpha(Double.valueOf(f * 255).intValue());
		else if (ClassHelper.respondsToSelector(gpsSignalLostView.getClass(),
				"setAlpha", float.class))
			gpsSignalLostView.setAlpha((float) f);
	}

	/**
	 * Hides the marker when the signal is back, otherwise shrinks it once; the flag check makes
	 * later calls do nothing.
	 */
	public void minimizeGPSError(final boolean animated) {
		if ((gpsAvailable)) {
			gpsAvailable(animated);
		} else if ((!gpsErrorMinimized) && (gpsSignalLostView != null)) {
			gpsErrorMinimized = true;
			UIHelper.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					updateGPSErrorPosition(animated);
				}
			});

		}
	}

	/**
	 * Both branches give the same result: 50x50 at top-right, 5 px from the right, and the top
	 * margin is the trip info height plus 5, e.g. 80 gives 85.
	 */
	public void updateGPSErrorPosition(boolean animated) {
		if (gpsErrorMinimized) {
			if (animated) {
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) gpsSignalLostView
						.getLayoutParams();
				layoutParams.width = 50;
				layoutParams.height = 50;
				layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
				layoutParams.setMargins(0, TripInfoModule.getHeight() + 5, 5,
						0);
				gpsSignalLostView.setLayoutParams(layoutParams);
			} else {
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) gpsSignalLostView
						.getLayoutParams();
				layoutParams.width = 50;
				layoutParams.height = 50;
				layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
				layoutParams.setMargins(0, TripInfoModule.getHeight() + 5, 5,
						0);
				gpsSignalLostView.setLayoutParams(layoutParams);
			}
		}
	}

	@Override
	public void dispose() {
		// Only the reference is dropped; the view is removed in becomeInactive.
		gpsSignalLostView = null;

		super.dispose();
	}

	@Override
	public void GPSNewLocationFound(Location location) {
	}

	@Override
	public void GPSNewGoodLocationFound(Location location) {

	}

	@Override
	public void GPSSignalStatusChanged(boolean signalOk) {
		// Only a real change is acted on, and it is always animated.
		if (gpsAvailable != signalOk)
			if (signalOk)
				gpsAvailable(true);
			else
				gpsUnavailable(null, true);
	}
}
