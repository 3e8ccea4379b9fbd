/*
 * Tracks statistics for the trip drawn on the map: path length, bounding region, and the first and
 * last locations among the map's GPS points. Subclasses fetch data in loadData and pass it to
 * displayGPS and displayBlogs, which add it to the map on the main thread. After load, a map
 * listener calls refresh when new GPS points arrive, and clear when they are cleared. refresh
 * reads only the points past lastPointIndex, so the statistics grow incrementally.
 */
package com.teldafen.ui.activities.map.module;

import android.location.Location;
import android.view.MotionEvent;

import com.google.android.gms.maps.model.LatLng;
import com.teldafen.activities.UIHelper;
import com.teldafen.models.DataBuffer;
import com.teldafen.models.DataPoint;
import com.teldafen.models.TKLogger;
import com.teldafen.models.blog.TKBlogObject;
import com.teldafen.service.LocationService;
import com.teldafen.ui.activities.map.MapComponent;
import com.teldafen.ui.activities.map.MapHelper;
import com.teldafen.ui.activities.map.MapRegion;

import java.util.ArrayList;

public abstract class TripDataProviderModule extends BaseMapModule
{
	
	
	// DATA
	// displays trip region
	private MapRegion tripRegion = new MapRegion();
	/**
	 * Sum in metres of the distances between consecutive points read so far; the first point adds
	 * nothing because lastPoint is still the null sentinel.
	 */
	private double tripDistance = 0.0;
	/**
	 * Index of the next GPS point refresh will read from the map buffer; every point below it has
	 * already been counted.
	 */
	private int lastPointIndex;
	private Location firstLoc = null;
	private Location lastLoc = null;
	/**
	 * Starts as the MapPointNull sentinel rather than null, and refresh compares against it to
	 * skip the distance step for the very first point.
	 */
	private LatLng lastPoint = MapHelper.MapPointNull();
	private MapComponent.Listener listener;


	/* (non-Javadoc)
	 * @see com.teldafen.ui.activities.map.module.BaseMapModule#getModuleName()
	 */
	@Override
	public String getModuleName() {
		return "TripDataProviderModule";
	}
		
	
	@Override
	public void load() {
		super.load();
		
		// The guard keeps repeated load calls from registering a second listener, which would
		// deliver every map event to this module twice.
		if (listener == null) {
			listener = new MapComponent.Listener() {
				
				@Override
				public void userLocationChanged() {
					
				}
				
				@Override
				public void newGPSPointsReceived() {
					refresh();
				}
				
				@Override
				public void newBlogsReceived() {
					
				}
				
				@Override
				public void mapRegionChanged() {
					
				}
				
				@Override
				public void gpsPointsCleared() {
					clear();
					
				}
				
				@Override
				public void mapTouched() {
					
				}
				
				@Override
				public void mapDoubleTouch(MotionEvent ev) {
					
				}

				@Override
				public void blogHighlighted(TKBlogObject blog) {
					
				}


				@Override
				public void blogsUnhighlighted() {
					
				}
			};
			
			map.addListener(listener);
		}
		
	}

	
	

	/* -------------------------------------------------------------------------------------------------------------------- */
	/*												PRE-PROCESSING													 		*/
	/*           																											*/	
	/* -------------------------------------------------------------------------------------------------------------------- */	
	// use this to cascade loading : you may need to chain operations
	public abstract boolean loadData();
	
	
	
	
	
	
	/* -------------------------------------------------------------------------------------------------------------------- */
	/*												POST-PROCESSING													 		*/
	/*           																											*/	
	/* -------------------------------------------------------------------------------------------------------------------- */
	
	public void showFullTripRegion(boolean animated){
		showFullTripRegion(animated, false);
	}
	
	/**
	 * Posts to the main thread; ignoreNullRegion goes unchanged to map.showRegion, and the
	 * one-argument overload passes false.
	 */
	public void showFullTripRegion(final boolean animated, final boolean ignoreNullRegion) {
		UIHelper.runOnMainThread(new Runnable(){
			public void run(){
				doShowTripRegion(animated, ignoreNullRegion);
			}
		});
	}

	private void doShowTripRegion(boolean anim, boolean ignoreNullRegion)
	{
		map.showRegion(tripRegion,anim, ignoreNullRegion);
	}
	

	private void updateTripRegionWithCoordinates(Location coord) {
		tripRegion.include(MapHelper.locationToLatLng(coord));
	}
	
	public double getTripDistance(){
		return tripDistance;
	}

	
	public void clear(){
		// reset all :
		firstLoc = null;
		lastLoc = null;
		tripDistance = 0.0d;
		// A fresh region replaces the old one, so points counted before the clear no longer widen
		// the bounds.
		tripRegion = new MapRegion();		
		lastPoint = MapHelper.MapPointNull();
		// Back to 0 so the next refresh reads the emptied buffer from its first point.
		lastPointIndex = 0;
		
		map.clearGPSPoint();
		map.clearBlogs();	
	}
	
	public void displayGPS(final DataBuffer buf){
		if(LocationService.verbose()){
			TKLogger.logMsg("MapComponent displayGPS will add point ? " + (buf != null && buf.getPointsCount() > 0),TKLogger.kTRACELOCATIONMANAGER);
		}
		// Null or empty buffers return here, before anything is posted to the main thread.
		if(buf == null || buf.getPointsCount() == 0) return;
		

		// need to update the map from UI Thread :
		UIHelper.runOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				map.addGPSPoints(buf);
			}
		});
	}
	
	public void displayBlogs(final ArrayList<TKBlogObject> newBlogs){
		if(newBlogs == null || newBlogs.size() == 0) return;

		// need to update the map from UI Thread :
		UIHelper.runOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				map.addBlogs(newBlogs);
			}
		});
		
	}


	public void refresh(){	
		// Locks the map object, the same monitor the pin module holds while adding markers;
		// getGpsPoints() must return a buffer, since it is read here without a null check.
		synchronized(map){			
			// read new points
			while(lastPointIndex < map.getGpsPoints().getPointsCount()){
				DataPoint pt = map.getGpsPoints().getPoints().get(lastPointIndex);
				
				Location coord = MapHelper.dataPointToLocation(pt);
				
				// update distance :
				if(lastPoint != null && !MapHelper.areLatLngEqualTo(lastPoint,MapHelper.MapPointNull())){
					Location gLastPoint = MapHelper.latLngToLocation(lastPoint);
					double dist = MapHelper.distanceMetersBetweenCoordinatesAndCoordinates(coord, gLastPoint);
					// Example: points A, B, C with A to B 120 m and B to C 80 m give 0 + 120 + 80
					// = 200 m, whether they arrive in one refresh or across two.
					tripDistance += dist;

				}
				
				lastPoint = MapHelper.locationToLatLng(coord);
	
				// update Region:
				updateTripRegionWithCoordinates(coord);
				
				if(firstLoc == null) {
					firstLoc = coord;
				}
				
				lastLoc = coord;
				
				lastPointIndex++;		
				
			}
		}
	}
	
	public Location getStartLocation() {
		return firstLoc;
	}
	
	public Location getEndLocation() {
		return lastLoc;
	}
	


}
