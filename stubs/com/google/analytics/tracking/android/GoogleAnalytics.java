// Stand-in for Google Analytics v3 (jar download, not on Maven Central): builds hits, sends nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {

	private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

	Logger.LogLevel logLevel;
	private final Logger logger = level -> logLevel = level;
	private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();

	/** The same instance for any context, null included. */
	public static GoogleAnalytics getInstance(Context context) {
		return INSTANCE;
	}

	public Logger getLogger() {
		return logger;
	}

	/** One tracker per id; a null id is accepted too. */
	public synchronized Tracker getTracker(String trackingId) {
		Tracker tracker = trackers.get(trackingId);
		if (tracker == null) {
			tracker = new Tracker();
			trackers.put(trackingId, tracker);
		}
		return tracker;
	}
}
