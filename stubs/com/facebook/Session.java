// Stand-in for the Facebook Android SDK 3.x (no plain jar served): a sign-in on the device, with no server; nothing leaves the device.
package com.facebook;

import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {

	/** Null until the LoginButton opens one. */
	private static Session activeSession;

	/** The callbacks of the live UiLifecycleHelpers: each hears when a sign-in opens the active session. */
	static final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	private final SessionState state;
	private final List<String> permissions = new ArrayList<String>();

	Session(SessionState state) {
		this.state = state;
	}

	static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** LoginButton's sign-in: an opened session with no permission yet becomes the active one, and every callback hears it. */
	public static void openActiveSession() {
		activeSession = new Session(SessionState.OPENED);
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(activeSession, activeSession.state, null);
		}
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public List<String> getPermissions() {
		return Collections.unmodifiableList(permissions);
	}

	/** The user grants what is asked. */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		for (String permission : request.permissions) {
			if (!permissions.contains(permission)) permissions.add(permission);
		}
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;

		public NewPermissionsRequest(Fragment fragment, List<String> permissions) {
			this.permissions = permissions;
		}
	}
}
