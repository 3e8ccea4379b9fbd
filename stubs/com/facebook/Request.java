// Stand-in for the Facebook Android SDK 3.x (no plain jar served): a sign-in on the device, with no server; nothing leaves the device.
package com.facebook;

import android.os.Bundle;

public class Request {

	final Session session;
	final String graphPath;
	final Bundle parameters;
	final HttpMethod httpMethod;
	final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	public interface Callback {
		void onCompleted(Response response);
	}
}
