package com.teldafen.map;

import android.location.Location;

import com.teldafen.models.DataPoint;
import com.teldafen.models.acq.MyHeading;

public class MapHelper {
	
	/**
	 * Compares latitude and longitude with exact double equality only. Altitude, time and accuracy
	 * are ignored, and neither argument may be null.
	 */
	public static boolean areCoordinatesEqualTo(
			Location coord1, Location coord2) {
		if ((coord1.getLatitude() == coord2.getLatitude())
				&& (coord1.getLongitude() == coord2.getLongitude())) {
			return true;
		}
		return false;
	}
	
	public static boolean isLocationEqualTo(Location loc1, Location loc2){
		if(loc1 == null || loc2 == null) return false;
		
		return areCoordinatesEqualTo(loc1, loc2);
	}
	
	public static boolean isHeadingEqualTo(MyHeading h1, MyHeading h2){
		boolean isEqual = false;
		
		if(h1.getDirection() == -1.0 || h2.getDirection() == -2.0) return false;
		
		if(h1.getDirection() == h2.getDirection()) isEqual = true;
		
		return isEqual;
	}
	
	/**
	 * Example: 180 gives π and 90 gives π/2.
	 */
	public static double degreeToRad(double val){
		return Math.PI * val / 180.0;
	}
	
	public static double radToDegree(double val)
	{
		return 180.0 * val / Math.PI;
	}
	
	/**
	 * Returns the distance between two locations in meters
	 * @param loc1
	 * @param loc2
	 * @return the distance in meters
	 */
	public static double distanceMetersBetweenLocationAndLocation(Location loc1, Location loc2)
	{
		return loc1.distanceTo(loc2);
	}
	
	/**
	 * DataPoint dp is converted to Location
	 * values[1] = longitude
	 * values[2] = latitude
	 * values[3] = Altitude
	 * values[4] = Speed      
	 * @param dp
	 * @return the Location corresponding to the data point  
	 */
	public static Location locationFromDataPoint(DataPoint dp){
		if(dp==null){
			return null;
		}
		Location coord = new Location("");
		// The values array needs at least five entries. Indexes 1 and 2 hold longitude and
		// latitude in radians. The abscissa is treated as seconds, so 12.5 becomes a time of 12500
		// ms.
		double longitude = dp.getValues()[1];
		double latitude = dp.getValues()[2];
		double altitude = dp.getValues()[3];
		double speed = dp.getValues()[4];

		coord.setLatitude(MapHelper.radToDegree(latitude));
		coord.setLongitude(MapHelper.radToDegree(longitude));
		coord.setAltitude(altitude);
		coord.setSpeed((float)speed);
		coord.setTime((long) (1000.0*dp.getAbscissa()));
		
		return coord;
	}
	
}
