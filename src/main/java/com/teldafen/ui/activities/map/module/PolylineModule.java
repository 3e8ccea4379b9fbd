/*
 * Draws the map's recorded GPS track as Google Maps polylines, extending it point by point and
 * splitting it where it finds a gap. Map events lead to refreshPolyline, which posts
 * doRefreshPolyline to the main thread. That method reads only points from lastPointIndex onward
 * and drops points too close to the previous one. It also tracks time and distance between points
 * to detect a hole, which closes the open polyline, draws a separate type 1 segment across the gap
 * and starts a new polyline. Every polyline drawn is kept in polylines so clearPolylines can
 * remove them together, and listeners hear of added points and clears.
 */
package com.teldafen.ui.activities.map.module;

import android.location.Location;
import android.util.Log;
import android.view.MotionEvent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.teldafen.activities.UIHelper;
import com.teldafen.models.DataPoint;
import com.teldafen.models.TKLogger;
import com.teldafen.models.blog.TKBlogObject;
import com.teldafen.service.LocationService;
import com.teldafen.ui.activities.map.MapComponent;
import com.teldafen.ui.activities.map.MapHelper;
import com.teldafen.ui.activities.map.MapPolyline;

import java.util.ArrayList;
import java.util.List;

public class PolylineModule extends BaseMapModule implements MapComponent.Listener {
	/**
	 * Points closer than this many metres to the previous accepted point are dropped; being
	 * static, this class's code reads this field even in a subclass that declares its own.
	 */
	private static int MIN_DISTANCE_METERS_BETWEEN_TWO_POLYLINE_POINTS = 3; 

	private static final int EVENT_POINTS_ADDED = 1;
	private static final int EVENT_POLYLINE_CLEARED = 2;

	public interface Listener {
		public void pointsAdded(Location lastPointAdded);
		public void polylineCleared();
	}
	
	private ArrayList<Listener> listeners = new ArrayList<PolylineModule.Listener>();

	/**
	 * Abscissa of the last point taken into the track, -1 after load or clear; the next time
	 * interval is measured from it, and subclasses read it to know how far the track reaches.
	 */
	protected double lastPolylineAbs;
    private LatLng mLastPoint;
    /**
     * Polyline being extended; null before the first batch and after a hole, so the next batch
     * starts a new polyline.
     */
    private Polyline polyline;
    /**
     * Index of the last point accepted into the track; a refresh restarts from it, so that point
     * is read again and dropped by the distance check because it matches the polyline's end.
     */
    private int lastPointIndex;
    private ArrayList<Polyline> polylines;
    /**
     * Running mean of the time between accepted points; with maxIntervalDistance it defines what
     * counts as a hole.
     */
    private double avgIntervalTime;


	private double maxIntervalDistance;
	/**
	 * Weight of the running mean; it is bumped on load, on clear and for each accepted point, and
	 * is never reset.
	 */
	private int ptsCount;
	
	public static PolylineModule get() {
		return new PolylineModule();
	}

	@Override
	public String getModuleName() {
		return "PolylineModule";
	}

	public void addListener(Listener l) {
		listeners.add(l);
	}
	
	public void removeListener(Listener l) {
		listeners.remove(l);
	}
	
	@Override
	public void load() {
		Log.d("Polyline MapModule", "load");

		lastPolylineAbs=-1;
		polyline = null;
		lastPointIndex = 0;
		polylines = new ArrayList<Polyline>();
		avgIntervalTime = 0;
		maxIntervalDistance = 0;
		ptsCount++;
		
		super.load();
		map.addListener(this);
		
	}

	@Override
	public void becomeActive() {
		Log.d("Polyline MapModule", "BecomeActive");
		super.becomeActive();
		// Brings the track up to date with the map's points as soon as the module is active.
		refreshPolyline();
	}

	@Override
	public void unload() {
		map.removeListener(this);
		super.unload();
		Log.d("Polyline MapModule", "unload");
		// Only the open polyline is forgotten, so a later refresh starts a new one while the drawn
		// lines stay listed.
		polyline = null;
	}

	@Override
	public void newGPSPointsReceived() {
		if (LocationService.verbose()) TKLogger.logMsg("Polyline Module - Received new GPS points", TKLogger.kTRACELOCATIONMANAGER);
		refreshPolyline();
		
	}

	@Override
	public void newBlogsReceived() {
	}

