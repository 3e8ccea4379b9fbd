// Stand-in for the Facebook Android SDK 3.x (no plain jar served): no sign-in service, nothing leaves the device.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** The session never changes by itself here, so there is nothing to track or restore. */
public class UiLifecycleHelper {

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onSaveInstanceState(Bundle outState) {
	}
}
