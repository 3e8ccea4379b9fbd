/*
 * List fragment that reports its start, resume, pause, stop and destroy steps to
 * LTActivityLifecycleManager for its host activity, and refreshes the UI metrics on start.
 */
package com.teldafen.ui.activities;

import android.support.v4.app.ListFragment;

import com.teldafen.init.UIInitializer;

public class LTListFragment extends ListFragment {
	public void onStart() {
		super.onStart();
		LTActivityLifecycleManager.onStart(getActivity());
		UIInitializer.initMetrics(getActivity());
	}


	@Override
	public void onResume() {
		// The manager is told before super.onResume runs, the same order as in LTFragmentActivity.
		LTActivityLifecycleManager.onResume(getActivity());
		super.onResume();
	}
	
	public void onPause() {
		super.onPause();
		LTActivityLifecycleManager.onPause(getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();
		LTActivityLifecycleManager.onStop(getActivity());
	};

	public void onDestroy() {
		super.onDestroy();
		
		LTActivityLifecycleManager.onDestroy(getActivity());
	}
	protected boolean isUIActivity() {
		return true;
	}
}
