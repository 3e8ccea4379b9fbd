package com.teldafen.utils;

import android.location.Location;

import com.teldafen.models.acq.AccuracyFilter;
import com.teldafen.models.acq.MyHeading;

import java.util.Date;

/**
 * Checks applied to raw fixes and headings before they are used.
 */
public class LocationUtils {

	/**
	 * In degrees. MyHeading carries no accuracy, so this is only reported.
	 */
	private static final int MIN_HEADING_ACCURACY = 20;

	/**
	 * True for null, for NaN coordinates and for the 0,0 "no fix" position.
	 */
	public static boolean isNullLocation(Location loc) {
		return loc == null || Double.isNaN(loc.getLatitude()) || Double.isNaN(loc.getLongitude())
				|| (loc.getLatitude() == 0 && loc.getLongitude() == 0);
	}

	/**
	 * Meters per second between two fixes, 0 when their times are equal.
	 */
	public static double speedBetweenLocAndLoc(Location a, Location b) {
		long ms = Math.abs(b.getTime() - a.getTime());
		if (ms == 0) {
			return 0;
		}
		return a.distanceTo(b) / (ms / 1000.0);
	}

	/**
	 * Horizontal accuracy in meters that a good fix must stay below.
	 */
	public static int getMinimumAccuracy() {
		return AccuracyFilter.MIN_HORIZONTAL_ACCURACY;
	}

	public static int getMinimumHeadingAccuracy() {
		return MIN_HEADING_ACCURACY;
	}

	/**
	 * A heading is valid once a direction in [0, 360) was received. MyHeading has no time, so
	 * neither the old heading nor the start date can reject it.
	 */
	public static boolean isValidHeadingWithOldHeadingAndStartDate(MyHeading newH, MyHeading oldH, Date acqStart) {
		return newH != null && newH.getDirection() >= 0 && newH.getDirection() < 360;
	}

	/**
	 * A good fix is a real position, with an accuracy in [0, getMinimumAccuracy()), taken after
	 * the acquisition started (when it did) and after the old fix (when there is one).
	 */
	public static boolean isValidLocationWithOldLocationAndAcqStartDate(Location newL, Location oldL, Date acqStart) {
		if (isNullLocation(newL)) {
			return false;
		}
		if (newL.getAccuracy() < 0 || newL.getAccuracy() >= getMinimumAccuracy()) {
			return false;
		}
		if (acqStart != null && newL.getTime() < acqStart.getTime()) {
			return false;
		}
		return isNullLocation(oldL) || newL.getTime() > oldL.getTime();
	}
}
