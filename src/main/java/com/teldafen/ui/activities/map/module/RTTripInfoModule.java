/*
 * Shows live trip readouts (speed, altitude, elapsed duration, distance and fix accuracy) as a row
 * of icons and text views on the trip info view, refreshing them from location callbacks and a
 * one-second timer. becomeActive registers with LocationManager and AppState, starts location
 * acquisition and the timer, and becomeInactive undoes each of these. A location reaches
 * _newLocationFound, which posts ProcUpdateDisplay, or ProcLocationError for a null location, to
 * the main thread through UIHelper. Each timer tick calls updateDuration, which recomputes
 * displayedTripDuration and posts ProcSetDuration or ProcEmptyDuration. Distance and duration come
 * from the CurrentTripModule given at construction, and their views are hidden while acquisition
 * is stopped and no duration has been measured.
 */
package com.teldafen.ui.activities.map.module;

import android.graphics.Color;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldafen.activities.UIHelper;
import com.teldafen.init.AppState;
import com.teldafen.models.TKLogger;
import com.teldafen.models.acq.LocationManager;
import com.teldafen.ui.blog.BlogObjectLocator;
import com.teldafen.utils.UnitUtils;
import com.zaldedor.library.ZaldeDor;
import com.trekea.androidapp.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A real-time trip info module.
 * @see com.teldafen.ui.activities.map.module.TripInfoModule
 * @see com.teldafen.ui.activities.map.module.CurrentTripModule
 * @see LocationManager
 * @see AppState.Listener
 */
public class RTTripInfoModule extends TripInfoModule implements LocationManager.Listener, AppState.Listener
{
	/// Speed icon id
	private static final int SPEED_ICON_ID = 1;
	
	/// Speed info view id
	private static final int SPEED_INFO_ID = 2;
	
	/// Altitude icon id
	private static final int ALT_ICON_ID = 3;
	
	/// Altitude info view id
	private static final int ALT_INFO_ID = 4;
	
	/// Duration icon id
	private static final int DUR_ICON_ID = 5;
	
	/// Duration info view id
	private static final int DUR_INFO_ID = 6;
	
	/// Distance icon id
	private static final int DIST_ICON_ID = 7;
	
	/// Distance info view id
	private static final int DIST_INFO_ID = 8;
	
	/// Accuracy icon id
	private static final int ACC_ICON_ID = 9;
	
	/// Accuracy info view id
	private static final int ACC_INFO_ID = 10;
	
	/// The duration timer
	private Timer durationTimer;

	/// The current trip module
	private CurrentTripModule currentTripModule;
	
	/**
	 * Delegates to the constructor, so each call returns a new module.
	 */
	public static RTTripInfoModule get(CurrentTripModule tripModule)
	{
		return new RTTripInfoModule(tripModule);
	}

	/**
	 * Constructs a new real-time trip info module
	 * @param tripModule the current trip module
	 */
	public RTTripInfoModule(CurrentTripModule tripModule)
	{
		// updateDistance and updateDuration dereference this module whenever acquisition is
		// started, or for duration also paused, so it must not be null then.
		currentTripModule = tripModule;
	}
		
	@Override
	public String getModuleName()
	{
		return "RTTripInfoModule";
	}

	@Override
	public void load()
	{
		super.load();
		// updateTripAccuracy writes to accuracyInfo and accuracyIcon without a null check, so
		// these views must already exist here. A null current location shows the empty-distance
		// text in white with the generic icon.
		updateTripAccuracy(LocationManager.getCurrentLocation());
		showTripInfoView(false);
		updateDuration();
	}

	@Override
	public void becomeActive()
	{
		// Registration order is mirrored in becomeInactive, which removes the listeners and stops
		// acquisition before calling super.
		super.becomeActive();
		// listen to the GPS to display the new location information
		LocationManager.addListener(this);
		// start acquiring locations
		LocationManager.startAcquiringLocations();

		AppState.addListener(this);
		// start real-time refresh
		durationTimer = new Timer();
		// Zero delay with a 1000 ms period runs the first tick at once. Ticks run on the Timer's
		// own thread, which is why updateDuration posts its text changes through UIHelper.
		durationTimer.schedule(new TaskDuration(), 0, 1000);
		// initialize info
		initInfo();
		// Sets the initial visibility of the duration and distance views, because no AppState
		// change may arrive to trigger it.
		showOrHideInfo();
	}

