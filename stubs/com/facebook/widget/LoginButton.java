// Stand-in for the Facebook Android SDK 3.x (no plain jar served): a sign-in on the device, with no server; nothing leaves the device.
package com.facebook.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

/** A click signs the user in: the active session opens, with no permission yet. */
public class LoginButton extends Button {

	public LoginButton(Context context) {
		super(context);
		setText("Log in");
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Session.openActiveSession();
			}
		});
	}

	/** The fragment would receive the login activity's result; the sign-in here needs none. */
	public void setFragment(Fragment fragment) {
	}
}
