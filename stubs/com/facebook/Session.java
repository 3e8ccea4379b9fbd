// Stand-in for the Facebook Android SDK 3.x (no plain jar served): no sign-in service, nothing leaves the device.
package com.facebook;

import android.support.v4.app.Fragment;

import java.util.Collections;
import java.util.List;

public class Session {

	/** Null until a test opens one through setActiveSession; nothing else signs in. */
	private static Session activeSession;

	private final SessionState state;
	private final List<String> permissions;

	Session(SessionState state, List<String> permissions) {
		this.state = state;
		this.permissions = Collections.unmodifiableList(permissions);
	}

	static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public List<String> getPermissions() {
		return permissions;
	}

	/** No sign-in service to ask, so no permission is ever granted. */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		public NewPermissionsRequest(Fragment fragment, List<String> permissions) {
		}
	}
}
