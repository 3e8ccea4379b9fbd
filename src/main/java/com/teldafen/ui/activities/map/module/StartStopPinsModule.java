package com.teldafen.ui.activities.map.module;

import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;
import android.view.MotionEvent;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.teldafen.TKApp;
import com.teldafen.activities.UIHelper;
import com.teldafen.models.DataPoint;
import com.teldafen.models.blog.TKBlogObject;
import com.teldafen.models.trip.ITrip;
import com.teldafen.models.trip.Trip;
import com.teldafen.ui.activities.map.MapComponent;
import com.teldafen.ui.activities.map.MapHelper;
import com.teldafen.ui.activities.map.MyMarker;
import com.teldafen.ui.utils.formatters.DateFormatter;
import com.teldafen.utils.ImageHelper;
import com.teldafen.utils.UnitUtils;
import com.teldafen.utils.Utils;
import com.trekea.androidapp.R;

import java.util.ArrayList;

/**
 * Keeps the start and end pins of the traced line. Marker options are kept between refreshes, so a
 * refresh only moves them and rewrites their snippets.
 */
public class StartStopPinsModule extends BaseMapModule implements MapComponent.Listener, Trip.Listener
{
	
	// View & data
	private ITrip trip;
	
	// marker options
	private MarkerOptions endMarkerOptions;
	private MarkerOptions startMarkerOptions;
	/**
	 * Index of the GPS point last used for the end pin. It starts at 0, so a buffer holding
	 * exactly one point gives no end pin.
	 */
	private int mEndPointGPSIndex = 0;
	
	// corresponding markers
	private MyMarker endMarker;
	private MyMarker startMarker;
	
	/**
	 * Abscissas of the start and end points, passed with each marker to addMarker.
	 */
	private double endAbs,startAbs;
	
	
	// icons :
	private static int ICON_SIZE = -1;
	private static final int ICON_SIZE_DP = 18;
	/**
	 * The icons are static, so all instances share them. The end icon is reloaded when an
	 * instance needs a different mEndIconResId than the one it was last loaded from.
	 */
	private static Bitmap endIcon;
	private static int endIconResId;
	private static Bitmap startIcon;
	
	// display options :
	private boolean mShowStart = true;
	private boolean mShowEnd = true;
	private int mEndIconResId = R.drawable.marker_end;
	
	
	/**
	 * Used to manage the start and end pins displayed on the traced line
	 */
	public StartStopPinsModule(ITrip trip){
		this.trip = trip;
	}

	/**
	 * Sets whether or not the trip start point should be displayed
	 * @param showStart
	 */
	public void setShowStart(boolean showStart){
		mShowStart = showStart;
	}
	
	/**
	 * Sets whether or not the trip end point should be displayed
	 * @param showend
	 */
	public void setShowend(boolean showend) {
		mShowEnd = showend;
	}
	
	/**
	 * Use this to set another icon resource (ex : runner icon for currently tracked trips)
	 * @param id
	 */
	public void setEndIconResId(int id){
		mEndIconResId = id;
	}

