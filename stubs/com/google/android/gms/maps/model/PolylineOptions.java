// Stand-in for the Google Maps Android API v2 (not served as a jar): mutable settings for a new Polyline.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions
{
	final List<LatLng> points = new ArrayList<LatLng>();
	int color = 0xff000000;
	float width = 10;

	public PolylineOptions()
	{
	}

	public PolylineOptions addAll(Iterable<LatLng> points)
	{
		for (LatLng p : points)
			this.points.add(p);
		return this;
	}

	public PolylineOptions color(int color)
	{
		this.color = color;
		return this;
	}

	public PolylineOptions width(float width)
	{
		this.width = width;
		return this;
	}
}
