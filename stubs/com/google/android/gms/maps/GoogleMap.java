// Stand-in for the Google Maps Android API v2 (not served as a jar): keeps camera, settings, listeners, markers and lines; draws nothing.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap
{
	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	static final float MIN_ZOOM = 2, MAX_ZOOM = 21;
	/** Viewport used while the map view has no size yet. */
	static final int DEFAULT_WIDTH = 480, DEFAULT_HEIGHT = 800;

	public interface OnCameraChangeListener
	{
		void onCameraChange(CameraPosition position);
	}

	public interface InfoWindowAdapter
	{
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface CancelableCallback
	{
		void onFinish();

		void onCancel();
	}

	public interface OnMarkerClickListener
	{
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener
	{
		void onInfoWindowClick(Marker marker);
	}

	private final SupportMapFragment fragment;
	private final UiSettings uiSettings = new UiSettings();
	final List<Marker> markers = Collections.synchronizedList(new ArrayList<Marker>());
	final List<Polyline> polylines = Collections.synchronizedList(new ArrayList<Polyline>());
	private volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
	int mapType = MAP_TYPE_NORMAL;
	boolean trafficEnabled;
	boolean indoorEnabled = true;
	boolean myLocationEnabled;
	OnCameraChangeListener cameraChangeListener;
	InfoWindowAdapter infoWindowAdapter;
	OnMarkerClickListener markerClickListener;
	OnInfoWindowClickListener infoWindowClickListener;

	GoogleMap(SupportMapFragment fragment)
	{
		this.fragment = fragment;
	}

	/** Degrees covered by one pixel at the given zoom (256 px show the whole world at zoom 0). */
	static double degreesPerPixel(float zoom)
	{
		return 360.0 / (256 * Math.pow(2, zoom));
	}

	private int width()
	{
		View v = fragment.mapView;
		return (v != null && v.getWidth() > 0) ? v.getWidth() : DEFAULT_WIDTH;
	}

	private int height()
	{
		View v = fragment.mapView;
		return (v != null && v.getHeight() > 0) ? v.getHeight() : DEFAULT_HEIGHT;
	}

	public void setMapType(int type)
	{
		mapType = type;
	}

	public void setTrafficEnabled(boolean enabled)
	{
		trafficEnabled = enabled;
	}

	/**
	 * This always reports true here, whatever the map supports, while the real call reports
	 * whether indoor maps could be enabled.
	 */
	public boolean setIndoorEnabled(boolean enabled)
	{
		indoorEnabled = enabled;
		return true;
	}

	public void setMyLocationEnabled(boolean enabled)
	{
		myLocationEnabled = enabled;
	}

	public UiSettings getUiSettings()
	{
		return uiSettings;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener)
	{
		cameraChangeListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter)
	{
		infoWindowAdapter = adapter;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener)
	{
		markerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener)
	{
		infoWindowClickListener = listener;
	}

	public CameraPosition getCameraPosition()
	{
		return camera;
	}

	public Projection getProjection()
	{
		return new Projection(camera, width(), height());
	}

	/** Applies the update at once (no animation) and reports the new camera to the listener. */
	public void moveCamera(CameraUpdate update)
	{
		CameraPosition old = camera;
		LatLng target = update.target != null ? update.target : old.target;
		float zoom = Float.isNaN(update.zoom) ? old.zoom : update.zoom;
		if (update.bounds != null)
		{
			LatLng sw = update.bounds.southwest, ne = update.bounds.northeast;
			target = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
			// Largest zoom at which the bounds fit in the viewport less the padding on each side.
			double w = Math.max(1, width() - 2 * update.padding), h = Math.max(1, height() - 2 * update.padding);
			double fit = Math.min(w * 360 / (256 * (ne.longitude - sw.longitude)),
					h * 360 / (256 * (ne.latitude - sw.latitude)));
			zoom = (float) (Math.log(fit) / Math.log(2));
		}
		camera = new CameraPosition(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)), old.tilt, old.bearing);
		OnCameraChangeListener l = cameraChangeListener;
		if (l != null)
			l.onCameraChange(camera);
	}

	public void animateCamera(CameraUpdate update)
	{
		moveCamera(update);
	}

	/**
	 * onFinish runs before this returns, with the camera already moved. The real map animates over
	 * time and calls it when the animation ends.
	 */
	public void animateCamera(CameraUpdate update, CancelableCallback callback)
	{
		moveCamera(update);
		if (callback != null)
			callback.onFinish();
	}

	public void stopAnimation()
	{
		// Camera changes are applied at once, so no animation is ever running.
	}

	public Marker addMarker(MarkerOptions options)
	{
		Marker marker = new Marker(options, markers);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options)
	{
		Polyline polyline = new Polyline(options, polylines);
		polylines.add(polyline);
		return polyline;
	}

	public void clear()
	{
		markers.clear();
		polylines.clear();
	}
}
