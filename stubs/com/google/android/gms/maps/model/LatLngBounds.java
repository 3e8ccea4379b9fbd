// Stand-in for the Google Maps Android API v2 (not served as a jar): a latitude/longitude rectangle (contains() does not wrap at the antimeridian).
package com.google.android.gms.maps.model;

public final class LatLngBounds
{
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast)
	{
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public boolean contains(LatLng point)
	{
		return southwest.latitude <= point.latitude && point.latitude <= northeast.latitude
				&& southwest.longitude <= point.longitude && point.longitude <= northeast.longitude;
	}

	/** The midpoint; when the bounds cross the 180th meridian the longitude is taken across it. */
	public LatLng getCenter()
	{
		double east = northeast.longitude < southwest.longitude ? northeast.longitude + 360 : northeast.longitude;
		double longitude = (southwest.longitude + east) / 2.0;
		return new LatLng((southwest.latitude + northeast.latitude) / 2.0, longitude >= 180 ? longitude - 360 : longitude);
	}

	/** Grows the smallest rectangle holding every included point. */
	public static final class Builder
	{
		private double south = Double.POSITIVE_INFINITY, north = Double.NEGATIVE_INFINITY;
		private double west = Double.POSITIVE_INFINITY, east = Double.NEGATIVE_INFINITY;

		public Builder()
		{
		}

		public Builder include(LatLng point)
		{
			south = Math.min(south, point.latitude);
			north = Math.max(north, point.latitude);
			west = Math.min(west, point.longitude);
			east = Math.max(east, point.longitude);
			return this;
		}

		public LatLngBounds build()
		{
			if (south > north)
				throw new IllegalStateException("no included points");
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}
