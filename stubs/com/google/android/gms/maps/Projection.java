// Stand-in for the Google Maps Android API v2 (not served as a jar): maps the viewport to coordinates, linearly.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection
{
	private final LatLng target;
	private final int width;
	private final int height;
	/** Degrees per pixel at the camera's zoom. */
	private final double degPerPx;

	Projection(CameraPosition camera, int width, int height)
	{
		this.target = camera.target;
		this.width = width;
		this.height = height;
		this.degPerPx = GoogleMap.degreesPerPixel(camera.zoom);
	}

	public LatLng fromScreenLocation(Point point)
	{
		// Degrees follow pixels linearly around the target here, and tilt and bearing are ignored,
		// where the real projection is Mercator.
		return new LatLng(target.latitude + (height / 2.0 - point.y) * degPerPx,
				target.longitude + (point.x - width / 2.0) * degPerPx);
	}

	public VisibleRegion getVisibleRegion()
	{
		double halfLat = height * degPerPx / 2, halfLng = width * degPerPx / 2;
		double south = Math.max(-90, target.latitude - halfLat), north = Math.min(90, target.latitude + halfLat);
		double west = Math.max(-180, target.longitude - halfLng), east = Math.min(180, target.longitude + halfLng);
		return new VisibleRegion(new LatLng(south, west), new LatLng(south, east), new LatLng(north, west),
				new LatLng(north, east), new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
	}
}
