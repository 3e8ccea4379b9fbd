/*
 * ListActivity base that forwards the same lifecycle steps and finish to LTActivityManager and
 * LTActivityLifecycleManager, in the same order relative to super as TKActivity. Unlike the other
 * two bases it is not abstract, so it can be started directly.
 */
package com.teldafen.ui.activities;

import android.app.ListActivity;
import android.os.Bundle;

import com.teldafen.init.UIInitializer;

public class TKListActivity extends ListActivity {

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
	
	@Override
	public void finish() {
		LTActivityManager.finish(this);
		super.finish();
	}
	
	protected boolean isUIActivity() { return true; }

}
