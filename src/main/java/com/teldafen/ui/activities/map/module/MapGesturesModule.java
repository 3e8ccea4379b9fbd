/*
 * Re-centers the map camera on the point the user double-taps. A map listener is registered on
 * activation and removed on deactivation, and only its double-touch callback does anything.
 */
package com.teldafen.ui.activities.map.module;

import android.graphics.Point;
import android.view.MotionEvent;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.teldafen.models.blog.TKBlogObject;
import com.teldafen.ui.activities.map.MapComponent;

public class MapGesturesModule extends BaseMapModule {

	public static MapGesturesModule get() {
		return new MapGesturesModule();
	}

	@Override
	public String getModuleName() {
		return "MapGesturesModule";
	}

	/**
	 * Kept so that the same instance given to addListener is removed again in becomeInactive.
	 */
	private MapComponent.Listener listener;

	@Override
	public void becomeActive() {
		super.becomeActive();

		listener = new MapComponent.Listener() {
			@Override
			public void mapRegionChanged() {
			}

			@Override
			public void mapTouched() {
			}

			@Override
			public void mapDoubleTouch(MotionEvent ev) {
				zoomOnDoubleTap(ev);
			}

			@Override
			public void newBlogsReceived() {
			}

			@Override
			public void gpsPointsCleared() {
			}

			@Override
			public void newGPSPointsReceived() {
			}

			@Override
			public void blogHighlighted(TKBlogObject blog) {
			}

			@Override
			public void blogsUnhighlighted() {
			}

			@Override
			public void userLocationChanged() {
			}
		};

		this.map.addListener(listener);
	}

	@Override
	public void becomeInactive() {
		this.map.removeListener(listener);

		super.becomeInactive();
	}

	/**
	 * The touch position in screen pixels is converted to a map coordinate through the current
	 * projection. newLatLng only pans the camera there, so the zoom level stays the same.
	 */
	public void zoomOnDoubleTap(MotionEvent e) {
		int x = (int) e.getX();
		int y = (int) e.getY();

		LatLng point = map.getMap().getProjection()
				.fromScreenLocation(new Point(x, y));
        map.getMap().animateCamera(
        		CameraUpdateFactory.newLatLng(point));

	}
}
