/*
 * Adds a live line, rtLine, to the recorded track. It runs from the last recorded GPS data point
 * through the current raw locations held by LocationManager and is drawn as polyline type 2. While
 * active, the module listens to LocationManager and CurrentTripManager, and each new location or
 * track refresh posts doRefreshRtPolyline to the main thread. The line is removed when acquisition
 * is off, when there is no current trip, when fewer than two points are available, or when the
 * recorded track has caught up with its start; the next refresh then rebuilds it from the track's
 * new end.
 */
package com.teldafen.ui.activities.map.module;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.teldafen.activities.UIHelper;
import com.teldafen.init.AppState;
import com.teldafen.models.DataPoint;
import com.teldafen.models.TKLogger;
import com.teldafen.models.acq.LocationManager;
import com.teldafen.models.trip.CurrentTripManager;
import com.teldafen.service.LocationService;
import com.teldafen.ui.activities.map.MapHelper;
import com.teldafen.ui.activities.map.MapPolyline;

import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;

public class RTPointsModule extends PolylineModule implements LocationManager.Listener, CurrentTripManager.Listener{

	/**
	 * Minimum gap for live points, read only by this class's code; the inherited track logic keeps
	 * its own field.
	 */
	private static int MIN_DISTANCE_METERS_BETWEEN_TWO_POLYLINE_POINTS = 1;
	
	private Polyline rtLine;
	/**
	 * Whole-second times of the first and last live points drawn, -1 when no line is drawn; the
	 * first is compared with the track's lastPolylineAbs, and the last filters out older
	 * locations.
	 */
	private double firstRtLineAbs;
	private double lastRtLineAbs;


	/**
	 * Hides PolylineModule.get, so calling it on this class yields an RTPointsModule.
	 */
	public static PolylineModule get() {
		return newRTPointsModule();
	}

	public static RTPointsModule newRTPointsModule() {
		return new RTPointsModule();
	}

	@Override
	public String getModuleName() {
		return "RTPointsModule";
	}

	@Override
	public void load() {
		// The old live line is removed from the map before the state is reset and the track is
		// loaded.
		if (rtLine != null)
			map.removePolyline(rtLine);

		rtLine = null;
		firstRtLineAbs = -1;
		lastRtLineAbs = -1;
		super.load();
	}

	@Override
	public void becomeActive() {
		super.becomeActive();
		LocationManager.addListener(this);
		CurrentTripManager.addListener(this);
	}

	@Override
	public void unload() {
		if (rtLine != null)
			map.removePolyline(rtLine);
		super.unload();
		rtLine = null;
		firstRtLineAbs = -1;
		lastRtLineAbs = -1;
	}

	@Override
	public void becomeInactive() {
		// Listeners are dropped before the base deactivates, the reverse of becomeActive, which
		// adds them after.
		LocationManager.removeListener(this);
		CurrentTripManager.removeListener(this);
		super.becomeInactive();
	}

	@Override
	public void currentTripChanged() {
		// Ending the trip removes the live line on the main thread; starting one does nothing
		// here.
		if (!CurrentTripManager.hasCurrentTrip()) {
			UIHelper.runOnMainThread(new Runnable() { public void run() {
				removeRtLine();
			}});
		}
		
	}


	@Override
	public void GPSNewLocationFound(Location locaton) {
		if (LocationService.verbose())TKLogger.logMsg("RTPointsModule received new gps", TKLogger.kTRACELOCATIONMANAGER);
		refreshRtPolyline();		
	}

	@Override
	public void GPSNewGoodLocationFound(Location location) {
	}

	@Override
	public void GPSSignalStatusChanged(boolean signalOk) {
	}
	
	@Override
	public void refreshPolyline() {
		// Both the track and the live line are refreshed; where the live line starts depends on
		// the track's lastPolylineAbs.
		super.refreshPolyline();
		refreshRtPolyline();
	}

	private void refreshRtPolyline() {
		UIHelper.runOnMainThread(new Runnable() { public void run() {
			doRefreshRtPolyline();
		}});

	}
	
	
	private void removeRtLine() {
		if (rtLine != null) {
			Log.d("Polylines", "Polyline 2 : removed");
			map.removePolyline(rtLine);
			rtLine = null;
			firstRtLineAbs = -1;
			lastRtLineAbs = -1;
		}
	}
	
