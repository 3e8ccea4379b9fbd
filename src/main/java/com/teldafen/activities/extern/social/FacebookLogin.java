package com.teldafen.activities.extern.social;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.widget.LoginButton;

/**
 * Facebook sign-in dialog: a single login button. The login result goes to the fragment set
 * with setFragment, whose onActivityResult must reach FacebookSharer.
 */
public class FacebookLogin extends DialogFragment {

	private Fragment mFragment;

	public void setFragment(Fragment fragment) {
		mFragment = fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LoginButton loginButton = new LoginButton(getActivity());
		if (mFragment != null) {
			loginButton.setFragment(mFragment);
		}
		return loginButton;
	}
}