	@Override
	public void gpsPointsCleared() {
		clearPolylines();
	}

	@Override
	public void userLocationChanged() {
	}

	@Override
	public void mapRegionChanged() {
		
	}

	@Override
	public void mapTouched() {
	}

	@Override
	public void mapDoubleTouch(MotionEvent ev) {
	}

	public void clearPolylines() {
		// Holds the map lock like doRefreshPolyline, so a refresh cannot run between removing the
		// lines and resetting the statistics; listeners are told after the lock is released.
		synchronized(map) {
			map.removeAllPolylines(polylines);
			polylines = new ArrayList<Polyline>();
			polyline = null;
			lastPolylineAbs = -1;
			lastPointIndex = 0;
			avgIntervalTime = 0;
			maxIntervalDistance = 0;
			ptsCount++;
		}
		fireEvent(EVENT_POLYLINE_CLEARED);
	}

	/**
	 * Safe to call from any thread because polylines are changed only inside the posted work.
	 */
	public void refreshPolyline() {
		UIHelper.runOnMainThread(new Runnable() { public void run() {
			doRefreshPolyline();
		}});
	}
	
	/**
	 * Extends the open polyline with the batch or, if none is open, creates one from it and
	 * records it in polylines; then remembers the batch's last point and tells listeners. A null
	 * or empty batch does nothing and fires nothing; if the map returns no polyline, the next
	 * batch tries again.
	 */
	private void addPointsToCurrentPolyline(ArrayList<LatLng> pointsToAdd, int polylineType) {
		if (pointsToAdd != null && !pointsToAdd.isEmpty()) {
			PolylineOptions newPolylineOptions;
			if (polyline == null) {
				newPolylineOptions = new MapPolyline(pointsToAdd, polylineType).buildPolyline();
				polyline = map.addPolyline(newPolylineOptions);
	
				if (polyline != null) 
					polylines.add(polyline);
			}
			else {
				// The whole point list is read, appended to and written back with setPoints, which
				// redraws the line.
				List<LatLng> points = polyline.getPoints();
				points.addAll(pointsToAdd);
				polyline.setPoints(points);
			}
			mLastPoint = pointsToAdd.get(pointsToAdd.size() - 1);
			fireEvent(EVENT_POINTS_ADDED);
		}
	}


