/*
 * twitter4j implementation of LTTwitter, built on the library's singleton Twitter object. Every
 * OAuth step first ensures that the consumer key and secret from string resources are set, once
 * per instance. The request token from doRefreshRequestToken stays inside the Twitter object, and
 * getOAuthAccessToken later uses it with the verifier. The resulting access token is also kept
 * here, so retrieveAccessTokenInfo can hand it back for storage. twitter4j failures are logged and
 * rethrown as LTTwitterException.
 */
package com.teldafen.activities.extern.social;

import android.util.Log;

import com.teldafen.TKApp;
import com.trekea.androidapp.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class LTTwitter4jImpl extends LTTwitter {

	public static final String LOG = LTTwitter4jImpl.class.getSimpleName();
	private static LTTwitter4jImpl instance;

	public static LTTwitter getInstance() {
		if (instance == null) {
			instance = new LTTwitter4jImpl();
		}
		return instance;
	}

	private Twitter mTwitter;
	private RequestToken mRequestToken;
	private AccessToken mAccessToken;
	private boolean consumerSetted;

	private LTTwitter4jImpl() {
		consumerSetted = false;
		// The shared twitter4j singleton, so its OAuth settings are shared with any other user of
		// TwitterFactory.getSingleton().
		mTwitter = TwitterFactory.getSingleton();

	}

	private void setConsumer() {
		mTwitter.setOAuthConsumer(TKApp.getCtx().getString(R.string.kTwitterConsumerKey),TKApp.getCtx().getString(R.string.kTwitterConsumerSecret));
		consumerSetted = true;
	}
	
	/**
	 * Lazily sets the consumer credentials before the first OAuth call. isUserConnected and
	 * updateStatus do not call it, so they rely on an earlier OAuth step.
	 */
	private void checkConsumerSetted() {
		if (!consumerSetted)
			setConsumer();
	}
	
	@Override
	public boolean isUserConnected() {
		// Reports only the twitter4j authorization's enabled state; no request is made.
		return mTwitter.getAuthorization().isEnabled();
	}

	@Override
	public void updateStatus(String status)
			throws LTTwitterException {
		try {
			mTwitter.updateStatus(status);
		} catch (TwitterException e) {
			Log.e(LOG, "Could not update status.", e);
			throw new LTTwitterException(e.getErrorMessage(), e);
		}
	}

	@Override
	protected AccessTokenInfo retrieveAccessTokenInfo() {
		// Reads the token set by doRefreshAccessToken or doRestoreAccessToken.
		return new AccessTokenInfo(mAccessToken.getToken(),
				mAccessToken.getTokenSecret());
	}

	@Override
	protected void doRefreshAccessToken(String verifier)
			throws LTTwitterException {
		checkConsumerSetted();
		try {
			// Exchanges the verifier using the request token this Twitter object obtained in
			// doRefreshRequestToken, so that call must come first on the same instance.
			mAccessToken = mTwitter.getOAuthAccessToken(verifier);
		} catch (TwitterException e) {
			Log.e(LOG, "Could not refresh access token.", e);
			throw new LTTwitterException(e);
		}
	}

	@Override
	protected void doRestoreAccessToken(AccessTokenInfo info) {
		checkConsumerSetted();
		// A null info clears the access token, in this object and in the Twitter client alike.
		mAccessToken = info == null ? null : new AccessToken(info.getKey(), info.getSecret());
		mTwitter.setOAuthAccessToken(mAccessToken);
		
	}

	@Override
	protected String doRefreshRequestToken() throws LTTwitterException {
		checkConsumerSetted();
		try {
			// The callback URL is where Twitter redirects after approval; LTTwitter later reads
			// oauth_verifier from that redirect.
			mRequestToken = mTwitter.getOAuthRequestToken("teldafen://oauthcallback/");
			return mRequestToken.getAuthorizationURL();
		} catch (TwitterException e) {
			Log.e(LOG, "Could not get request token.", e);
			throw new LTTwitterException(e.getErrorMessage(), e);
		}
	}

}
