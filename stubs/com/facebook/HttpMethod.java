// Stand-in for the Facebook Android SDK 3.x (no plain jar served): a sign-in on the device, with no server; nothing leaves the device.
package com.facebook;

public enum HttpMethod {
	POST
}
