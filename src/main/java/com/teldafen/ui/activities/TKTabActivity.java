/*
 * Base for TabActivity screens, forwarding lifecycle steps to LTActivityManager and
 * LTActivityLifecycleManager and setting up UIInitializer metrics on start. The managers run after
 * super on create, start, pause and stop, but before super on resume and destroy.
 */
package com.teldafen.ui.activities;

import android.app.TabActivity;
import android.os.Bundle;

import com.teldafen.init.UIInitializer;

public abstract class TKTabActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		LTActivityManager.onCreate(this, isUIActivity());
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

	@Override
	public void finish() {
		LTActivityManager.finish(this);
		super.finish();
	}
	
	/**
	 * Passed to LTActivityManager.onCreate; subclasses override it to change that flag.
	 */
	protected boolean isUIActivity() {
		return true;
	}
}
