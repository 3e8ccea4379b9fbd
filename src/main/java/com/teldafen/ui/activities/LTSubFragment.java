/*
 * Abstract fragment whose subclass supplies its view through getMyView. While allowBack is set,
 * the view takes focus and the back key closes the fragment with a slide animation. The fragment
 * also registers with LTTabController so that it can take focus back when the tab changes, and it
 * unregisters in onDestroyView.
 */
package com.teldafen.ui.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.trekea.androidapp.R;

public abstract class LTSubFragment extends LTFragment implements LTTabController.Listener {

	protected boolean allowBack;
	private View myView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (container == null) {
			// No container to attach to, so there is no view to show.
			return null;
		}
		// Reset before getMyView, so a subclass can set it to false inside getMyView to skip back
		// key handling and tab listening.
		allowBack = true;
		myView = getMyView(inflater, container, savedInstanceState);
		if (allowBack) {
			myView.setFocusableInTouchMode(true);
			myView.requestFocus();
			myView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean fHandled = false;
					// The back key is consumed on both down and up, but close runs only on up, so
					// one press closes the fragment once.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (event.getAction() == KeyEvent.ACTION_UP) {
							close();
						}
						fHandled = true;
					}
					return fHandled;
				}
			});
			LTTabController.addListener(this);
		}
		return myView;
	}

	@Override
	public void onDestroyView() {
		// If the fragment never registered because allowBack was false, the remove call finds
		// nothing.
		LTTabController.removeListener(this);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (myView != null) {
			myView.setFocusableInTouchMode(true);
			myView.requestFocus();
		}
	};

	protected abstract View getMyView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState);

	@Override
	public void onTabChanged(String newTab) {
		if (myView != null) {
			myView.setFocusableInTouchMode(true);
			myView.requestFocus();
		}
	}

	protected void close() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
		ft.remove(this);
		// The removal goes on the back stack, so popping the stack brings the fragment back.
		ft.addToBackStack(null);
		ft.commit();
	}
}
