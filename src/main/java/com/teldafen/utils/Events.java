/*
 * String constants that name the app events for trip selection and trip list changes.
 */
package com.teldafen.utils;

public class Events {

	public static final String Event_TripSelected = "TripSelected";

	public static final String Event_TripsModified = "TripsModified";
}
