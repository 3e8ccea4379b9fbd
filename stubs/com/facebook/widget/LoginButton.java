// Stand-in for the Facebook Android SDK 3.x (no plain jar served): no sign-in service, nothing leaves the device.
package com.facebook.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.Button;

/** A plain button: clicking it signs nobody in, so the active session stays null. */
public class LoginButton extends Button {

	public LoginButton(Context context) {
		super(context);
	}

	/** The fragment would receive the login result; there is none here. */
	public void setFragment(Fragment fragment) {
	}
}
