/*
 * FragmentActivity base that forwards the same lifecycle steps to LTActivityManager and
 * LTActivityLifecycleManager as TKActivity, in the same order relative to super. It has no finish
 * override, so LTActivityManager.finish is not called from here.
 */
package com.teldafen.ui.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.teldafen.init.UIInitializer;

public abstract class TKFragmentActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LTActivityManager.onCreate(this, this.isUIActivity());
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		LTActivityLifecycleManager.onStart(this);
		UIInitializer.initMetrics(this);
	}
	
	@Override
	protected void onResume() {
		LTActivityLifecycleManager.onResume(this);
		LTActivityManager.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		LTActivityLifecycleManager.onPause(this);
		LTActivityManager.onPause(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		LTActivityLifecycleManager.onStop(this);
	}
	
	@Override
	protected void onDestroy() {
		LTActivityLifecycleManager.onDestroy(this);
		LTActivityManager.onDestroy(this);
		super.onDestroy();
	}
	
	protected boolean isUIActivity() { return true; }

}
