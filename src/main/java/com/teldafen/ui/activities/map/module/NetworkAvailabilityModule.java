/*
 * Shows a marker over the map while the internet is unreachable. It is a 150x150 centered icon
 * that shrinks after three seconds to a 50x50 icon at top-left, and tapping the small icon opens a
 * dialog with an OK button. Unlike a cached flag, reachability is read again from StatusHelper on
 * each update. Activation lays out the marker, minimizes it right away and registers for
 * connectivity changes, and each change runs the update again with animation.
 */
package com.teldafen.ui.activities.map.module;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.teldafen.activities.UIHelper;
import com.teldafen.models.StatusHelper;
import com.teldafen.utils.ClassHelper;
import com.trekea.androidapp.R;

@SuppressLint("NewApi")
public class NetworkAvailabilityModule extends BaseMapModule implements
		StatusHelper.Listener {

	private ImageView networkLostView;

	/**
	 * Overwritten from StatusHelper at the start of each update; minimizeNetworkError reads it to
	 * choose between hiding and shrinking.
	 */
	private boolean networkAvailable;
	/**
	 * True while the marker is in its small corner form; only then does a tap open the dialog.
	 */
	private boolean networkErrorMinimized;

	public static NetworkAvailabilityModule get() {
		return new NetworkAvailabilityModule();
	}

	@Override
	public String getModuleName() {
		return "NetworkAvailabilityModule";
	}

	@Override
	public void becomeActive() {
		super.becomeActive();
		Log.w("NetworkAvailabilityModule", "become active");
		
		updateNetworkAvailability(false);
		// If the network is down, this shrinks the marker at once instead of waiting out the
		// delay.
		minimizeNetworkError(false);

		StatusHelper.addListener(this);
	}

	@Override
	public void becomeInactive() {
		StatusHelper.removeListener(this);

		super.becomeInactive();
	}

	/**
	 * Only the small marker reacts to taps; the OK button just dismisses the dialog.
	 */
	public void onTap() {
		if (networkErrorMinimized) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					UIHelper.getCurrentActivity());
			alertDialog
					.setTitle(map.getContext().getString(R.string.kINFORMATION));
			alertDialog.setMessage(map.getContext().getString(
							R.string.kNO_NETWORK_SIGNAL));

			alertDialog.setNegativeButton(map.getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog.show();
		}
	}

	@Override
	public void connectivityChanged() {
		updateNetworkAvailability(true);
	}

	@SuppressWarnings("deprecation")
	public void updateNetworkAvailability(final boolean animated) {
        networkAvailable = StatusHelper.isInternetReachable(map.getContext());
		if (!networkAvailable) {
			// The marker is created at the first loss and reused; a reused one returns to full
			// size unless it is minimized.
			if (networkLostView == null) {
				networkLostView = new ImageView(map.getContext());
				networkLostView
						.setImageResource(R.drawable.network_signal);
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
						150, 150, Gravity.CENTER);
				networkLostView.setLayoutParams(layoutParams);
				
				networkLostView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						onTap();
					}
				});
			} else {
				if (!networkErrorMinimized) {
					FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) networkLostView
							.getLayoutParams();
					layoutParams.width = 150;
					layoutParams.height = 150;
					layoutParams.gravity = Gravity.CENTER;

					networkLostView.setLayoutParams(layoutParams);
				}
			}

			// Adding only when detached means repeated updates while offline start no extra
			// timers.
			if (networkLostView.getParent() == null) {
				if (animated) {
					setAlpha(0.0);
					map.addView(networkLostView);
					networkLostView.setVisibility(View.VISIBLE);
					setAlpha(1.0);
				} else {
					networkLostView.setVisibility(View.VISIBLE);
					setAlpha(1.0);
					map.addView(networkLostView);
				}
				// After three seconds the minimize step checks the stored flag again, so the
				// marker is hidden if the network is back.
				minimizeLater(new Runnable() {
					@Override
					public void run() {
						minimizeNetworkError(animated);
					}
				}, 3000);

			}
		} else {
			if (networkLostView != null) {
				// Cleared so that the next loss shows the marker full size again.
				networkErrorMinimized = false;
				if (animated) {
					setAlpha(0.0f);
					networkLostView.setVisibility(View.INVISIBLE);
					map.removeView(networkLostView);
				} else {
					map.removeView(networkLostView);
				}
			}
		}
	}

	/**
	 * Uses the image alpha scaled to 0..255 when it is available, e.g. 1.0 gives 255, and
	 * otherwise the view alpha.
	 */
	private void setAlpha(double f) {
		// image alpha is 0..255, view alpha is 0..1
		if (ClassHelper.respondsToSelector(networkLostView.getClass(),
				"setImageAlpha", int.class))
			networkLostView.setImageAlpha(Double.valueOf(f * 255).intValue());
		else if (ClassHelper.respondsToSelector(networkLostView.getClass(),
				"setAlpha", float.class))
			networkLostView.setAlpha((float) f);
	}

	/**
	 * The flag makes the shrink happen once per loss; the layout change is posted to the main
	 * thread.
	 */
	private void minimizeNetworkError(final boolean animated) {
		if ((networkAvailable)) {
			updateNetworkAvailability(animated);
		} else if ((!networkErrorMinimized) && (networkLostView != null)) {
			networkErrorMinimized = true;

			UIHelper.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					updateNetworkErrorPosition(animated);
				}
			});
		}
	}

	/**
	 * Both branches give the same layout: 50x50 at top-left, with a 5 px left margin and a top
	 * margin of the trip info height plus 5, e.g. 60 gives 65.
	 */
	private void updateNetworkErrorPosition(boolean animated) {
		if (networkErrorMinimized) {
			if (animated) {
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) networkLostView
						.getLayoutParams();
				layoutParams.width = 50;
				layoutParams.height = 50;
				layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
				layoutParams.setMargins(5, TripInfoModule.getHeight() + 5, 0, 0);
				networkLostView.setLayoutParams(layoutParams);
			} else {
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) networkLostView
						.getLayoutParams();
				layoutParams.width = 50;
				layoutParams.height = 50;
				layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
				layoutParams.setMargins(5, TripInfoModule.getHeight() + 5, 0, 0);
				networkLostView.setLayoutParams(layoutParams);
			}
		}
	}

	@Override
	public void dispose() {
		// Only the marker reference is dropped.
		networkLostView = null;
	}
}
