/*
 * One tutorial page that inflates the real-time tutorial layout.
 */
package com.teldafen.ui.views.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.trekea.androidapp.R;

public class RealTimeTutorialFragment extends Fragment {

	public static RealTimeTutorialFragment newInstance(String title) {
		RealTimeTutorialFragment realTimeTutorialFragment = new RealTimeTutorialFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		realTimeTutorialFragment.setArguments(args);
		return realTimeTutorialFragment;
	}

	/**
	 * attachToRoot is false because the fragment manager adds the returned view to the container.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tutorial_fragment_realtimetutorial, container, false);
	}

}
