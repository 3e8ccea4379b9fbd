// Stand-in for the Facebook Android SDK 3.x (no plain jar served): a sign-in on the device, with no server; nothing leaves the device.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RequestAsyncTask {

	/** Every request handed to execute(), oldest first: what the real SDK would have sent. */
	static final List<Request> executed = new ArrayList<Request>();

	private final Request[] requests;

	public RequestAsyncTask(Request... requests) {
		this.requests = requests;
	}

	/** Nothing is sent: each callback gets, on the main looper, a response without error holding the id given to the post. */
	public final void execute() {
		executed.addAll(Arrays.asList(requests));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (Request request : requests) {
					request.callback.onCompleted(new Response(null, String.valueOf(executed.indexOf(request) + 1)));
				}
			}
		});
	}
}
