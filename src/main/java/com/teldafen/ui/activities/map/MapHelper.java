/*
 * Static helpers for map coordinates. They convert between Android Location, Maps LatLng and
 * DataPoint samples, compare locations, headings and regions by exact equality, and convert angles
 * between degrees and radians. DataPoint values are read by position: index 1 longitude and 2
 * latitude in radians, 3 altitude and 4 speed.
 */
package com.teldafen.ui.activities.map;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.teldafen.models.DataPoint;
import com.teldafen.models.acq.MyHeading;
import com.zaldedor.library.ZaldeDor;

public class MapHelper
{
	public static LatLng getRegionCenter(LatLngBounds region)
	{
		LatLng center = null;
		// Null bounds give a null center. Otherwise the result is the midpoint of the bounds,
		// e.g. latitudes 10 and 20 give 15; longitudes wrap when the bounds cross the 180th meridian.
		if (region == null)
		{
			return center;
		}

		center = region.getCenter();
		return center;
	}

	public static boolean areCoordinatesEqualTo(Location l1, Location l2)
	{
		// Exact double comparison; both arguments must be non-null.
		return ((l1.getLatitude() == l2.getLatitude() && l1.getLongitude() == l2.getLongitude()));
	}

	public static boolean areLatLngEqualTo(LatLng l1, LatLng l2)
	{
		return ((l1.latitude == l2.latitude && l1.longitude == l2.longitude));
	}


	public static boolean isLocationEqualTo(Location loc1, Location loc2)
	{
		boolean result = false;
		if (loc1 != null && loc2 != null)
		{
			result = areCoordinatesEqualTo(loc1, loc2);
		}
		return result;
	}

	public static boolean isHeadingEqualTo(MyHeading h0, MyHeading h1)
	{
		// True only when both headings exist, h0 is not -1.0, h1 is not -2.0 and the two
		// directions are exactly equal.
		return (h0 != null && h1 != null && h0.getDirection() != -1.0 && h1.getDirection() != -2.0 && h0.getDirection() == h1.getDirection());
	}

	public static LatLng locationToLatLng(Location coordinate)
	{
		return coordinate==null?null:new LatLng(coordinate.getLatitude(), coordinate.getLongitude());
	}

	public static Location latLngToLocation(LatLng coordinate)
	{
		// Empty provider name; only latitude and longitude are set.
		Location loc = new Location("");
		loc.setLatitude(coordinate.latitude);
		loc.setLongitude(coordinate.longitude);
		return loc;
	}

	public static Location dataPointToLocation(DataPoint dp)
	{
		Location result = null;
		if (dp != null)
		{
			// be aware that the input coordinates are in radians
			double longitude = dp.getValues()[1];
			double latitude = dp.getValues()[2];
			// NaN in either coordinate gives null rather than a location.
			if (!Double.isNaN(longitude) && !Double.isNaN(latitude))
			{
				result = new Location("");
				result.setLatitude(MapHelper.radToDegree(latitude));
				result.setLongitude(MapHelper.radToDegree(longitude));
			}
		}
		return result;
	}

	public static LatLng dataPointToLatLng(DataPoint dp)
	{
		return locationToLatLng(dataPointToLocation(dp));
	}

	public static boolean isZoomLevelEqualTo(double z1, double z2)
	{
		return z1 == z2;
	}

	public static boolean isRegionEqualTo(MapRegion r1, MapRegion r2)
	{
		return areLatLngEqualTo(r1.getCenter(), r2.getCenter()) && isZoomLevelEqualTo(r1.zoomLevel, r2.zoomLevel);
	}

	public static double degreeToRad(double degree)
	{
		// For example, 180 degrees gives pi.
		return Math.PI * degree / 180.0;
	}

	public static double radToDegree(double rad)
	{
		return 180.0 * rad / Math.PI;
	}

	/**
	 * The point 0,0 serves as the empty point.
	 */
	public static LatLng MapPointNull()
	{
		return new LatLng(0, 0);
	}

	public static MapRegion MapRegionNull()
	{
		return new MapRegion(new LatLng(0, 0), 0.0);
	}

	public static double distanceMetersBetweenCoordinatesAndCoordinates(Location coord1, Location coord2)
	{
		// Android's distanceTo, in meters, returned as a float and widened to double.
		return coord1.distanceTo(coord2);
	}

	public static Location locationFromDataPoint(DataPoint dp)
	{
		Location result = null;
		if (dp != null)
		{
			// Unlike dataPointToLocation, this skips the NaN check and also sets altitude, speed
			// and time, the time taken from the abscissa.
			result = new Location("locafromdp");
			// be aware that the input coordinates are in radians
			double longitude = dp.getValues()[1];
			double latitude = dp.getValues()[2];
			double altitude = dp.getValues()[3];
			double speed = dp.getValues()[4];
			result.setLatitude(MapHelper.radToDegree(latitude));
			result.setLongitude(MapHelper.radToDegree(longitude));
			result.setAltitude(altitude);
			result.setSpeed((float)speed);
			result.setTime(ZaldeDor.abscissaToTimestamp(dp.getAbscissa()));
		}
		return result;
	}
}