	/**
	 * Calls every listener in registration order; points-added events carry mLastPoint converted
	 * to a Location.
	 */
	private void fireEvent(int event) {
		for (Listener l : listeners) {
			switch (event) {
			case EVENT_POINTS_ADDED:
				l.pointsAdded(MapHelper.latLngToLocation(mLastPoint));
				break;
			case EVENT_POLYLINE_CLEARED:
				l.polylineCleared();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * The segment is its own polyline, never extended later and never made the open one, but it is
	 * listed in polylines so clearing removes it.
	 */
	private void addPointsToBadPolyline(ArrayList<LatLng> badPointsToAdd, int polylineType) {
		if (badPointsToAdd != null && !badPointsToAdd.isEmpty()) {
			PolylineOptions badPolylineOptions;
			
			badPolylineOptions = new MapPolyline(badPointsToAdd, polylineType).buildPolyline();
			Polyline badPolyline = map.addPolyline(badPolylineOptions);

			if (badPolyline != null) 
				polylines.add(badPolyline);
		}
	}

	
	/**
	 * Runs on the main thread under the map lock. Distances are measured from the open polyline's
	 * end; with none open, the first valid point is taken without checks. Any throwable is logged
	 * and swallowed, keeping whatever state was reached.
	 */
	private void doRefreshPolyline() {
		synchronized(map) {
			try {
				if (map.getGpsPoints().getPointsCount() > lastPointIndex) {
					int ptsAdded = 0;
					int ptsIgnored = 0;
					Location lastPoint = null; 

					if (polyline != null) {
						lastPoint = MapHelper.latLngToLocation( polyline.getPoints().get(polyline.getPoints().size() - 1));
					}
					
					LatLng lastPointCoord = null; 
					if (lastPoint != null) {
						lastPointCoord = MapHelper.locationToLatLng(lastPoint); 
					}	

					ArrayList<LatLng> pointsToAdd = new ArrayList<LatLng>();

					for (int i = lastPointIndex; i < map.getGpsPoints().getPointsCount(); i++) {
						DataPoint pt = map.getGpsPoints().getPoint(i);
						Location coord = MapHelper.dataPointToLocation(pt);
						// Points with no location are skipped without moving lastPointIndex.
						if (coord == null){
							ptsIgnored++;
							continue;
						}

						if (lastPointCoord != null && ! MapHelper.areLatLngEqualTo(lastPointCoord, MapHelper.MapPointNull())) {
							float dist = coord.distanceTo(lastPoint); 
							if (dist < MIN_DISTANCE_METERS_BETWEEN_TWO_POLYLINE_POINTS) {
								ptsIgnored++;
								Log.e("Polyline MapModule", "Ignoring point for distance" + dist);
								continue;
							}
							
							// Time since the last accepted point, in abscissa units.
							double timeInterval = pt.getAbscissa() - lastPolylineAbs;									
							
							// Seeds the statistics from the first measured interval, and again
							// whenever the average has fallen to 1 or less, for example after a
							// zero interval.
							if (maxIntervalDistance <= 0 ||
									avgIntervalTime <= 1) {
								avgIntervalTime = timeInterval;
								maxIntervalDistance = dist;
							}
							else {
								
								if (timeInterval > 0 && avgIntervalTime > 1) {			
									Log.d("Polyline MapModule", "Found a hole at "+ptsCount+" avg = "+avgIntervalTime+" interval = "+timeInterval+" distance = "+dist+" maxDist = "+maxIntervalDistance);
									
									TKLogger.logMsg("Polyline MapModule - Found a hole at "+ptsCount+" avg = "+avgIntervalTime+" interval = "+timeInterval+" distance = "+dist+" maxDist = "+maxIntervalDistance, TKLogger.kTRACELOCATIONMANAGER);
								}
								
								// A hole is an interval over five times the average that also
								// covers more ground than any earlier step: with avg 2 and maxDist
								// 30, a point 12 later and 50 m away qualifies. Pending points
								// close the current polyline, a type 1 segment joins its end to
								// the new point, and nulling polyline makes the new point start
								// the next one.
								if (timeInterval > 5*avgIntervalTime &&
										dist > maxIntervalDistance) {
									
									addPointsToCurrentPolyline(pointsToAdd, 0);

									ArrayList<LatLng> badPoints = new ArrayList<LatLng>(2);
									badPoints.add(0, lastPointCoord);
									badPoints.add(1, MapHelper.locationToLatLng(coord));							
									addPointsToBadPolyline(badPoints, 1);
									badPoints.clear();
									
									pointsToAdd.clear();
									
									polyline = null;
								}
								else {									
									if (dist > maxIntervalDistance)
										maxIntervalDistance = dist;
									// Mean weighted by ptsCount: avg 2, ptsCount 3 and interval 4
									// give (2*3+4)/4 = 2.5. A zero interval sets the average to 0,
									// which reseeds it on the next point; a negative one leaves it
									// unchanged.
									if (timeInterval > 0)
										avgIntervalTime = (avgIntervalTime*ptsCount + timeInterval)/(ptsCount+1);
									else if (timeInterval >= 0)
										avgIntervalTime = timeInterval;
								}																
							}
							
							Log.d("Polyline MapModule", "Computed "+ptsCount+" time="+timeInterval+" dist= "+dist+" avg= "+avgIntervalTime+" maxIntervalDistance = "+maxIntervalDistance);
							ptsAdded++;
							ptsCount++;
						}
						// Every point that passes the distance check becomes the new baseline and
						// is queued, whether or not a hole was found.
						lastPoint = coord;
						lastPointCoord = MapHelper.locationToLatLng(lastPoint);
						pointsToAdd.add(lastPointCoord);
						
						lastPolylineAbs=pt.getAbscissa();
						lastPointIndex=i;
					}
					// Flushes the remaining points, extending the open polyline or starting the
					// one a hole left null.
					addPointsToCurrentPolyline(pointsToAdd, 0);
					Log.d("Polyline MapModule", "refresh 2");
				}
			}
			catch (Throwable t) {
					Log.e("Polyline MapModule", "Error in refreshPolyline", t);
			}
		}
	}


	@Override
	public void dispose() {		
		// Forgets the polylines without calling the map, unlike clearPolylines.
		polyline = null;
		if (polylines != null) {
			polylines.clear();
			polylines = null;
		}
		
		super.dispose();
	}


	@Override
	public void blogHighlighted(TKBlogObject blog) {
		
	}


	@Override
	public void blogsUnhighlighted() {
		
	}

}
