/*
 * Base activity that reports each lifecycle step to LTActivityLifecycleManager and
 * LTActivityManager, and tracks through the bundled flag whether its instance state is saved. The
 * flag starts true, becomes false after onCreate, onResume and onRestoreInstanceState, and becomes
 * true again after onSaveInstanceState and at the start of onDestroy. isBundled exposes the flag
 * to callers. showDialog wraps a title and message in a DialogFragment with a single OK button and
 * passes the caller's dismiss listener on to the dialog.
 */
package com.teldafen.ui.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.teldafen.init.UIInitializer;
import com.trekea.androidapp.R;

public class LTFragmentActivity extends FragmentActivity {

	/**
	 * Starts true so that the activity counts as bundled before onCreate has finished.
	 */
	private boolean bundled = true;

	public void onStart() {
		super.onStart();
		LTActivityLifecycleManager.onStart(this);
		UIInitializer.initMetrics(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses can override isUIActivity to change the flag passed here.
		LTActivityManager.onCreate(this, isUIActivity());
		bundled = false;
	}

	@Override
	protected void onResume() {
		// Both managers are told before super.onResume, while onPause runs super first and then
		// tells them.
		LTActivityLifecycleManager.onResume(this);
		LTActivityManager.onResume(this);
		super.onResume();
		bundled = false;
	}

	protected void onPause() {
		super.onPause();
		LTActivityLifecycleManager.onPause(this);
		LTActivityManager.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		LTActivityLifecycleManager.onStop(this);
	};

	protected void onDestroy() {
		// Set before the managers are notified, so anything that reads isBundled while they handle
		// onDestroy already sees true.
		bundled = true;
		LTActivityLifecycleManager.onDestroy(this);
		LTActivityManager.onDestroy(this);
		super.onDestroy();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		bundled = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		bundled = true;
	}
	
	protected boolean isUIActivity() {
		return true;
	}

	public boolean isBundled() {
		return bundled;
	}

	public static class MyAlertDialogFragment extends DialogFragment {
		/**
		 * Title and message go into the arguments Bundle, but the listener is kept only in a field
		 * and is not stored in the arguments.
		 */
		public static MyAlertDialogFragment newInstance(String title, String content, DialogInterface.OnDismissListener dismissListener) {
			MyAlertDialogFragment frag = new MyAlertDialogFragment();
			frag.setOnDismissListener(dismissListener);
			Bundle args = new Bundle();
			args.putString("title", title);
			args.putString("message", content);
			frag.setArguments(args);
			return frag;
		}
		
		private DialogInterface.OnDismissListener dismissListener;
		
		public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
			this.dismissListener = dismissListener;
		}
		
		public MyAlertDialogFragment() {
		}
		
		@Override
		public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
			// The OK button only dismisses the dialog, so closing it is handled by the dismiss
			// listener rather than by a click callback.
			Dialog dlg = new AlertDialog.Builder(getActivity())
			.setTitle(getArguments().getString("title"))
			.setMessage(getArguments().getString("message"))
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			}).create();
			
		    // Cancelling also calls dismiss, so the dismiss listener below runs whether the user
		    // taps OK or cancels.
		    dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            	public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
		    });

			// The listener may be null, and the dialog then closes without a callback.
			dlg.setOnDismissListener(dismissListener);
			return dlg;
		}
	};
	
	public void showDialog(String title, String content, DialogInterface.OnDismissListener dismissListener) {
		DialogFragment newFragment = MyAlertDialogFragment.newInstance(title, content, dismissListener);
		// Every dialog is added under the same tag "dialog".
		newFragment.show(getSupportFragmentManager(), "dialog");
	}
}
