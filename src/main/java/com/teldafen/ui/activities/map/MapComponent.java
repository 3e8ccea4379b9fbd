/*
 * Hosts a Google map inside a fragment and lets the rest of the app drive it, listen to it and
 * plug modules into it. onCreateView wraps the map's own view in a touch-tracking FrameLayout, and
 * setUpMapIfNeeded configures the map once it is available. From then on, camera changes and
 * touches are turned into integer event codes that fireEvent dispatches to the registered Listener
 * objects. GPS points and blogs are kept in this fragment; adding or clearing them also raises
 * events, and clearing blogs is reported through newBlogsReceived. Modules get the map in
 * addModule and are then driven through load, setActive, mapVisibilityChangedTo and unload. The
 * touch wrapper and the camera listener share the mMapIsTouched flag.
 */
package com.teldafen.ui.activities.map;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.teldafen.activities.UIHelper;
import com.teldafen.models.DataBuffer;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.TKLogger;
import com.teldafen.models.acq.LocationManager;
import com.teldafen.models.blog.TKBlogObject;
import com.teldafen.service.LocationService;
import com.teldafen.utils.ImageHelper;
import com.trekea.androidapp.R;

import java.util.ArrayList;
import java.util.Collection;

/**
 * getMap() from the base fragment returns null until the map is available, so most methods here
 * check it and do nothing (or return null) without a map.
 */
public class MapComponent extends SupportMapFragment
{
	private static final String TAG = MapComponent.class.getSimpleName();

	/**
	 * Zoom applied only the first time centerMapOnLocation runs, or again after resetInitialZoom.
	 */
	final int INITIAL_ZOOM_LEVEL = 17;
	/**
	 * Padding in dp around bounds shown by showRegion; dpToPx converts it and Math.round makes it
	 * the int pixel count the camera update needs.
	 */
	final int FULL_TRIP_VIEW_MARGIN = 50;
	 
	final double MAP_NO_POSITION_ZOOM = 150.0;
		
	final int TRIP_REVIEW_MINIMUM_ZOOM_LEVEL = 15;
	final int TRIP_REVIEW_MINIMUM_DISTANCE = 300;

	/**
	 * Event codes understood by fireEvent; each one maps to exactly one Listener method, and only
	 * codes 6 and 7 carry an argument.
	 */
	public static final int EVENT__NEW_GPS_POINTS_RECEIVED = 0;
	public static final int EVENT__NEW_BLOGS_RECEIVED = 1;
	public static final int EVENT__GPS_POINTS_CLEARED = 2;
	
	public static final int EVENT__USER_LOCATION_CHANGED = 3;
	public static final int EVENT__MAP_REGION_CHANGED = 4;
	public static final int EVENT__MAP_TOUCHED = 5;
	
	public static final int EVENT__MAP_DOUBLE_TOUCHED = 6;
	public static final int EVENT__BLOG_SELECTED = 7;
	public static final int EVENT__BLOGS_UNSELECTED = 8;
	
	// == == == == == ==== == == == == == == == events == == == ==== == == == == == == == == == == ==
    final String MapEvent_GPSPointsAdded = "map.GPSPointsAdded";
    final String MapEvent_GPSPointsCleared = "map.GPSPointsCleared";
    final String MapEvent_BlogsAdded = "map.BlogsAdded";
    final String MapEvent_BlogsCleared = "map.BlogsCleared";
    final String MapEvent_BlogSelected = "map.BlogSelected";
    final String MapEvent_UserDraggedMap = "map.UserDraggedMap";
    final String MapEvent_RegionChanged = "map.RegionChanged";
    final String MapEvent_UserLocationChanged = "map.UserLocationChanged";
    final String MapEvent_AnnotationsChanged = "map.AnnotationsChanged";
    final String MapEvent_MapTypeChanged = "map.MapTypeChanged";
    final String MapEvent_MapCleared = "map.MapCleared";
	final String MapEvent_CloseOptions = "map.CloseOptions";
	final String MapEvent_OptionsClosed = "map.OptionsClosed";
	// == == == == == ==== == == == == == == == events == == == ==== == == == == == == == == == == ==
	
