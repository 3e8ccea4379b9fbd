/*
 * Shows the app's recent log messages in a scrolling text view, newest first, with buttons to
 * clear them or to send them by email. A static listener installed by initLogging collects log
 * records into a shared list from any thread. While the screen is visible, a once-per-second timer
 * drains that list under its lock into the trace buffer, trims the buffer to MAX_LINES lines and
 * posts the resulting text to the main thread. In debug mode the same refresh also shows the
 * system's free memory and this process's memory use. initLogging must run before any records are
 * collected; until it does, the timer skips its work.
 */
package com.teldafen.activities;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldafen.TKApp;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.TKLogger;
import com.teldafen.ui.activities.LTSubFragment;
import com.teldafen.ui.activities.LTTabContainer;
import com.teldafen.ui.activities.LTTabController;
import com.teldafen.utils.ApplicationHelper;
import com.trekea.androidapp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class TraceActivity extends LTSubFragment implements LTTabContainer {

	/**
	 * Holds the records received since the last refresh, oldest first. The logger listener and the
	 * refresh timer both use it, so every access locks on the list itself. It stays null until
	 * initLogging runs.
	 */
	private static ArrayList<TKLogger.TKLog> logs;
	public static final String ALLOW_BACK_KEY="allowBack";

	/**
	 * Replaces the pending list and registers a listener. Each new record is appended, and once
	 * the list passes MAX_LINES the oldest is dropped, so at most MAX_LINES records wait between
	 * refreshes.
	 */
	public static void initLogging() {
		logs = new ArrayList<TKLogger.TKLog>();
		TKLogger.addListener(new TKLogger.LogListener() {
			@Override
			public void newLog(TKLogger.TKLog log) {
				synchronized (logs) {
					logs.add(log);
					if (logs.size() > MAX_LINES) {
						logs.remove(0);
					}
				}
			}
		});
	}
	/**
	 * Holds the displayed text, newest line first. It grows across refreshes and is replaced with
	 * an empty builder by the clear button.
	 */
	private StringBuilder trace;
	private TextView tv;
	private TextView memApp, memAvl;
	private Button clear;
	private Button send;

	private final static int MAX_LINES = 1000;
	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat dateFormatter = new SimpleDateFormat(TKApp
			.getCtx().getString(R.string.date_format_precise));



	@Override
	protected View getMyView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		RelativeLayout v = (RelativeLayout) inflater.inflate(
				R.layout.activity_trace, container, false);
		trace = new StringBuilder();
		tv = (TextView) v.findViewById(R.id.trace);
		tv.setScrollContainer(true);
		memApp = (TextView) v.findViewById(R.id.memapp);
		memApp.setVisibility(ApplicationHelper.isDebugMode() ? View.VISIBLE
				: View.GONE);
		memAvl = (TextView) v.findViewById(R.id.memavl);
		memAvl.setVisibility(ApplicationHelper.isDebugMode() ? View.VISIBLE
				: View.GONE);
		((TextView) v.findViewById(R.id.maxLines)).setText(new StringBuilder(
				getString(R.string.maxlines)).append(" ").append(MAX_LINES)
				.toString());
		((TextView) v.findViewById(R.id.traceVersion))
				.setText(ApplicationHelper.getVersion());
		clear = (Button) v.findViewById(R.id.clear);
		// Both buttons start disabled; refreshView enables them once the displayed text is
		// non-empty.
		clear.setEnabled(false);
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empties both the pending records and the shown text under the list lock, then
				// restarts the timer so the empty view appears at once.
				synchronized (logs) {
					logs.clear();
					trace = new StringBuilder();
				}
				startRefresh();
			}
		});
		send = (Button) v.findViewById(R.id.send);
		send.setEnabled(false);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendLogs();
			}
		});
		// Missing arguments or a missing key leave back navigation off.
		if(getArguments() !=null && getArguments().getBoolean(ALLOW_BACK_KEY, false))
		{
			allowBack =true;
		}
		else
		{
			allowBack = false;
		}
		return v;
	}

	@Override
	public Runnable getHelpAction() {
		return null;
	}

	@Override
	public Runnable getDebugAction() {
		return null;
	}

	private void sendLogs() {
		// The mail body is the string resource, then lines for user id, email and version, three
		// line breaks, and then exactly the text currently shown, not the pending records.
		StringBuilder body = new StringBuilder(getString(R.string.send_logs_body));
		body.append("\n * User = ").append(SettingsUtils.getUserId());
		body.append("\n * Email = ").append(SettingsUtils.getEmail());
		body.append("\n * Version = ").append(ApplicationHelper.getVersion());
		body.append("\n\n\n");
		body.append(tv.getText());
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { getString(R.string.send_logs_to) });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				getString(R.string.send_logs_subject));
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body.toString());
		getActivity().startActivity(
				Intent.createChooser(emailIntent, getString(R.string.send_logs)));
	}

	@Override
	public void onResume() {
		Log.d("CONSOLE", "Resume activity");
		super.onResume();
		// Refreshing starts only when no tab is current or when the current tab is Trace or Setup.
		if (LTTabController.getCurrentTab() == null
				|| "Trace".equals(LTTabController.getCurrentTab())
				|| "Setup".equals(LTTabController.getCurrentTab())) {
			Log.d("CONSOLE", "Start refreshing");
			startRefresh();
		}
	}

	@Override
	public void onPause() {
		Log.d("CONSOLE", "Pause activity");
		super.onPause();
		// Stopping the timer keeps any refresh from touching the views while the screen is paused.
		stopRefresh();
	}

	private Timer refreshTimer;

	private void startRefresh() {
		// Cancels any running timer first, so only one refresh loop exists at a time.
		stopRefresh();
		refreshTimer = new Timer();
		refreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (logs == null) {
					Log.d("CONSOLE", "Logging not initialized yet");
					return; // NOTHING TO DO YET
				}
				if (trace == null) {
					trace = new StringBuilder();
				}
				final String text;
				synchronized (logs) {
					while (logs.size() > MAX_LINES) {
						logs.remove(0);
					}
					// Each record is inserted at the front, so records a, b, c in arrival order
					// read c, b, a above the older lines, with the newest on top.
					for (TKLogger.TKLog log : logs) {
						StringBuilder tmp = new StringBuilder();
						tmp.append("<")
								.append(dateFormatter.format(new Date(log
										.getDate()))).append("> ")
								.append(log.getMessage()).append("\n");
						trace.insert(0, tmp);
					}
					logs.clear();
					// The screen keeps the newest MAX_LINES lines: the text is cut after its
					// MAX_LINES-th line break.
					int end = -1, lines = 0;
					while (lines < MAX_LINES && (end = trace.indexOf("\n", end + 1)) >= 0) lines++;
					// With a limit of 2 and the text "c\nb\na\n", the second break is at index 3,
					// so the length becomes 4 and "c\nb\n" remains. With fewer breaks than the
					// limit, nothing is cut.
					if (lines == MAX_LINES) trace.setLength(end + 1);
					text = trace.toString();
				}
				// The text is built under the lock, and the views are updated on the main thread
				// because the timer runs on its own thread.
				UIHelper.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						refreshView(text);
						if (ApplicationHelper.isDebugMode()) {
							refreshMem();
						}
					}
				});
			}
		}, 0, 1000);
	}

	private void stopRefresh() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	private void refreshView(String res) {
		tv.setText(res);
		clear.setEnabled(tv.length() > 0);
		send.setEnabled(tv.length() > 0);
	}

	private void refreshMem() {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager am = (ActivityManager) getActivity().getSystemService(
				Context.ACTIVITY_SERVICE);

		am.getMemoryInfo(mi);
		// Converts bytes to whole megabytes, truncated: 2147483648 bytes gives 2048 MB.
		long availableMegs = mi.availMem / 1048576L;
		memAvl.setText("AVL : " + availableMegs + " MB");
		Debug.MemoryInfo[] tmp = am.getProcessMemoryInfo(new int[] { android.os.Process.myPid() });
		if (tmp.length == 1) {
			// Total PSS is in kilobytes, so 153600 kB shows as 150.0 MB. Any result other than
			// exactly one entry shows dashes.
			double usedKb = tmp[0].getTotalPss();
			memApp.setText(String.format("APP : %.1f MB", usedKb / 1024));
		} else {
			memApp.setText("APP : -- MB");
		}
	}

}
