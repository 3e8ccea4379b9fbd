/*
 * Declares a filter that needs a fixed history of MAX_HISTORY (10) points. Its filtering method
 * leaves the location list unchanged.
 */
package com.teldafen.models.acq;

import android.location.Location;

import com.teldafen.models.DataPoint;

import java.util.ArrayList;

public class HistoryFilter {
		
	public static final int MAX_HISTORY = 10;


	public String getName() {
		return "HistoryFilter";
	}
	
	public int getMinHistory() {
		return MAX_HISTORY;
	}

	public void filterLocationsWithHistory(ArrayList<Location> toFilter, ArrayList<DataPoint> history) {
		// No filtering is applied
	}

}
