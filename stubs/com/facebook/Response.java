// Stand-in for the Facebook Android SDK 3.x (no plain jar served): a sign-in on the device, with no server; nothing leaves the device.
package com.facebook;

public class Response {

	private final FacebookRequestError error;
	/** The id given to what the request posted. */
	final String id;

	Response(FacebookRequestError error, String id) {
		this.error = error;
		this.id = id;
	}

	public FacebookRequestError getError() {
		return error;
	}
}
