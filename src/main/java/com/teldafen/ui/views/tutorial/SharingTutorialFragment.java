/*
 * Tutorial fragment whose view is just the sharing tutorial layout.
 */
package com.teldafen.ui.views.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.trekea.androidapp.R;

public class SharingTutorialFragment extends Fragment {

	/**
	 * Pass the title here instead of a constructor argument, because the arguments bundle is kept
	 * when the fragment is recreated.
	 */
	public static SharingTutorialFragment newInstance(String title) {
		SharingTutorialFragment sharingTutorialFragment = new SharingTutorialFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		sharingTutorialFragment.setArguments(args);
		return sharingTutorialFragment;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tutorial_fragment_sharingtutorial, container, false);
	}

}