	public interface Listener
	{
		/**
		 * Callbacks are invoked synchronously by fireEvent while it holds the listeners lock, on
		 * whatever thread raised the event, in registration order.
		 */
		void newGPSPointsReceived();
		void newBlogsReceived();
		void gpsPointsCleared();
		void userLocationChanged();
		void mapRegionChanged();
		void mapTouched();
		void mapDoubleTouch(MotionEvent event);
		void blogHighlighted(TKBlogObject pp);
		void blogsUnhighlighted();
	}

	/**
	 * Written by setViewVisible and pushed to modules only when notifyMapVisibilityChanged is
	 * called.
	 */
	private boolean viewVisible;
	private boolean mapActive;
	private boolean rotable;

	private int currentZoomLevel;
	private boolean mapReady;
	private double currentRotationAngle;
	private int selectedBlogIndex;

	/**
	 * Set by initSurfaceView; if several SurfaceViews exist, the last one found in the depth-first
	 * walk wins, and it stays null if there are none, which setMapActive checks.
	 */
	private SurfaceView surfaceView;

	// holds the view created by the base class, since "getView()" has been
	// overridden to return it instead of the TouchableWrapper instance
	private View originalContentView;
	/**
	 * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL in TouchableWrapper; the camera
	 * listener reads it to tell finger-driven camera moves apart from programmatic ones.
	 */
	private boolean mMapIsTouched;
	private MyMarker highlightedMarker;

	/**
	 * Cached by setUpMapIfNeeded; once non-null the one-time map configuration is never repeated.
	 */
	private GoogleMap mMap;
	
	private ArrayList<Listener> listeners;
	/**
	 * Set to null by dispose; addGPSPoints rebuilds it from the incoming buffer's sizes.
	 */
	private DataBuffer gpsPoints;
	private ArrayList<MapModule> modules;
	private ArrayList<TKBlogObject> blogs;
	/**
	 * False until a first centering has applied INITIAL_ZOOM_LEVEL; later centerings keep the
	 * user's zoom.
	 */
	private boolean initialZoomSet;
	
	public MapComponent()
	{
		Log.d(TAG, "MapComponent loaded");
		
		listeners = new ArrayList<Listener>();
		gpsPoints = new DataBuffer(5, 0);
		modules = new ArrayList<MapModule>();
		blogs = new ArrayList<TKBlogObject>();
		initialZoomSet = false;
		
		setMapReady(false);
		// The tag stays -1 until a caller assigns one through setMapTag.
		setMapTag(-1);
	}


	/**
	 * The fragment's root becomes the TouchableWrapper, with the base class view as its only
	 * child, so every touch passes through the wrapper before reaching the map.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
	{
		// save the view created by the base class
		originalContentView = super.onCreateView(inflater, parent, savedInstanceState);
		View root = originalContentView;

		// ------ create a wrapper view that will allow us to intercept touch event !!!
		initSurfaceView((ViewGroup) root);

		TouchableWrapper mTouchView = new TouchableWrapper(getActivity());
		mTouchView.addView(root);

		return mTouchView;
	}

	/**
	 * Because this returns the inner view, getView().getParent() is the TouchableWrapper, which is
	 * what addView and removeView cast to FrameLayout; it is null before onCreateView.
	 */
	@Override
    public View getView()
	{
		return originalContentView;
	}

