package com.teldafen.utils;

import com.teldafen.TKApp;
import com.teldafen.models.ServerHelper;
import com.teldafen.models.TKLogger;
import com.teldafen.models.trip.CurrentTripManager;
import com.teldafen.models.trip.Trip;
import com.teldafen.models.trip.TripManager;
import com.zaldedor.library.ZaldeDor;
import com.trekea.androidapp.R;

/** Utility class to manipulate trip objects */

public class TripUtils {

	/**
	 * Refreshed by buildParams on every URL request.
	 */
	static String serverName = null;
	static String userAlias = null;

	/** Returns the URL of a trip */
	 public static String getTripUrl(Trip trip) {
		return getTripUrl(trip, "index");
	}

	/** Returns the "goto" URL of a trip */
	public static String getTripGotoUrl(Trip trip) {
		return getTripUrl(trip, "goto");
	}

	private static String getTripUrl(Trip trip, String site) {
		// Returns null when trip is null or the server parameters cannot be derived.
		if (trip != null && buildParams()) {
			return serverName + "/TeldaFen/resources/content/english/static/teldafen/main/" + site + ".html?id=" + trip.getReading().getReadingId().trim() + "&alias=" + userAlias;
		}
		return null;
	}
	
	/** Return the URL for reading shared */
	 public static String getTripSharingUrl(Trip trip){
		if(trip != null && buildParams())
		{
			return serverName + "/MainWebApp/actions/SharedReadingSite?id=" + trip.getReading().getReadingId().trim() + "&alias=" + userAlias + "&appId=" + ServerHelper.getCustomerId();
		}
		return null;
	}

	private static boolean buildParams() {
		try {
			serverName = ZaldeDor.getMainServer();
			userAlias = ZaldeDor.getUserNode(false);
			
			serverName = serverName.substring(0, serverName.lastIndexOf("/"));
			
			userAlias = userAlias.substring(userAlias.indexOf("://") + 3);
			userAlias = userAlias.substring(0, userAlias.indexOf("."));
			
		} catch (Exception e) {
			e.printStackTrace();
			TKLogger.logMsg("ERROR : could not get trip URL : " + e.toString(), TKLogger.kTRACEERRORS);
			return false;
		} finally {
			// A null server or alias yields false even when the try block finished normally.
			if (serverName == null || userAlias == null) {
				return false;
			}
		}
		return true;
	}

	/** Returns the quick log URL */
	public static String getQuickLogLogoUrl() {
		return TKApp.getCtx().getString(R.string.quickLogoURL);
	}

	/** Force the loading of all the trips */
	public static void loadAllTrips() {
		final double start = ZaldeDor.currentAbscissa();
		TripManager.getCurrentTrips();
		CurrentTripManager.get();
		// The elapsed time is the difference of two ZaldeDor.currentAbscissa() readings.
		TKLogger.logMsg("Trips loaded in " + (ZaldeDor.currentAbscissa() - start), TKLogger.kTRACEERRORS);
	}

	
}