	/* (non-Javadoc)
	 * @see com.teldafen.ui.activities.map.module.BaseMapModule#getModuleName()
	 */
	@Override
	public String getModuleName() {
		return "StartStopPinsModule";
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.teldafen.ui.activities.map.module.BaseMapModule#becomeActive()
	 */
	@Override
	public void becomeActive(){
		super.becomeActive();
		
		// we need to listen to new data arrived
		map.addListener(this);
	}
	
	/* (non-Javadoc)
	 * @see com.teldafen.ui.activities.map.module.BaseMapModule#becomeInactive()
	 */
	@Override
	public void becomeInactive(){
		super.becomeInactive();
		
		map.removeListener(this);
	}
	

	/**
	 * Sets the trip displayed within this view
	 * @param trip
	 */
	public void setTrip(Trip trip) {
		// Unregister from the previous trip before swapping, or it would keep calling tripModified
		// here. Only Trip instances take listeners, so a trip given to the constructor is never
		// registered.
		if(this.trip != null && this.trip instanceof Trip){
			((Trip)this.trip).removeListener(this);
		}
		
		this.trip = trip;
		mEndPointGPSIndex = -1;
		
		if(this.trip != null && this.trip instanceof Trip){
			((Trip)this.trip).addListener(this);
		}
		refreshPins();

	}
	
	/**
	 * Refreshes the pins on the map : creates new ones and call the UI Thread to display them
	 * at the right moment
	 */
	private void refreshPins(){
		// _refreshPins touches map markers, so it always runs on the main thread.
		UIHelper.runOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				_refreshPins();
			}
		});
	}

	/**
	 * Refreshes the pins on the map : creates new ones
	 */
	private void _refreshPins() {
		// With no map yet, nothing is built; the next new-points event or trip change retries.
		if(map.getMap() == null) return;
		
		
		// Computed once and shared, like the icons that are scaled to it.
		if (ICON_SIZE == -1){
			ICON_SIZE = Math.round(ImageHelper.dpToPx(ICON_SIZE_DP));
		}

		// update start location if necessary
		if(trip != null && map.getGpsPoints() != null && map.getGpsPoints().getPoints().size() > 0){
			// The start pin follows point 0. Once the start marker is added it is not moved; only
			// its options change until it is re-added.
			DataPoint pt = map.getGpsPoints().getPoint(0);

			startAbs = pt.getAbscissa();
			Location priorLocation = Utils.locationFromDataPoint(pt);
				
			if(startMarkerOptions == null) {
				startMarkerOptions = new MarkerOptions();
				startMarkerOptions.draggable(false);
				startMarkerOptions.visible(true);
				startMarkerOptions.anchor(0.5f, 0.5f);
				startMarkerOptions.title(TKApp.getStr(R.string.blog_start));

				if (startIcon == null) startIcon = ImageHelper.loadAndScalePictureToFill(R.drawable.marker_start,ICON_SIZE,ICON_SIZE);
				startMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(startIcon));
			}
					
			startMarkerOptions.position(MapHelper.locationToLatLng(priorLocation));

			startMarkerOptions.snippet(
					  TKApp.getStr(R.string.date) + " = " +  DateFormatter.formatAutoDate(pt.getAbscissa())
					  + "\n" + TKApp.getStr(R.string.altitude) + " = " +  UnitUtils.formatAltitudeFromLocation(priorLocation)
					  + "\n" + TKApp.getStr(R.string.speed) +  " = " +  UnitUtils.formatSpeedFromLocation(priorLocation)
							);				
		
		}
		
		// The end pin is only built for trips that are not current.
		if(trip != null && !trip.isCurrent()){
			ArrayList<DataPoint> points = (map.getGpsPoints()==null ? null : map.getGpsPoints().getPoints());
			int size = (points==null ? 0 : points.size());
			
			// Rebuild only when the point count changed. For example, if the last build used index
			// 9 and there are now 12 points, the pin moves to index 11.
			if (size > 0 && size != mEndPointGPSIndex + 1) {
				// we only update the list of markers if the user has walked for at least 1 pt : 
				mEndPointGPSIndex = size -1;
				DataPoint pt = points.get(mEndPointGPSIndex);
				endAbs = pt.getAbscissa();
				Location priorLocation = Utils.locationFromDataPoint(pt);
					
				if(endMarkerOptions == null) {
					endMarkerOptions = new MarkerOptions();
					endMarkerOptions.draggable(false);
					endMarkerOptions.visible(true);
					endMarkerOptions.anchor(0.5f, 0.5f);
					endMarkerOptions.title(TKApp.getStr(R.string.blog_end));
					
					if (endIcon == null || endIconResId != mEndIconResId) {
						endIcon = ImageHelper.loadAndScalePictureToFill(mEndIconResId,ICON_SIZE,ICON_SIZE);
						endIconResId = mEndIconResId;
					}
					endMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(endIcon));
				}
						
				endMarkerOptions.position(MapHelper.locationToLatLng(priorLocation));

			   	endMarkerOptions.snippet(
					  TKApp.getStr(R.string.date) + " = " +  DateFormatter.formatDate(pt.getAbscissa())
					  + "\n" + TKApp.getStr(R.string.altitude) + " = " +  UnitUtils.formatAltitudeFromLocation(priorLocation)
					  + "\n" + TKApp.getStr(R.string.speed) +  " = " +  UnitUtils.formatSpeedFromLocation(priorLocation)
							);
			   	
			   	// remove the previous end marker, it will be re-added at the new position
				if(endMarker != null){
					// Dropping the old marker lets updateDisplay re-add it from the updated
					// options.
					map.removeMarker(endMarker);
					endMarker = null;
				}
				
	
			}
			
		}
		
		// display the icons on the map , after all were computed
		updateDisplay(true);
	}
	
	/**
	 * Hides both pins and also discards their options.
	 */
	public void clear() {
		updateDisplay(false);
	}
	
	/**
	 * Shows or hides the start and end markers on the traced line :
	 * adds missing markers when shown, removes them when hidden
	 */
	public void updateDisplay(final boolean show){
		// need to update the map from UI Thread :
		UIHelper.runOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				// Locks the same map object that TripDataProviderModule.refresh locks while
				// reading points.
				synchronized(map){
					if(show && mShowStart) {
						if (startMarker == null && startMarkerOptions != null){
							Log.i("Markers","Add start marker at location " + startMarkerOptions.getPosition().latitude + "," + startMarkerOptions.getPosition().longitude);
							startMarker = map.addMarker(startMarkerOptions,startAbs);							
						}
						
					}
					else{
						// Hiding also drops the options, so the pin can only come back after a
						// refresh rebuilds them.
						if(startMarker != null) map.removeMarker(startMarker);
						startMarker = null;
						startMarkerOptions = null;							
					}
					
					if(show && mShowEnd){
						if (endMarker == null && endMarkerOptions != null) {
							Log.i("Markers","Add end marker at location " + endMarkerOptions.getPosition().latitude + "," + endMarkerOptions.getPosition().longitude);
							endMarker = map.addMarker(endMarkerOptions,endAbs);
						}					
					}
					else{
						if(endMarker != null) map.removeMarker(endMarker);
						endMarker = null;
						// mEndPointGPSIndex is not reset here, so the end pin is not rebuilt until
						// the point count changes again.
						endMarkerOptions = null;							
					}
	
						
				}
			}
		});
		
	
	}
	
	public void bringPinsToFront() {
		
	}

	/**
	 * Cleaning up time : release markers and options to avoid memory leaks
	 */
	@Override
	public void dispose(){
		// References are dropped without removing the markers from the map.
		if(startMarker != null){
			startMarker = null;
		}
		
		if(startMarkerOptions != null){
			startMarkerOptions = null;
		}

		
		if(endMarker != null){
			endMarker = null;
		}
		
		if(endMarkerOptions != null){
			endMarkerOptions = null;
		}
		
		super.dispose();
	}

	/* (non-Javadoc)
	 * @see com.teldafen.ui.activities.map.MapComponent.Listener#userLocationChanged()
	 */
	@Override
	public void userLocationChanged() {

	}

	/* (non-Javadoc)
	 * @see com.teldafen.ui.activities.map.MapComponent.Listener#newGPSPointsReceived()
	 */
	@Override
	public void newGPSPointsReceived() {
		// time to update the icons
		refreshPins();
	}

	/* (non-Javadoc)
	 * @see com.teldafen.ui.activities.map.MapComponent.Listener#newBlogsReceived()
	 */
	@Override
	public void newBlogsReceived() {

	}

	/* (non-Javadoc)
	 * @see com.teldafen.ui.activities.map.MapComponent.Listener#gpsPointsCleared()
	 */
	@Override
	public void gpsPointsCleared() {

	}

	/* (non-Javadoc)
	 * @see com.teldafen.ui.activities.map.MapComponent.Listener#mapRegionChanged()
	 */
	@Override
	public void mapRegionChanged() {

	}

	/* (non-Javadoc)
	 * @see com.teldafen.ui.activities.map.MapComponent.Listener#mapTouched()
	 */
	@Override
	public void mapTouched() {

	}

	/* (non-Javadoc)
	 * @see com.teldafen.ui.activities.map.MapComponent.Listener#mapDoubleTouch(android.view.MotionEvent)
	 */
	@Override
	public void mapDoubleTouch(MotionEvent ev) {

	}
	
	/* (non-Javadoc)
	 * @see com.teldafen.models.trip.Trip.Listener#tripModified()
	 */
	@Override
	public void tripModified() {
		// A trip change can move the first or last point, so the pins are recomputed.
		refreshPins();
		
	}

	/* (non-Javadoc)
	 * @see com.teldafen.ui.activities.map.MapComponent.Listener#blogHighlighted(com.teldafen.models.blog.TKBlogObject)
	 */
	@Override
	public void blogHighlighted(TKBlogObject blog) {

	}

	/* (non-Javadoc)
	 * @see com.teldafen.ui.activities.map.MapComponent.Listener#blogsUnhighlighted()
	 */
	@Override
	public void blogsUnhighlighted() {
		
	}

}
