/*
 * Hosts a full Activity inside a fragment. onCreateView starts the activity class that the
 * subclass chooses through the local activity manager, under one fixed tag, and copies the
 * subclass's string extras into its intent. It returns that activity window's decor view as the
 * fragment's own view. getHostedActivity reads the running instance back by the same tag, and
 * onStart passes the host activity to UIInitializer.initMetrics.
 */
package com.teldafen.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;

import com.teldafen.init.UIInitializer;

import java.util.HashMap;

public abstract class ActivityHostFragment extends LocalActivityManagerFragment  {

	private static final String ACTIVITY_TAG = "hosted";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Intent intent = new Intent(getActivity(), getActivityClass());
		// A null map means the intent carries no extras; getExtra is called again for each key.
		if(getExtra() != null) {
			for(String key : getExtra().keySet()) {
				intent.putExtra(key, getExtra().get(key));
			}
		}
		
		Window w = getLocalActivityManager().startActivity(ACTIVITY_TAG, intent);
		// If no window comes back, the fragment returns a null view.
		View wd = w != null ? w.getDecorView() : null;
		if (wd != null) {
			// The decor view may still be attached to a previous parent,
			// so it has to be detached first.
			ViewParent parent = wd.getParent();
			if (parent != null) {
				ViewGroup parentGroup = (ViewGroup) parent;
				parentGroup.removeView(wd);
			}
			wd.setVisibility(View.VISIBLE);
			wd.setFocusableInTouchMode(true);
			// FOCUS_AFTER_DESCENDANTS lets the hosted views take focus first, with the decor view
			// getting it only when no child wants it.
			if( wd instanceof ViewGroup) {
				((ViewGroup)wd).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
			}
		}

		return wd;
	}

	public Activity getHostedActivity() {
		return getLocalActivityManager().getActivity(ACTIVITY_TAG);
	}
	
	protected abstract Class<? extends Activity> getActivityClass();
	
	protected abstract HashMap<String, String> getExtra();
	
	@Override
	public void onStart() {
		super.onStart();

		UIInitializer.initMetrics(getActivity());

	}
}
