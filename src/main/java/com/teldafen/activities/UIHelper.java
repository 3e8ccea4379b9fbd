/*
 * Static UI helpers: alert dialogs with per-activity de-duplication, a queue for alerts raised
 * before any activity can show them, posting work to the main thread, a non-cancelable mask dialog
 * over the main activity, touch-area expansion and dp-to-pixel conversion. When an alert has no
 * usable activity before UI initialization, it is stored as a "title;;;message" string. A
 * one-second timer running TaskWaitingForInit then polls until an activity exists and
 * initialization is done, shows all stored alerts and stops itself. displayAlert records each
 * shown message with its activity in currentlyShownMessages and removes the entry when the dialog
 * is dismissed.
 */
package com.teldafen.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.TouchDelegate;
import android.view.View;

import com.teldafen.TKApp;
import com.teldafen.init.UIInitializer;
import com.teldafen.models.TKLogger;
import com.teldafen.ui.activities.LTActivityManager;
import com.trekea.androidapp.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class UIHelper {
	/**
	 * Holds queued alerts as "title;;;message" strings. Because it is a set, an identical title
	 * and message queued twice are shown once. Every access locks on the set itself.
	 */
	static HashSet<String> waitingForDisplayMessages = new HashSet<String>();
	/**
	 * Maps the message text of each open alert to the activity showing it. Entries are added in
	 * displayAlert and removed when the dialog is dismissed.
	 */
	final static private Map<String, Activity> currentlyShownMessages = new HashMap<String, Activity>();
	private static Timer waitingForDisplayTimer;
	private static AlertDialog mask = null;

	private static Handler uiThreadHandler = null;

	public static void showAlert(int titleRess, String message) {
		showAlert(TKApp.getCtx().getString(titleRess), message);
	}

	public static void showAlert(String title, String message) {
		showAlert(title, message, LTActivityManager.getCurrentActivity(true));
	}

	public static void showAlert(final String title, final String msg,
			final Activity activity) {
		// A null message becomes empty. The given activity is used only if it is still active;
		// otherwise the current one is used.
		final String fMsg = (msg == null ? "" : msg);
		Activity myAct = LTActivityManager.isActive(activity) ? activity
				: LTActivityManager.getCurrentActivity(true);
		// With no activity, the outcome depends on UI initialization. Before it, the alert is
		// queued and a polling timer is started if none is running; after it, the alert is only
		// logged and dropped.
		if (myAct == null) {
			if (!UIInitializer.isInitialized()) {
				Log.i("UIHelper", "The activity is not there. Will store message");
				synchronized (waitingForDisplayMessages) {
					waitingForDisplayMessages.add(new StringBuilder(String.valueOf(title)).append(";;;").append(fMsg).toString());
					Log.i("UIHelper", "waitingForDisplayMessages.s="+waitingForDisplayMessages.size());
				}
				if (waitingForDisplayTimer == null) {
					Log.i("UIHelper", "will start a timer waiting for the UI");
					waitingForDisplayTimer = new Timer();
					// The first check runs after one second and then every second until
					// TaskWaitingForInit cancels the timer.
					waitingForDisplayTimer.schedule(new TaskWaitingForInit(),
							1000, 1000);
				}
			} else {
				TKLogger.logMsg(
						"Cannot display message, activity is null : " + fMsg, TKLogger.kTRACEERRORS);
				Log.e("ERROR", "Cannot display message, activity is null : "+fMsg);
			}
		} else {
			final String s = fMsg;
			final Activity activity1 = myAct;
			// Dialogs must be created on the main thread, so the display is posted even when the
			// caller is already on it.
			runOnMainThread(new Runnable() {
				@Override
				public void run() {
					displayAlert(title, s, activity1);
				}
			});
		}
	}

	static void displayAlert(final String title, final String fMsg,
			final Activity activity) {
		synchronized (currentlyShownMessages) {
			// A message that is equal after trimming and ignoring case, on the same activity
			// instance, is skipped: "Error " followed by "error" on one activity shows one dialog.
			for (String m : currentlyShownMessages.keySet()) {
				if (fMsg.trim().equalsIgnoreCase(m.trim())
						&& currentlyShownMessages.get(m) == activity) {
					Log.w("UIHelper",
							"Do not display message '" + fMsg
									+ "' on activity "
									+ activity.getClass().getName()
									+ ", a similar message is already displayed for the same activity");
					return;
				}
			}
			Log.i("UIHelper", "Show message : '" + fMsg + "' on activity "
					+ activity.getClass().getName());
			currentlyShownMessages.put(fMsg, activity);
		}
		// Nothing is shown on an activity that is finishing.
		if (!activity.isFinishing()) {
			final String actClassName = activity.getClass().getName();
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
			alertBuilder
					.setTitle(title)
					.setMessage(fMsg)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
			AlertDialog dlg = alertBuilder.create();
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					synchronized (currentlyShownMessages) {
						Log.i("UIHelper", "Remove message : '" + fMsg
								+ "' from activity " + actClassName);
						// Removing the entry on dismiss lets the same message be shown again
						// later.
						currentlyShownMessages.remove(fMsg);
					}

				}
			});
			// A cancel, such as the back key, also goes through dismiss, so the entry is removed
			// either way.
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
			dlg.show();
		}
	}

	public static void showDialogFragment(DialogFragment dialog,
			FragmentTransaction ft) {
		// Adds the dialog only once and shows it only if it is hidden. The caller still has to
		// commit the transaction.
		if (!dialog.isAdded()) {
			ft.add(0, dialog, null);
		}
		if (!dialog.isVisible()) {
			ft.show(dialog);
		}
	}

	public static void maskApp(final String msg) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Log.w("AppMask", "Masking UI with Message : " + msg);
				// Only one mask exists at a time: any previous one is dismissed first. The new one
				// cannot be cancelled by the user and stays until unmaskApp runs.
				if (mask != null) {
					mask.dismiss();
				}
				mask = new AlertDialog.Builder(UIInitializer.getMainActivity())
						.setCancelable(false).setMessage(msg).show();
			}
		});
	}

	public static void unmaskApp() {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Log.w("AppMask", "Unmasking the UI");
				if (mask != null) {
					mask.dismiss();
					mask = null;
				}
			}
		});
	}

	public static void runOnMainThread(Runnable r) {
		// The handler on the application's main looper is created once, with a second check inside
		// the lock. post always queues, so r runs later even when this is called on the main
		// thread.
		if (uiThreadHandler == null) {
			synchronized (UIHelper.class) {
				if (uiThreadHandler == null) {
					uiThreadHandler = new Handler(TKApp.getCtx()
							.getMainLooper());
				}
			}
		}
		uiThreadHandler.post(r);
	}

	public static View getActivityRootView(Activity act) {
		// A null activity gives null.
		return act == null ? null : act.findViewById(android.R.id.content)
				.getRootView();
	}

	public static Activity getCurrentActivity() {
		Activity act = LTActivityManager.getCurrentActivity(false);
		// Falls back to the main activity when no current one is known.
		if (act == null) {
			act = UIInitializer.getMainActivity();
		}
		return act;

	}

	public static Runnable getTouchDelegateAction(final View parent,
			final View delegate, final int topPadding, final int bottomPadding,
			final int leftPadding, final int rightPadding) {
		return new Runnable() {
			@Override
			public void run() {
				// getHitRect gives bounds in the parent's coordinates, so parent should be the
				// delegate's direct parent and the action should run after layout. Negative
				// paddings count as zero; a top padding of 10 moves a top edge of 100 to 90.
				Rect touchRect = new Rect();
				delegate.getHitRect(touchRect);
				touchRect.top -= Math.max(0, topPadding);
				touchRect.bottom += Math.max(0, bottomPadding);
				touchRect.left -= Math.max(0, leftPadding);
				touchRect.right += Math.max(0, rightPadding);
				TouchDelegate touchDelegate = new TouchDelegate(touchRect,
						delegate);
				parent.setTouchDelegate(touchDelegate);
			}
		};
	}

	private static float screenDensity;

	public static void initScreenDensity(Context context) {
		screenDensity = context.getResources().getDisplayMetrics().density;
	}

	public static int dpToPixel(Context context, int dp) {
		// A density of zero means it has not been read yet, so it is loaded on first use. Adding
		// 0.5 rounds the result: 5 dp at density 1.5 is 7.5, which gives 8 pixels.
		if (screenDensity == 0)
			initScreenDensity(context);
		return (int) (dp * screenDensity + 0.5);
	}

	static class TaskWaitingForInit extends TimerTask {
		private TaskWaitingForInit() {}

		@Override
		public void run() {
			final Activity currentAct = LTActivityManager
					.getCurrentActivity(true);
			Log.i("UIHelper", "Testing init..");
			// Until an activity exists and UI initialization is done, this tick does nothing and
			// waits for the next one.
			if (currentAct != null && UIInitializer.isInitialized()) {
				Log.i("UIHelper", "..ok, will display messages");
				runOnMainThread(new Runnable() {
					@Override
					public void run() {
						synchronized (waitingForDisplayMessages) {
							for (String s : waitingForDisplayMessages) {
								// keep trailing empty parts so an empty message still yields two parts
								String[] parts = s.split(";;;", -1);
								displayAlert(parts[0], parts[1], currentAct);
							}
							waitingForDisplayMessages.clear();
						}

					}
				});
				// Stops this task and the timer, and clears the field so that a later queued alert
				// starts a new timer.
				this.cancel();
				Timer timer = waitingForDisplayTimer;
				if (timer != null) {
					timer.cancel();
				}
				waitingForDisplayTimer = null;
			}
		}
	}
}