	@Override
	public void becomeInactive()
	{
		// becomeInactive must follow becomeActive, because durationTimer is only assigned there. A
		// cancelled Timer cannot be rescheduled, so the next activation creates a new one.
		LocationManager.removeListener(this);
		// stop acquiring locations
		LocationManager.stopAcquiringLocations();

		AppState.removeListener(this);
		// stop real-time refresh
		durationTimer.cancel();
		super.becomeInactive();
	}

	@Override
	public void gpsAcqStateChangedTo(int newState, int oldState)
	{
		// An acquisition state change can make the duration and distance views appear or
		// disappear.
		showOrHideInfo();
	}

	private void showOrHideInfo()
	{
		// Returns early until buildTripInfoView has created the views.
		if (tripInfoView != null)
		{
			// All four views follow one rule: visible when some duration has been measured or
			// acquisition is not stopped. INVISIBLE rather than GONE keeps their space in the
			// layout.
			durationIcon.setVisibility((displayedTripDuration > 0 || !AppState
					.isAcqStopped()) ? View.VISIBLE : View.INVISIBLE);
			durationInfo.setVisibility((displayedTripDuration > 0 || !AppState
					.isAcqStopped()) ? View.VISIBLE : View.INVISIBLE);
			distanceIcon.setVisibility((displayedTripDuration > 0 || !AppState
					.isAcqStopped()) ? View.VISIBLE : View.INVISIBLE);
			distanceInfo.setVisibility((displayedTripDuration > 0 || !AppState
					.isAcqStopped()) ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public void buildTripInfoView()
	{
		super.buildTripInfoView();
		RelativeLayout.LayoutParams layout;
		int margin = 4;
		// Splits the inner width into five equal slots using integer division. For a width of 404:
		// (404 - 8) / 5 = 79, so each text view beside a 16 px icon gets 79 - 16 = 63 px.
		int content = (getWidth() - margin * 2) / 5;
		
		// Speed icon
		ImageView speedIcon = new ImageView(map.getContext());
		// The ids 1 to 10 are the targets of the RIGHT_OF and LEFT_OF rules below, so they must
		// stay distinct within tripInfoView.
		speedIcon.setId(SPEED_ICON_ID);
		// Icons are a fixed 16 by 16, and FIT_XY stretches each drawable to fill that box.
		layout = new RelativeLayout.LayoutParams(16, 16);
		layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layout.addRule(RelativeLayout.CENTER_VERTICAL);
		layout.setMargins(margin, 0, 0, 0);
		speedIcon.setLayoutParams(layout);
		speedIcon.setImageResource(R.drawable.speed_icon);
		speedIcon.setScaleType(ScaleType.FIT_XY);
		tripInfoView.addView(speedIcon);
		
		// Speed value
		speedInfo = new TextView(map.getContext());
		speedInfo.setText("");
		speedInfo.setTextColor(Color.WHITE);
		speedInfo.setTextSize(11);
		// The text width is the slot minus the icon, so each icon and value pair fills one slot.
		layout = new RelativeLayout.LayoutParams((content - 16), LayoutParams.WRAP_CONTENT);
		layout.addRule(RelativeLayout.RIGHT_OF, SPEED_ICON_ID);
		layout.addRule(RelativeLayout.CENTER_VERTICAL);
		speedInfo.setLayoutParams(layout);
		speedInfo.setPadding(3, 0, 0, 0);
		speedInfo.setId(SPEED_INFO_ID);
		tripInfoView.addView(speedInfo);	
		
		// Altitude icon
		ImageView altitudeIcon = new ImageView(map.getContext());
		altitudeIcon.setImageResource(R.drawable.altitude_icon);
		layout = new RelativeLayout.LayoutParams(16, 16);
		// Each icon is placed right of the previous value, chaining speed, altitude, duration and
		// distance from the left edge.
		layout.addRule(RelativeLayout.RIGHT_OF, SPEED_INFO_ID);
		layout.addRule(RelativeLayout.CENTER_VERTICAL);
		altitudeIcon.setLayoutParams(layout);
		altitudeIcon.setId(ALT_ICON_ID);
		altitudeIcon.setScaleType(ScaleType.FIT_XY);
		tripInfoView.addView(altitudeIcon);
		
		// Altitude value
		altitudeInfo = new TextView(map.getContext());
		altitudeInfo.setText("");
		altitudeInfo.setTextSize(11);
		layout = new RelativeLayout.LayoutParams((content - 16), LayoutParams.WRAP_CONTENT);
		layout.addRule(RelativeLayout.RIGHT_OF, ALT_ICON_ID);
		layout.addRule(RelativeLayout.CENTER_VERTICAL);
		altitudeInfo.setLayoutParams(layout);
		altitudeInfo.setPadding(3, 0, 0, 0);
		altitudeInfo.setId(ALT_INFO_ID);
		altitudeInfo.setTextColor(Color.WHITE);
		tripInfoView.addView(altitudeInfo);

		// Trip duration icon
		durationIcon = new ImageView(map.getContext());
		durationIcon.setImageResource(R.drawable.time_icon);
		layout = new RelativeLayout.LayoutParams(16, 16);
		layout.addRule(RelativeLayout.RIGHT_OF, ALT_INFO_ID);
		layout.addRule(RelativeLayout.CENTER_VERTICAL);
		durationIcon.setLayoutParams(layout);
		durationIcon.setId(DUR_ICON_ID);
		durationIcon.setScaleType(ScaleType.FIT_XY);
		tripInfoView.addView(durationIcon);		
		
		// Trip duration
		durationInfo = new TextView(map.getContext());
		durationInfo.setText("");
		durationInfo.setTextSize(11);
		layout = new RelativeLayout.LayoutParams((content - 16), LayoutParams.WRAP_CONTENT);
		layout.addRule(RelativeLayout.RIGHT_OF, DUR_ICON_ID);
		layout.addRule(RelativeLayout.CENTER_VERTICAL);
		durationInfo.setLayoutParams(layout);
		durationInfo.setPadding(3, 0, 0, 0);
		durationInfo.setTextColor(Color.WHITE);
		durationInfo.setId(DUR_INFO_ID);
		tripInfoView.addView(durationInfo);
		
		// Trip distance icon
		distanceIcon = new ImageView(map.getContext());
		distanceIcon.setImageResource(R.drawable.distance_icon);
		layout = new RelativeLayout.LayoutParams(16, 16);
		layout.addRule(RelativeLayout.RIGHT_OF, DUR_INFO_ID);
		layout.addRule(RelativeLayout.CENTER_VERTICAL);
		distanceIcon.setLayoutParams(layout);
		distanceIcon.setId(DIST_ICON_ID);
		distanceIcon.setScaleType(ScaleType.FIT_XY);
		tripInfoView.addView(distanceIcon);		
		
		// Trip distance
		distanceInfo = new TextView(map.getContext());
		distanceInfo.setText("");
		distanceInfo.setTextSize(11);
		layout = new RelativeLayout.LayoutParams((content - 16), LayoutParams.WRAP_CONTENT);
		layout.addRule(RelativeLayout.RIGHT_OF, DIST_ICON_ID);
		layout.addRule(RelativeLayout.CENTER_VERTICAL);
		distanceInfo.setLayoutParams(layout);
		distanceInfo.setPadding(3, 0, 0, 0);
		distanceInfo.setId(DIST_INFO_ID);
		distanceInfo.setTextColor(Color.WHITE);
		tripInfoView.addView(distanceInfo);
		
		// Accuracy icon
		accuracyIcon = new ImageView(map.getContext());
		accuracyIcon.setImageResource(R.drawable.signal_strength_icon);
		layout = new RelativeLayout.LayoutParams(16, 16);
		// The accuracy pair is anchored to the right edge instead: the value aligns to the
		// parent's right and the icon sits to its left, so the pair grows leftwards.
		layout.addRule(RelativeLayout.LEFT_OF, ACC_INFO_ID);
		layout.addRule(RelativeLayout.CENTER_VERTICAL);
		accuracyIcon.setLayoutParams(layout);
		accuracyIcon.setId(ACC_ICON_ID);
		accuracyIcon.setScaleType(ScaleType.FIT_XY);
		tripInfoView.addView(accuracyIcon);
		
		// Accuracy value
		accuracyInfo = new TextView(map.getContext());
		accuracyInfo.setText("");
		accuracyInfo.setTextSize(11);
		layout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layout.addRule(RelativeLayout.CENTER_VERTICAL);
		layout.setMargins(0, 0, 4, 0);
		accuracyInfo.setLayoutParams(layout);
		accuracyInfo.setPadding(3, 0, 0, 0);
		accuracyInfo.setId(ACC_INFO_ID);
		accuracyInfo.setTextColor(Color.WHITE);
		tripInfoView.addView(accuracyInfo);
		
		
		// Fills the new views at once rather than waiting for the next location or timer tick.
		initInfo();
		showOrHideInfo();
	}

	private void initInfo()
	{
		// Called from becomeActive as well, which may run before the view is built.
		if (tripInfoView == null)
			return;

		// The cached location is reused only if its timestamp is within MAX_AGE_SECS of now. If
		// MAX_AGE_SECS were 30, the limit would be 30000 ms. Math.abs also rejects timestamps that
		// are far ahead of the device clock.
		if (LocationManager.getCurrentLocation() != null && 
			Math.abs(LocationManager.getCurrentLocation().getTime() - (new Date()).getTime()) <= MAX_AGE_SECS * 1000L)
		{
			_newLocationFound(LocationManager.getCurrentLocation());
		} else
		{
			// Without a recent fix, the location fields show placeholders. Duration and distance
			// are still refreshed, because they come from the trip rather than the fix.
			speedInfo.setText(UnitUtils.formatNullSpeed());
			altitudeInfo.setText(UnitUtils.formatNullShortDistance());
			accuracyInfo.setText(UnitUtils.formatNullShortDistance());
			updateDuration();
			updateDistance();
			tripInfoView.invalidate();
		}
	}
	
	@Override
	public void GPSNewLocationFound(Location location)
	{
		// Location callbacks may arrive off the main thread, so the redraw uses postInvalidate.
		// The text changes are themselves posted by _newLocationFound.
		_newLocationFound(location);
		tripInfoView.postInvalidate();
	}

	@Override
	public void GPSNewGoodLocationFound(Location location)
	{

	}

	@Override
	public void GPSSignalStatusChanged(boolean signalOk)
	{
		// Only a loss of signal acts here; the fields refill when the next location arrives.
		if (!signalOk)
			gpsLocationError();

	}

	private void onMapCleared()
	{
		// Zeroing both values makes updateDistance show a zero distance and updateDuration show
		// "--". The exception is when acquisition is started, which recomputes distance, or
		// started or paused, which recomputes duration.
		displayedTripDistance = 0.0;
		displayedTripDuration = 0.0;
		updateDistance();
		updateDuration();
	}

	private void gpsLocationError()
	{
		// View changes go through UIHelper to the main thread, so this can be called from listener
		// or timer threads.
		UIHelper.runOnMainThread(new ProcLocationError());
	}

	public void updateDisplay(Location loc)
	{
		// The update is deferred, and the Runnable keeps its own reference to loc.
		UIHelper.runOnMainThread(new ProcUpdateDisplay(loc));
	}

	private void _newLocationFound(Location loc)
	{
		// A null location is treated the same as a lost signal.
		if (loc == null)
		{
			gpsLocationError();
		} else
		{
			updateDisplay(loc);
		}
	}

	public void updateTripAccuracy(Location loc)
	{
		// A null location, or one without an accuracy value, resets the text, colour and icon to
		// their neutral state. Otherwise the accuracy and provider are passed on.
		if(loc == null || !loc.hasAccuracy())
		{
			accuracyInfo.setText(UnitUtils.formatNullShortDistance());
			accuracyInfo.setTextColor(Color.WHITE);
			accuracyIcon.setImageResource(R.drawable.signal_strength_icon);
		} else
		{
			_updateTripAccuracy(loc.getAccuracy(), loc.getProvider());
		}
	}
	
	private void _updateTripAccuracy(float accuracy, String provider)
	{
		accuracyInfo.setText(UnitUtils.formatShortDistance(accuracy, false));
		// Colour bands are relative to BlogObjectLocator.getMinAccuracy(). If it returned 20: up
		// to 15 is green, up to 20 is brown, up to 60 is red, and anything larger is dark gray.
		// Negative values, such as the -1 from ProcLocationError, stay white.
		if(accuracy < 0)
		{
			accuracyInfo.setTextColor(Color.WHITE);
		} else if(accuracy <= BlogObjectLocator.getMinAccuracy() * 0.75)
		{
			accuracyInfo.setTextColor(Color.GREEN);
		} else if(accuracy <= BlogObjectLocator.getMinAccuracy())
		{
			accuracyInfo.setTextColor(Color.rgb(100, 75, 20));
		} else if(accuracy <= BlogObjectLocator.getMinAccuracy() * 3)
		{
			accuracyInfo.setTextColor(Color.RED);
		} else
		{
			accuracyInfo.setTextColor(Color.DKGRAY);
		}
		tripInfoView.invalidate();
		
		// The strings matched are Android's provider names. A null provider, "passive" or any
		// unmatched name keeps the generic signal icon.
		int imgId = R.drawable.signal_strength_icon;
		if(provider == null) 
			imgId = R.drawable.signal_strength_icon;
		else if(provider.equals("gps"))
			imgId = R.drawable.satellite_icon;
		else if(provider.equals("network"))
			imgId = R.drawable.cell_tower_icon;
		else if(provider.equals("passive"))
			imgId = R.drawable.signal_strength_icon;
		
		accuracyIcon.setImageResource(imgId); 
	}
	
	private void updateDistance()
	{
		// Distance is recomputed only while acquisition is started. When paused or stopped, the
		// last displayed value is kept. The value is still taken and shown even when the trip
		// module reports that it is not loaded, and that case is only logged.
		if(AppState.isAcqStarted()) {
			// compute the distance
			displayedTripDistance = currentTripModule.getTripDistance();
			if(!currentTripModule.isLoaded())
			{
				TKLogger.logMsg("Could not update " + getModuleName() + " distance "
						+ "because " + currentTripModule.getModuleName() + " is not loaded yet", 
						TKLogger.kTRACEERRORS);
			}
		}

		// update the distance
		if (displayedTripDistance >= 0)
		{
			// A negative distance is shown as "--" instead of a formatted value.
			distanceInfo.setText(UnitUtils.formatLongDistance(displayedTripDistance, false));
		} else
		{
			distanceInfo.setText("--");
		}
	}

	/**
	 * Updates the real-time trip duration.
	 */
	public void updateDuration()
	{
		if (AppState.isAcqStarted() || AppState.isAcqPaused())
		{
			// Elapsed time is the current ZaldeDor abscissa minus the trip's acquisition start
			// abscissa. For example, 1065 - 1000 gives 65. When stopped, the last value is kept,
			// so a finished trip keeps its duration.
			displayedTripDuration = ZaldeDor.currentAbscissa() - currentTripModule.getAcquisitionStartAbscissa();
		}
		// A zero or negative duration shows "--". Both branches post to the main thread because
		// this runs on the Timer thread.
		if(displayedTripDuration > 0)
		{
			UIHelper.runOnMainThread(new ProcSetDuration());
		}
		else
		{
			UIHelper.runOnMainThread(new ProcEmptyDuration());
		}
	}

	/**
	 * The procedure to empty the map duration
	 */
	private class ProcEmptyDuration implements Runnable
	{
		/**
		 * Empties the map duration
		 */
		@Override
		public void run()
		{
			durationInfo.setText("--");
		}
	}

	/**
	 * The procedure to show a location error
	 */
	private class ProcLocationError implements Runnable
	{
		/**
		 * Resets the speed, altitude and accuracy info
		 */
		@Override
		public void run()
		{
			speedInfo.setText(UnitUtils.formatNullSpeed());
			altitudeInfo.setText(UnitUtils.formatNullShortDistance());
			// -1 selects the white colour branch and the null provider selects the generic icon.
			// The text is whatever formatShortDistance makes of -1.
			_updateTripAccuracy(-1, null);
		}
	}

	/**
	 * The procedure to display a new location
	 */
	private class ProcUpdateDisplay implements Runnable
	{
		/**
		 * The location as it was when the update was posted.
		 */
		private Location loc;

		/**
		 * Creates the procedure for the given location
		 */
		private ProcUpdateDisplay(Location l)
		{
			loc = l;
		}

		@Override
		public void run()
		{
			// The post may run before the view is built, and then it does nothing.
			if(tripInfoView != null)
			{
				speedInfo.setText(UnitUtils.formatSpeedFromLocation(loc));
				altitudeInfo.setText(UnitUtils.formatAltitudeFromLocation(loc));
				updateTripAccuracy(loc);
				updateDistance();
				tripInfoView.invalidate();
			}
		}
	}

	/**
	 * The procedure to set the map duration
	 */
	private class ProcSetDuration implements Runnable
	{
		/**
		 * Sets the map duration
		 */
		@Override
		public void run()
		{
			// Reads displayedTripDuration when it runs, not when it was posted, so it shows the
			// latest value computed.
			durationInfo.setText(UnitUtils.formatDuration(displayedTripDuration));
		}
	}

	/**
	 * A running-total refresh task.
	 * @see Timer
	 */
	private class TaskDuration extends TimerTask
	{
		/**
		 * Updates the real-time trip duration and posts an update request to the
		 * display
		 */
		public void run()
		{
			// Runs on the Timer's thread every second, so the redraw must use postInvalidate
			// rather than invalidate.
			updateDuration();
			if(tripInfoView != null)
				tripInfoView.postInvalidate();
		}
	}

}
