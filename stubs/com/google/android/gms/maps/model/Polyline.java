// Stand-in for the Google Maps Android API v2 (not served as a jar): a line holding a copy of its points.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline
{
	private final Collection<Polyline> owner;
	private List<LatLng> points;
	final int color;
	final float width;

	/** Used by GoogleMap.addPolyline: copies the options now, and remove() takes the line out of owner. */
	public Polyline(PolylineOptions options, Collection<Polyline> owner)
	{
		this.owner = owner;
		points = new ArrayList<LatLng>(options.points);
		color = options.color;
		width = options.width;
	}

	/** A new list each time; changes reach the line only through setPoints. */
	public List<LatLng> getPoints()
	{
		return new ArrayList<LatLng>(points);
	}

	public void setPoints(List<LatLng> points)
	{
		this.points = new ArrayList<LatLng>(points);
	}

	public void remove()
	{
		owner.remove(this);
	}
}