	/**
	 * Walks the view tree depth first, recursing into each ViewGroup, and puts every SurfaceView
	 * it meets behind the window instead of on top of it; the holder callbacks only log.
	 */
	private void initSurfaceView(ViewGroup group)
	{
		int count = group.getChildCount();
		for (int i = 0; i < count; i++)
		{
			View objView = group.getChildAt(i);
			if (objView instanceof ViewGroup)
			{
				initSurfaceView((ViewGroup) objView);
			}
			else
			{
				if (objView instanceof SurfaceView)
				{
					Log.d(TAG, "SurfaceView found");
					surfaceView = (SurfaceView) objView;
					surfaceView.setZOrderOnTop(false);
					surfaceView.setZOrderMediaOverlay(false);
					surfaceView.getHolder().addCallback(new SurfaceHolder.Callback()
					{
						@Override
						public void surfaceDestroyed(SurfaceHolder surfaceHolder)
						{
							Log.e(TAG, "surfaceDestroyed");
						}

						@Override
						public void surfaceCreated(SurfaceHolder surfaceHolder)
						{
							Log.e(TAG, "surfaceCreated");
						}

						@Override
						public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int j, int k)
						{
							Log.e(TAG, "surfaceChanged");
						}
					});
				}
			}
		}
	}

	/**
	 * Each camera change raises MAP_REGION_CHANGED, and also MAP_TOUCHED while a finger is down,
	 * so moves started by code after the finger is lifted report only the region change.
	 */
	private void iniForTouchEvents()
	{
		GoogleMap map = getMap();
		if (map != null)
			map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()
		{
			@Override
			public void onCameraChange(CameraPosition cameraPosition)
			{
				fireEvent(EVENT__MAP_REGION_CHANGED);
				
				if (mMapIsTouched)
					fireEvent(EVENT__MAP_TOUCHED);
			}
		});
	}

	/**
	 * The next centerMapOnLocation call zooms to INITIAL_ZOOM_LEVEL again.
	 */
	public void resetInitialZoom()
	{
		setInitialZoomSet(false);
	}
	
	public void setInitialZoomSet(boolean val)
	{
		this.initialZoomSet = val;
	}
	private int tag;

	public int getMapTag()
	{
		return tag;
	}

	public void setMapTag(int tag)
	{
		this.tag = tag;
	}

	/**
	 * Relies on getView(), so it only works after onCreateView has run.
	 */
	public Context getContext()
	{
		return getView().getContext();
	}

	public void setMapType(int type)
	{		
		GoogleMap map = getMap();
		if (map != null)
			map.setMapType(type);
		
	}
	
	/**
	 * If getMap() is still null, nothing is set and mMap stays null, so a later call retries; the
	 * first call that gets a map marks it ready, installs the camera listener and applies the UI
	 * settings.
	 */
	public void setUpMapIfNeeded() {
		if (mMap == null)
		{
	        mMap = getMap();
	        if (mMap != null)
	        {	        	
	        	setMapReady(true);
	        	
	        	iniForTouchEvents();
	        	
	        	setMapType(SettingsUtils.getMapType());
	            getMap().getUiSettings().setAllGesturesEnabled(true);
	            getMap().getUiSettings().setCompassEnabled(true);
	            getMap().getUiSettings().setZoomControlsEnabled(true);
	            getMap().setIndoorEnabled(true);
	            getMap().setTrafficEnabled(false);
	            getMap().setInfoWindowAdapter(new MyInfoWindowAdapter(getActivity().getLayoutInflater()));
	        }
		}    
	}

	public boolean isRotable()
	{
		return rotable;
	}

	/**
	 * Both steps may raise events: clearBlogs always raises BLOGS_UNSELECTED, and clearGPSPoint
	 * raises GPS_POINTS_CLEARED only when there were points.
	 */
	public void clearMap()
	{
		clearBlogs();
		clearGPSPoint();
	}

	public void setViewVisible(boolean val)
	{
		Log.d(TAG, "setViewvisible " + val);
		this.viewVisible = val;
		if (!this.viewVisible)
		{

		}
	}

	/**
	 * Uses the Location copy constructor, so callers can change the returned object without
	 * touching the LocationManager's value.
	 */
	public Location getCurrentUserLocation()
	{
		return new Location(LocationManager.getCurrentLocation());
	}

	/**
	 * @return
	 * The MapRegion that is currently displayed,
	 * based on the camera position.
	 */
	public MapRegion getCurrentMapRegion()
	{
		GoogleMap map = getMap();
		return new MapRegion(
				getCurrentMapCenter(),
				((map == null)? -1 : map.getCameraPosition().zoom));
	}


	/**
	 * @return
	 * The center LatLng point of the bounded region displayed by the map
	 * based on its visibility.
	 */
	public LatLng getCurrentMapCenter()
	{		
		VisibleRegion visRegions = getMapVisibleRegion();		
		LatLngBounds bounds = (visRegions == null)? null : visRegions.latLngBounds;		
		return MapHelper.getRegionCenter(bounds);
	}	
	
	/**
	 * @return
	 * The visible region of the GoogleMap at present moment.
	 * The region is based on the map visibility and the display frame of the device.
	 */
	public VisibleRegion getMapVisibleRegion()
	{
		GoogleMap map = getMap();
		return (map == null)?
				null :
					map.getProjection().getVisibleRegion();
	}

	public void showRegion(MapRegion region, boolean animated)
	{
		showRegion(region, animated, false);
	}
	
	/**
	 * Precedence is bounds, then center with a zoom of 0 or more, then center alone, then a reset
	 * to the whole world unless ignoreNullRegion is true; region itself must not be null.
	 */
	public void showRegion(MapRegion region, boolean animated, boolean ignoreNullRegion)
	{
		GoogleMap map = getMap();
		if (map != null)
		{
			if (region.getRegion() != null)
			{
				if (animated == true)
				{
					// For example, on a screen where one dp is two pixels, the 50 dp margin
					// becomes 100 px of padding around the bounds.
					map.animateCamera(CameraUpdateFactory.newLatLngBounds(region.getRegion(), Math.round(ImageHelper.dpToPx(FULL_TRIP_VIEW_MARGIN))));
				}
				else
					map.moveCamera(CameraUpdateFactory.newLatLngBounds(region.getRegion(), Math.round(ImageHelper.dpToPx(FULL_TRIP_VIEW_MARGIN))));
			}
			else if (region.getCenter() != null && region.zoomLevel >= 0)
			{
				if (animated == true)
					map.animateCamera(CameraUpdateFactory.newLatLngZoom(region.getCenter(), (float)region.zoomLevel));
				else
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(region.getCenter(), (float)region.zoomLevel));
			}
			else if (region.getCenter() != null)
			{
				if (animated == true)
					map.animateCamera(CameraUpdateFactory.newLatLng(region.getCenter()));
				else
					map.moveCamera(CameraUpdateFactory.newLatLng(region.getCenter()));
			}
			else
			{
				if (ignoreNullRegion == false)
					resetToAllWorld(animated);
			}
		}
	}

	/**
	 * Center (0,0) at zoom 2 takes showRegion's center-and-zoom branch, so this cannot loop back
	 * into another world reset.
	 */
	public void resetToAllWorld(boolean animated)
	{
		MapRegion region = new MapRegion(new LatLng(0, 0), 2);
		showRegion(region, animated);
	}

	/**
	 * Posted to the main thread because views can only be changed there; the view is detached
	 * first since Android refuses to add a view that still has a parent, then it is stacked over
	 * the map in the wrapper.
	 */
	public void addView(final View view)
	{
		UIHelper.runOnMainThread(
				new Runnable() {

					@Override
					public void run() {
						Log.d(TAG, "Add view "+view.getClass().getName());
						if (view.getParent() != null)
							((ViewGroup)view.getParent()).removeView(view);
						((FrameLayout) getView().getParent()).addView(view);
					}

				});
	}

	public void removeView(final View view)
	{
		UIHelper.runOnMainThread(
				new Runnable() {

					@Override
					public void run() {
						Log.d(TAG, "Remove view "+view.getClass().getName());
						((FrameLayout) getView().getParent()).removeView(view);
					}

				});
	}

	/**
	 * With showActivity true the blog is announced through highlightBlog; with it false and
	 * highlight true, all blogs are only unhighlighted; centering is animated and happens only
	 * when the blog has a location.
	 */
	public void centerOnBlogAndShow(TKBlogObject pp, boolean showActivity, boolean highlight)
	{
		if (pp == null)
			return;

		if (pp.hasLocation())
			centerMapOnLocation(pp.getLocation(), true);

		if (showActivity == true)
			highlightBlog(pp, highlight);
		else if (highlight)
			unhighlightBlogs();
	}

	/**
	 * Highlights the given blog, after unhighlighting the others if requested.
	 * The blog can be null, in which case nothing is highlighted.
	 */
	public void highlightBlog(TKBlogObject pp, boolean highlight)
	{
		if (highlight)
			unhighlightBlogs();

		if (pp != null && pp.hasLocation())
		{
			Log.d(TAG, "Highlight blog at "+pp.getAbscissa());
			fireEvent(EVENT__BLOG_SELECTED, pp);
		}
	}

	public void unhighlightBlogs()
	{
		Log.d(TAG, "Unhighlight all blogs");
		fireEvent(EVENT__BLOGS_UNSELECTED);
	}

	public void resetMapRotation()
	{
		resetMapRotation(true);
	}

	public void resetMapRotation(boolean animated)
	{
		resetMapRotationForce(animated, false);
	}

	public void resetMapRotationForce(boolean animated, boolean force)
	{
	}

	public void roateMapAnimated(float rotation, boolean animated)
	{
	}

	public void rotateMapAnimated(float rotation, boolean animated)
	{
	}

	public void rotateMapAnimationDuration(float degrees, int duration)
	{
	}

	public void centerMapOnLocation(Location loc, boolean animated)
	{	
		if (loc != null)
			centerMapOnLocation(MapHelper.locationToLatLng(loc), animated);
	}

	/**
	 * pt must not be null. The first call zooms to 17; when animated, the flag is set only in
	 * onFinish, so a cancelled animation leaves the next call applying the zoom again.
	 */
	public void centerMapOnLocation(LatLng pt, boolean animated)
	{
		Log.d(TAG, "Center map on location "+pt.latitude+","+pt.longitude);
		
		GoogleMap map = getMap();
		
		if (map != null)
		{
			if (initialZoomSet)
			{
				if (animated)
					map.animateCamera(CameraUpdateFactory.newLatLng(pt));
				else
					map.moveCamera(CameraUpdateFactory.newLatLng(pt));
			}
			else
			{
				if (animated)
					map.animateCamera(CameraUpdateFactory.newLatLngZoom(pt, INITIAL_ZOOM_LEVEL), new GoogleMap.CancelableCallback()
					{
						public void onFinish()
						{
							initialZoomSet = true;
						}

						public void onCancel()
						{ }
					});
				else
				{
		            map.moveCamera(CameraUpdateFactory.newLatLngZoom(pt, INITIAL_ZOOM_LEVEL));
		            initialZoomSet = true;
				}
			}
	    }
	}

	/**
	 * Keeps the current camera target and changes the zoom; a negative zoomLevel moves to that
	 * same center and leaves the zoom unchanged.
	 */
	public void setZoomLevelCenter(int zoomLevel, boolean animated)
	{
		MapRegion region = new MapRegion(getMapCenter(),zoomLevel);
		showRegion(region, animated);
	}

	public LatLng getMapCenter()
	{
		GoogleMap map = getMap();
		return (map == null)?
				null :
					map.getCameraPosition().target;
	}

	/**
	 * The event is raised even when newPts holds no points; listeners read the accumulated points
	 * through getGpsPoints.
	 */
	public void addGPSPoints(DataBuffer newPts)
	{
		if (LocationService.verbose())
			TKLogger.logMsg("MapComponent - received " + newPts.getPointsCount() + " new GPS points", TKLogger.kTRACELOCATIONMANAGER);

		if (gpsPoints == null)
		{
			gpsPoints = DataBuffer.bufferWithPointSizeAndObjectSize(newPts.getPointSize(), newPts.getObjectSize());
		}

		gpsPoints.appendPoints(newPts.getPoints());
		fireEvent(EVENT__NEW_GPS_POINTS_RECEIVED);
	}

	/**
	 * Clears the shared list in place, so anyone holding the buffer from getGpsPoints sees it
	 * empty; no event when it was already empty or null.
	 */
	public void clearGPSPoint()
	{
		if (gpsPoints != null && gpsPoints.getPoints().size() != 0)
		{
			gpsPoints.getPoints().clear();
			fireEvent(EVENT__GPS_POINTS_CLEARED);
		}
	}

	/**
	 * newBlogs must be non-null for addAll; the event is raised even for an empty list.
	 */
	public void addBlogs(ArrayList<TKBlogObject> newBlogs)
	{
		if (blogs == null)
		{
			blogs = new ArrayList<TKBlogObject>();
		}

		blogs.addAll(newBlogs);
		fireEvent(EVENT__NEW_BLOGS_RECEIVED);
	}

	/**
	 * Unhighlighting happens before the list is emptied, so listeners never keep a selection that
	 * points into a cleared list.
	 */
	public void clearBlogs()
	{
		unhighlightBlogs();

		if (blogs != null && blogs.size() != 0){
			blogs.clear();
			fireEvent(EVENT__NEW_BLOGS_RECEIVED);
		}
	}

	/**
	 * Duplicates are detected with equals and rejected with a warning; setMap runs outside the
	 * lock, after the module is in the list.
	 */
	public void addModule(MapModule module)
	{
		synchronized (modules)
		{
			if (modules.contains(module))
			{
				Log.w("MAPCOMPONENT", "Module already added : "+module.getModuleName());
				return;
			}

			modules.add(module);

			Log.d(TAG, "Load module = "+module.getModuleName());
		}

		module.setMap(MapComponent.this);
	}

	/**
	 * Calls load on each registered module in the order they were added, under the modules lock.
	 */
	public void loadModules()
	{
		synchronized (modules)
		{
			for (MapModule module : modules)
			{
				module.load();
			}
		}
	}

	/**
	 * The module is unloaded before it leaves the list, so it is never dropped while still loaded.
	 */
	public void removeModule(MapModule module)
	{
		synchronized (modules)
		{
			if (!modules.contains(module))
			{
				Log.d(TAG, "Module not added : "+module.getModuleName());
				return;
			}

			module.unload();
			modules.remove(module);
		}
	}

	public void onLowMemory()
	{
		super.onLowMemory();
		Log.e("ERROR", getClass().getName()+" : onLowMemory");
	}

	/**
	 * Order: make the surface visible, pass the flag to each module, stop any camera animation,
	 * then hide the surface. Visibility changes are posted to the main thread, so they may land
	 * after modules already have the new state, and they are only posted when the visibility seen
	 * at call time differs.
	 */
	public void setMapActive(boolean active)
	{
		mapActive = active;

		if (modules.size() == 0)
		{
			Log.d(TAG, "No modules to "+(mapActive?"activate":"deactivate"));
		}

		if (active && surfaceView != null)
		{
			if (surfaceView.getVisibility() != View.VISIBLE)
			{
				UIHelper.runOnMainThread(new Runnable() {

					@Override
					public void run() {
						Log.d(TAG, "Show surface view");
						surfaceView.setVisibility(View.VISIBLE);
					}
				});

			}			
		}

		for (MapModule mod : modules)
		{
			Log.d(TAG, "" + (active ? "Activate" : "Deactivate") + " module : " + mod.getModuleName());
			mod.setActive(mapActive);
		}

		if (!active && getMap() != null)
			getMap().stopAnimation();
		
		if (!active && surfaceView != null)
		{
			if (surfaceView.getVisibility() != View.INVISIBLE)
			{
				UIHelper.runOnMainThread(new Runnable() {

					@Override
					public void run() {
						Log.d(TAG, "Hide surface view");
						surfaceView.setVisibility(View.INVISIBLE);
					}
				});

			}
		}
	}

	/**
	 * Sends the value last given to setViewVisible, so call this after setViewVisible.
	 */
	public void notifyMapVisibilityChanged()
	{
		for (MapModule mod : modules)
		{
			mod.mapVisibilityChangedTo(isViewVisible());
		}
	}

	/**
	 * Modules are unloaded before the list is cleared; gpsPoints and blogs become null until
	 * addGPSPoints or addBlogs recreate them, and map.clear removes every marker and polyline from
	 * the map.
	 */
	public void dispose()
	{		
		highlightedMarker = null;

		for (MapModule mod : modules)
		{
			mod.unload();
		}

		modules.clear();

		gpsPoints = null;
		blogs = null;

		GoogleMap map = getMap();
		if (map != null)
			map.clear();
	}
	
	/**
	 * Returns null when there is no map or no options, so callers must handle a missing polyline.
	 */
	public Polyline addPolyline(PolylineOptions pl)
	{
		GoogleMap map = getMap();		
		return (pl == null || map == null)?
				null :
				map.addPolyline(pl);
	}
	
	public void removePolyline(Polyline pl)
	{
		if (pl != null)
		{
			pl.remove();
		}
	}
	
	public void removeAllPolylines(Collection<Polyline> pls)
	{
		for (Polyline pl : pls)
		{
			if (pl != null)
			{
				pl.remove();
			}
		}
	}
	
	/**
	 * Pairs the map Marker with its abscissa so callers can find it by position later; returns
	 * null without a map or options.
	 */
	public MyMarker addMarker(MarkerOptions markerOptions, double abs)
	{
		Log.e(TAG, "Add marker at abs "+abs);
		GoogleMap map = getMap();		
		MyMarker obj = null;
		if (markerOptions != null && map != null)
		{
			Marker mk = map.addMarker(markerOptions);
			obj = new MyMarker(mk, abs);
		}
		return obj;
	}
	
	public void removeMarker(MyMarker mk)
	{
		if (mk != null)
			Log.e(TAG, "Remove marker at abs "+mk.getAbs());
		if (mk != null && mk.getMarker() != null)
		{
			mk.getMarker().remove();
		}
	}
	
	/**
	 * mks must be non-null; null entries and entries without a Marker are skipped.
	 */
	public void removeAllMarkers(Collection<MyMarker> mks)
	{
		Log.e(TAG, "Remove "+mks.size()+" markers");
		for (MyMarker mk : mks) {
			if (mk != null && mk.getMarker() != null && mk.getMarker() != null)
				mk.getMarker().remove();
		}
	}
	
	
	/**
	 * 
	 * @return
	 * True if the view is visible now, false else.
	 */
	public boolean isViewVisible()
	{
		return this.viewVisible;
	}

	/**
	 * Returns true if the GoogleMap plot is ready,
	 * i.e. the GoogleMap has been obtained in setUpMapIfNeeded().
	 */
	public boolean isMapReady()
	{
		return mapReady;
	}

	public void setMapReady(boolean mapReady)
	{
		Log.d(TAG, "Map is ready");
		this.mapReady = mapReady;
	}

	public int getSelectedBlogIndex()
	{
		return selectedBlogIndex;
	}

	public void setSelectedBlogIndex(int selectedBlogIndex)
	{
		this.selectedBlogIndex = selectedBlogIndex;
	}

	public DataBuffer getGpsPoints()
	{
		return gpsPoints;
	}

	public void setGpsPoints(DataBuffer gpsPoints)
	{
		this.gpsPoints = gpsPoints;
	}

	public ArrayList<TKBlogObject> getBlogs()
	{
		return blogs;
	}

	public void setBlogs(ArrayList<TKBlogObject> blogs)
	{
		this.blogs = blogs;
	}

	/**
	 * Returns the first blog whose abscissa is exactly equal to the given double, or null when
	 * none matches.
	 */
	public TKBlogObject getBlogObjectAt(double abscissa)
	{
		for (TKBlogObject pt : getBlogs())
		{
			if (pt.getAbscissa() == abscissa)
				return pt;
		}

		return null;
	}

	public Parcelable getCameraPosition()
	{
		GoogleMap map = getMap();		
		return (map == null)?
				null :
					map.getCameraPosition();
	}

	/**
	 * Expects a CameraPosition, such as one returned by getCameraPosition, so a saved view can be
	 * restored without animation; any other Parcelable fails the cast.
	 */
	public void setCameraPosition(final Parcelable cameraPosition)
	{
		GoogleMap map = getMap();		
		if (map != null)
			map.moveCamera(
					CameraUpdateFactory.newCameraPosition(
							(CameraPosition)cameraPosition
							)
					);
	}

	/**
	 * Holds only what a caller last set; it is not refreshed from the camera.
	 */
	public int getCurrentZoomLevel()
	{
		return currentZoomLevel;
	}

	public void setCurrentZoomLevel(int currentZoomLevel)
	{
		this.currentZoomLevel = currentZoomLevel;
	}

	public double getCurrentRotationAngle()
	{
		return currentRotationAngle;
	}

	public void setCurrentRotationAngle(double currentRotationAngle)
	{
		this.currentRotationAngle = currentRotationAngle;
	}
	
	public void addListener(Listener l)
	{
		synchronized (listeners)
		{
			listeners.add(l);
		}
	}
	
	public void removeListener(Listener l)
	{
		synchronized (listeners)
		{
			listeners.remove(l);
		}
	}
	
	protected void fireEvent(int e)
	{
		fireEvent(e, null);
	}
	
	/**
	 * Unknown codes are ignored by the default branch; arg is cast to MotionEvent for code 6 and
	 * to TKBlogObject for code 7 and passed along.
	 */
	protected void fireEvent(int e, Object arg)
	{
		synchronized (listeners)
		{
			switch (e)
			{
				case EVENT__NEW_GPS_POINTS_RECEIVED:
					
					for (Listener l : listeners){
						l.newGPSPointsReceived();
					}break;
					
				case EVENT__NEW_BLOGS_RECEIVED:
					
					for (Listener l : listeners){
						
						l.newBlogsReceived();
					}break;
					
				case EVENT__GPS_POINTS_CLEARED:
					
					for (Listener l : listeners){
						
						l.gpsPointsCleared();
					}break;
					
				case EVENT__USER_LOCATION_CHANGED:
				
					for (Listener l : listeners){						
						
						l.userLocationChanged();
					}break;
					
				case EVENT__MAP_REGION_CHANGED:
				
					for (Listener l : listeners){
						
						l.mapRegionChanged();
					}break;
					
				case EVENT__MAP_TOUCHED:
					
					for (Listener l : listeners){
						
						l.mapTouched();
					}break;				
					
				case EVENT__MAP_DOUBLE_TOUCHED:					
					for (Listener l : listeners){						
						l.mapDoubleTouch((MotionEvent)arg);
					}break;
					
				case EVENT__BLOG_SELECTED:				
					for (Listener l : listeners){						
						l.blogHighlighted((TKBlogObject)arg);
					}break;
					
				case EVENT__BLOGS_UNSELECTED:				
					for (Listener l : listeners){						
						l.blogsUnhighlighted();
					}break;
					
				default: break;
			}
		}
	}

	/**
	 * Wraps the map view in a FrameLayout that intercepts touch events
	 * to detect double touches and drags on the map.
	 */
	private class TouchableWrapper extends FrameLayout
	{
		/**
		 * Time of the previous ACTION_DOWN in milliseconds, used for both the double-touch and the
		 * drag checks.
		 */
		private long lastTouchDown = 0;
		private boolean moveDetected = false;

		public TouchableWrapper(Activity activity)
		{
			super(activity);
		}

		/**
		 * The event is always passed on to the map afterwards, so intercepting it never blocks the
		 * map's own gestures.
		 */
		@Override
		public boolean dispatchTouchEvent(MotionEvent event)
		{
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				// Two downs less than 200 ms apart count as a double touch; for example, downs 150
				// ms apart fire it, while downs 250 ms apart do not.
				if (System.currentTimeMillis() - lastTouchDown < 200)
					fireEvent(EVENT__MAP_DOUBLE_TOUCHED, event);

				lastTouchDown = System.currentTimeMillis();
				mMapIsTouched = true;
				break;
			case MotionEvent.ACTION_MOVE:
				// A move more than 400 ms after the down fires MAP_TOUCHED once per gesture;
				// moveDetected is reset on up or cancel.
				if (!moveDetected && (System.currentTimeMillis() - lastTouchDown) > 400)
				{
					moveDetected = true;
					fireEvent(EVENT__MAP_TOUCHED, event);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mMapIsTouched = false;
				moveDetected = false;
				break;
			}

			return super.dispatchTouchEvent(event);
		}
	}

	/**
	 * Because getInfoWindow returns a full view, the map uses it for the whole window and never
	 * falls back to getInfoContents.
	 */
	private class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter
	{
		LayoutInflater inflater;

		public MyInfoWindowAdapter(LayoutInflater inflater)
		{
			this.inflater = inflater;
		}

		@Override
		public View getInfoContents(Marker marker)
		{
		    return null;
		}

		@Override
		public View getInfoWindow(Marker marker)
		{
		    // A fresh popup is inflated for each marker; its title comes from MyMarker.getTitle
		    // and its snippet from the marker itself.
		    View popup = inflater.inflate(R.layout.map_popup, null);
		    TextView tv = (TextView) popup.findViewById(R.id.title);
		    tv.setText(MyMarker.getTitle(marker));
		    tv = (TextView) popup.findViewById(R.id.snippet);
		    tv.setText(marker.getSnippet());
		    return popup;
		}
	}
}
