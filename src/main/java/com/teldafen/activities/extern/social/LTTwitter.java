/*
 * Base for a Twitter OAuth client: subclasses make the network calls, while this class keeps the
 * authorization URL and verifier and saves the access token through SettingsUtils. Login runs in
 * order: refreshRequestToken, then the user visits getRequestURL, then refreshAccessToken with the
 * callback URL, which extracts the verifier, fetches the access token and stores it. On later runs
 * restoreAccessToken loads the stored token back into the client. getInstance lazily returns the
 * twitter4j-backed implementation.
 */
package com.teldafen.activities.extern.social;

import android.util.Log;

import com.teldafen.models.SettingsUtils;

public abstract class LTTwitter {

	public static class AccessTokenInfo {
		
		private String key;
		private String secret;
		
		public String getKey() { return key; }
		
		public String getSecret() { return secret; }
		
		public AccessTokenInfo(String key, String secret) {
			this.key = key;
			this.secret = secret;
		}
		
		@Override
		public String toString() {
			return String.format("AccessTokenInfo(%s, %s)", this.key, this.secret);
		}
	}
	
	
	private static final String LOG = LTTwitter.class.getSimpleName();

	private String mRequestURL;
	private String mVerifier;
	
	protected abstract String doRefreshRequestToken()	throws LTTwitterException;
	
	/**
	 * Caches the URL returned by the subclass; getRequestURL returns null until this has succeeded
	 * once.
	 */
	public void refreshRequestToken() throws LTTwitterException {
		mRequestURL = doRefreshRequestToken();
	}

	public String getRequestURL() {
		return mRequestURL;
	}

	public boolean hasStoredAccessToken() {
		return SettingsUtils.getTwitterAccessToken() != null;
	}	
	
	protected abstract void doRefreshAccessToken(String verifier)
			throws LTTwitterException;
	
	/**
	 * Extracts the verifier from the callback URL. For "...?oauth_token=a&oauth_verifier=xyz&x=1",
	 * the split gives "xyz&x=1" and the second split gives "xyz". A URL without the parameter is
	 * logged and ignored, and no token is fetched.
	 */
	public final void refreshAccessToken(String callbackURLStr)
			throws LTTwitterException {
		String[] parts = callbackURLStr.split("oauth_verifier=", 2);
		if (parts.length < 2) {
			Log.w(LOG, "No oauth_verifier in callback URL");
			return;
		}
		mVerifier = parts[1];
		mVerifier = mVerifier.split("&")[0];

		Log.i(LOG, "Got the oauth_verifier");

		doRefreshAccessToken(mVerifier);
		// Runs only after doRefreshAccessToken returned without throwing, so the stored token is
		// the one just obtained.
		storeAccessTokenInfo(retrieveAccessTokenInfo());
	}

	private void storeAccessTokenInfo(AccessTokenInfo info) {

		// Update settings

		if (info == null) {
			// A null token is still stored, as a holder whose key and secret are both null, rather
			// than as null.
			SettingsUtils.setTwitterAccessToken(new AccessTokenInfo(null, null));
		} else {
			SettingsUtils.setTwitterAccessToken(new AccessTokenInfo(info.getKey(), info.getSecret()));
		}
	}

	protected abstract AccessTokenInfo retrieveAccessTokenInfo();

	protected abstract void doRestoreAccessToken(AccessTokenInfo info);
	
	public void restoreAccessToken() {
		// Hands the subclass whatever the settings hold, which may be null if nothing was ever
		// stored.
		doRestoreAccessToken(SettingsUtils.getTwitterAccessToken());
	}
	
	public abstract boolean isUserConnected();

	public abstract void updateStatus(String status)	throws LTTwitterException;
	
	private static LTTwitter instance;
	
	public static LTTwitter getInstance() {
		if (instance == null) {
			instance = LTTwitter4jImpl.getInstance();
		}
		return instance;
	}

}
