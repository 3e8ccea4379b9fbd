// Stand-in for the Facebook Android SDK 3.x (no plain jar served): no sign-in service, nothing leaves the device.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class RequestAsyncTask {

	private final Request[] requests;

	public RequestAsyncTask(Request... requests) {
		this.requests = requests;
	}

	/** Nothing is sent: each callback gets, on the main looper, a response whose error says Facebook is unavailable. */
	public final void execute() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (Request request : requests) {
					request.callback.onCompleted(new Response(new FacebookRequestError("Facebook unavailable")));
				}
			}
		});
	}
}
