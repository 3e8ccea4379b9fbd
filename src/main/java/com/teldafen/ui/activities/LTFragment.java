package com.teldafen.ui.activities;

import android.support.v4.app.Fragment;

import com.teldafen.init.UIInitializer;

/**
 * Fragment that passes its host activity to LTActivityLifecycleManager at each lifecycle step
 * and refreshes UI metrics on every start, as LTListFragment does.
 */
public class LTFragment extends Fragment {
	public void onStart() {
		super.onStart();
		LTActivityLifecycleManager.onStart(getActivity());
		UIInitializer.initMetrics(getActivity());
	}

	@Override
	public void onResume() {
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
	}

	public void onDestroy() {
		super.onDestroy();

		LTActivityLifecycleManager.onDestroy(getActivity());
	}

	protected boolean isUIActivity() {
		return true;
	}
}
