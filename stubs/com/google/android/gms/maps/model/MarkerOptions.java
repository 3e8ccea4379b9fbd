// Stand-in for the Google Maps Android API v2 (not served as a jar): mutable settings for a new Marker.
package com.google.android.gms.maps.model;

/**
 * This is not Parcelable here, unlike the real class, so these options cannot be written to a
 * Parcel.
 */
public final class MarkerOptions
{
	LatLng position;
	String title;
	String snippet;
	BitmapDescriptor icon;
	float anchorU = 0.5f, anchorV = 1f;
	boolean draggable;
	boolean visible = true;

	public MarkerOptions()
	{
	}

	public MarkerOptions position(LatLng position)
	{
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title)
	{
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet)
	{
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon)
	{
		this.icon = icon;
		return this;
	}

	public MarkerOptions anchor(float u, float v)
	{
		anchorU = u;
		anchorV = v;
		return this;
	}

	public MarkerOptions draggable(boolean draggable)
	{
		this.draggable = draggable;
		return this;
	}

	public MarkerOptions visible(boolean visible)
	{
		this.visible = visible;
		return this;
	}

	public LatLng getPosition()
	{
		return position;
	}

	public String getSnippet()
	{
		return snippet;
	}
}
