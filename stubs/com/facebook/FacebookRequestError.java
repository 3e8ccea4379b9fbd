// Stand-in for the Facebook Android SDK 3.x (no plain jar served): a sign-in on the device, with no server; nothing leaves the device.
package com.facebook;

public class FacebookRequestError {

	private final String errorMessage;

	FacebookRequestError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
