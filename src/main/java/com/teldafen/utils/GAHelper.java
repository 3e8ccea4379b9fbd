/*
 * Sends Google Analytics events and screen views and adds " (DEBUG)" to action and screen names in
 * debug mode. startSession creates the shared tracker that sendScreen uses, so it must run first.
 * sendEvent gets its own tracker and sends only when usage tracking is enabled in settings. signIn
 * and signOut send their event only when the static flag actually changes.
 */
package com.teldafen.utils;

import android.content.Context;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.teldafen.TKApp;
import com.teldafen.models.SettingsUtils;

public class GAHelper {
	private static final String DEBUG_SUFFIX = " (DEBUG)";
	private static boolean signedIn = false;

	public static void startSession() {
		if (ApplicationHelper.isDebugMode()) {
			GoogleAnalytics.getInstance(TKApp.getCtx()).getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
		}
		mTracker = GoogleAnalytics.getInstance(TKApp.getCtx()).getTracker(TKApp.getGATrackerID());

		String action = "appstart";
		if (ApplicationHelper.isDebugMode()) {
			action += DEBUG_SUFFIX;
		}
		// The "&sc" parameter set to "start" marks this hit as the start of a new session.
		mTracker.send(MapBuilder.createEvent("UX", action, null, null).set("&sc", "start").build());
	}

	public static void sendEvent(Context ctx, String action) {
		if (SettingsUtils.usageTracked()) {
			if (ApplicationHelper.isDebugMode()) {
				action += DEBUG_SUFFIX;
			}
			GoogleAnalytics.getInstance(ctx).getTracker(TKApp.getGATrackerID()).send(
					MapBuilder.createEvent("app_flow", action, null, null).build());
		}
	}

	public static void sendEvent(String action) {
		sendEvent(TKApp.getCtx(), action);
	}

	private static Tracker mTracker;

	public static void sendScreen(String screenName) {
		if (ApplicationHelper.isDebugMode()) {
			screenName += DEBUG_SUFFIX;
		}
		mTracker.send(MapBuilder.createAppView().set("&cd", screenName).build());
	}

	public static void signOut() {
		if (signedIn) {
			sendEvent("sign_out");
			signedIn = false;
		}
	}

	public static void signIn() {
		if (!signedIn) {
			sendEvent("sign_in");
			signedIn = true;
		}
	}
}
