// Stand-in for Google Analytics v3 (jar download, not on Maven Central): builds hits, sends nothing.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

	/** The last hit given to send(), kept instead of being sent. */
	Map<String, String> lastHit;

	Tracker() {
	}

	public void send(Map<String, String> hit) {
		lastHit = new HashMap<String, String>(hit);
	}
}
