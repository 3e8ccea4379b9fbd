// Stand-in for the legacy AdMob SDK (jar download, not on Maven Central): no ad service; each load is answered with the view itself as a plain placeholder ad.
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {

	final Set<String> testDevices = new HashSet<String>();
	final Set<String> keywords = new HashSet<String>();

	public AdRequest addTestDevice(String testDevice) {
		testDevices.add(testDevice);
		return this;
	}

	public AdRequest setKeywords(Set<String> keywords) {
		this.keywords.clear();
		this.keywords.addAll(keywords);
		return this;
	}

	public enum ErrorCode {
		INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR
	}
}