	private void doRefreshRtPolyline() {
		synchronized (map) {

			if (!AppState.isAcqStarted()) {
				removeRtLine();				
				return;
			}
			
			// Once the track covers the second the live line started at, the line is dropped so it
			// restarts from the track's last point instead of overlapping it.
			if (rtLine != null && firstRtLineAbs <= lastPolylineAbs) {
				removeRtLine();
			}

			DataPoint lastPt = null;
			if (map.getGpsPoints().getPoints().size() > 0)
				lastPt = map.getGpsPoints().getPoint(map.getGpsPoints()
						.getPoints().size() - 1);

			// Copies the current locations so the loop works on a fixed list.
			ArrayList<Location> buf = new ArrayList<Location>(
					LocationManager.get().getCurrentLocations());
			
			String msg = "[LT] doRefreshRtPolyline at least one is null ";
			boolean oneisnull = false;
			for (Location loc : buf) {
				msg += ", "+loc;
				if (loc == null)
					oneisnull = true;
			}		
			// A null location is reported through ACRA without ending the app, and is skipped
			// below.
			if (oneisnull) {
				ACRA.getErrorReporter().handleException(new Exception(msg), false);
			}
			

			// Counts the last data point plus every location, nulls included; for example, no
			// recorded point and one location give 1, so no line is drawn.
			int nbPts = (lastPt == null ? 0 : 1)
					+ (buf == null ? 0 : buf.size());

			if (nbPts < 2) {
				removeRtLine();
				return;
			}

			LatLng lastPoint = MapHelper.MapPointNull();
			if (lastPt != null)
				lastPoint = MapHelper.dataPointToLatLng(lastPt);
			
			ArrayList<LatLng> pointsToAdd = new ArrayList<LatLng>();
			
			// A new line starts at the track's last data point when there is one; an existing line
			// continues from its own last drawn point.
			if (rtLine == null &&
				!MapHelper.areLatLngEqualTo(lastPoint, MapHelper.MapPointNull()))
			{
				pointsToAdd.add(lastPoint);
			}
			if (rtLine != null) {
				List<LatLng> drawnPoints = rtLine.getPoints();
				if (!drawnPoints.isEmpty())
					lastPoint = drawnPoints.get(drawnPoints.size() - 1);
			}

			for (Location loc : buf) {
				if (loc == null)
					continue;
				// Location times are in milliseconds and are integer-divided to seconds; locations
				// older than the last second drawn are skipped, while ones in that same second go
				// on to the distance check.
				if ((loc.getTime() / 1000) < lastRtLineAbs)
					continue;

					
				if (! MapHelper.areLatLngEqualTo(lastPoint, MapHelper.MapPointNull())) {
					double dist = loc.distanceTo(MapHelper.latLngToLocation(lastPoint));
					if (dist < MIN_DISTANCE_METERS_BETWEEN_TWO_POLYLINE_POINTS) {						
						continue;
					}
				}
				
				// Each kept location becomes the next distance baseline.
				lastPoint = MapHelper.locationToLatLng(loc);
				if (firstRtLineAbs < 0)
					firstRtLineAbs = loc.getTime() / 1000;
				lastRtLineAbs = loc.getTime() / 1000;
				pointsToAdd.add(lastPoint);	
				
			}

			addPointsToCurrentPolyline(pointsToAdd,2);
		}
	}

	
	/**
	 * Private, so it does not replace PolylineModule's method of the same name, and the inherited
	 * track code keeps using its own. This one only creates or extends rtLine, fires no listener
	 * event and keeps rtLine out of the polylines list, so clearPolylines leaves it in place.
	 */
	private void addPointsToCurrentPolyline(ArrayList<LatLng> pointsToAdd, int polylineType) {
		PolylineOptions newPolylineOptions;
		boolean created, updated;
		if (pointsToAdd != null && !pointsToAdd.isEmpty()) {
			if (rtLine == null) {
				newPolylineOptions = new MapPolyline(pointsToAdd, polylineType).buildPolyline();
				rtLine = map.addPolyline(newPolylineOptions);
				created = (rtLine != null) ? true : false; 
				Log.d("Polylines", "Polyline "+polylineType+" : "+((created) ? "" : "not ")+"created with " + pointsToAdd.size() + " points");
				if (LocationService.verbose())TKLogger.logMsg("Polyline "+polylineType+" : "+((created) ? "" : "not ")+"created with " + pointsToAdd.size() + " points", TKLogger.kTRACELOCATIONMANAGER);
			}
			else {
				List<LatLng> points = rtLine.getPoints();
				updated = points.addAll(pointsToAdd);
				rtLine.setPoints(points);
				Log.d("Polylines", "Polyline "+polylineType+" : "+((updated) ? "" : "not ")+"updated with " + pointsToAdd.size()
						+ " points, " 
						+ "total points = "+rtLine.getPoints().size());
				if (LocationService.verbose())TKLogger.logMsg("Polyline "+polylineType+" : "+((updated) ? "" : "not ")+"updated with " + pointsToAdd.size()
						+ " points, " 
						+ "total points = "+rtLine.getPoints().size(), TKLogger.kTRACELOCATIONMANAGER);
			}
			
		}
	}

	
	@Override
	public void dispose() {
		// Drops the reference without removing the line from the map.
		rtLine = null;		
		super.dispose();
	}


}
