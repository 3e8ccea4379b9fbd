// Stand-in for the Facebook Android SDK 3.x (no plain jar served): no sign-in service, nothing leaves the device.
package com.facebook;

public enum HttpMethod {
	POST
}
