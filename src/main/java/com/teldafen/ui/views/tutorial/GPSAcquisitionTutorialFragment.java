/*
 * Fragment for one tutorial screen that inflates the GPS acquisition layout and nothing more.
 */
package com.teldafen.ui.views.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.trekea.androidapp.R;

public class GPSAcquisitionTutorialFragment extends Fragment {

	/**
	 * A factory is used so the title travels in the arguments bundle and is still there after the
	 * system rebuilds the fragment.
	 */
	public static GPSAcquisitionTutorialFragment newInstance(String title) {
		GPSAcquisitionTutorialFragment gpsAcquisitionTutorialFragment = new GPSAcquisitionTutorialFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		gpsAcquisitionTutorialFragment.setArguments(args);
		return gpsAcquisitionTutorialFragment;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tutorial_fragment_gpsacquisitiontutorial, container, false);
	}

}
