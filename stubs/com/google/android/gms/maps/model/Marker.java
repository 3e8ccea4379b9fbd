// Stand-in for the Google Maps Android API v2 (not served as a jar): a marker holding a copy of its options.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker
{
	private final Collection<Marker> owner;
	LatLng position;
	String title;
	String snippet;
	final BitmapDescriptor icon;
	final float anchorU, anchorV;
	final boolean draggable;
	boolean visible;

	/** Used by GoogleMap.addMarker: copies the options now, and remove() takes the marker out of owner. */
	public Marker(MarkerOptions options, Collection<Marker> owner)
	{
		this.owner = owner;
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		icon = options.icon;
		anchorU = options.anchorU;
		anchorV = options.anchorV;
		draggable = options.draggable;
		visible = options.visible;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getSnippet()
	{
		return snippet;
	}

	public void setSnippet(String snippet)
	{
		this.snippet = snippet;
	}

	public void setPosition(LatLng position)
	{
		this.position = position;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public void hideInfoWindow()
	{
		// Info windows are never shown.
	}

	public void remove()
	{
		owner.remove(this);
	}
}
