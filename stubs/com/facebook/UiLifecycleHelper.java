// Stand-in for the Facebook Android SDK 3.x (no plain jar served): a sign-in on the device, with no server; nothing leaves the device.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Hands its callback to Session from onCreate to onDestroy, so the callback hears a sign-in. */
public class UiLifecycleHelper {

	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (callback != null) Session.callbacks.add(callback);
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		Session.callbacks.remove(callback);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onSaveInstanceState(Bundle outState) {
	}
}
