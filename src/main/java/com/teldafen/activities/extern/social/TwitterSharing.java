/*
 * Dialog fragment that tweets the user's message and then a link to a trip. onCreate picks the
 * trip from the "trip" argument or the current trip. When the view is created, checkUserConnected
 * restores a stored token, or fetches an authorization URL in the background and opens it in
 * UniqueWebPageViewActivity. The page's result URL is passed to refreshAccessToken off the main
 * thread. When connected, the share button runs the tweets on the pool: the user text truncated to
 * 140 characters, then a short trip link after ensuring the short URL and making the trip public.
 * Every outcome is posted back through mHandler to dismiss the dialog and show a toast.
 */
package com.teldafen.activities.extern.social;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.teldafen.TKApp;
import com.teldafen.models.TKLogger;
import com.teldafen.models.trip.CurrentTripManager;
import com.teldafen.models.trip.Trip;
import com.teldafen.models.trip.TripManager;
import com.teldafen.ui.activities.TKMainActivity;
import com.teldafen.utils.TripUtils;
import com.teldafen.utils.api.GoogleUrlShortenerAPI;
import com.zaldedor.library.utils.ThreadPool;
import com.trekea.androidapp.R;

import twitter4j.auth.RequestToken;

//TODO Separate Twitter specific logic from the fragment
public class TwitterSharing extends DialogFragment  {
	
	/**
	 * Longer user text is truncated to this many characters. The link tweet is not truncated.
	 */
	public static final int MAX_TWEET_LENGTH = 140;
	public static String LOG = TwitterSharing.class.getSimpleName();
	/**
	 * Sent with the authorization page; onActivityResult logs the code but does not check it.
	 */
	private static int REQUEST_CODE_AUTHORIZATION_PAGE = 1;
	private Button mButtonShare;
	private EditText mEditMessage;
	private ProgressDialog mPDSharing;
	private Handler mHandler;
	private Trip mTrip;
	
	// TODO Make that per user
	private LTTwitter mTwitter;
	/**
	 * Nothing in this class assigns it; the request token lives inside the LTTwitter
	 * implementation.
	 */
	protected RequestToken mRequestToken;
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_twitter_tweet, container, true);
		mButtonShare = (Button) view.findViewById(R.id.button_share);
		mEditMessage = (EditText) view.findViewById(R.id.edit_message);
		
		mPDSharing = new ProgressDialog(getActivity());
		mPDSharing.setTitle(getResources().getString(R.string.Sharing_progress_title));
		mPDSharing.setMessage(getResources().getString(R.string.SharingInProgress));
		mPDSharing.setCancelable(false);
		mPDSharing.setCanceledOnTouchOutside(false);

		
		mButtonShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// When not connected, no tweet is sent; the login flow is started again instead.
				if (mTwitter.isUserConnected()) {
					mPDSharing.show();
					ThreadPool.execute(new Runnable() {

						@Override
						public void run() {
							
							try {
								String tweet = mEditMessage.getText().toString();
								// An empty message skips the first tweet, but the link tweet below
								// is still attempted.
								if (tweet.length() > 0) {
									// Limiting tweet lengths
									if (tweet.length() > MAX_TWEET_LENGTH) {
										tweet = tweet.substring(0, MAX_TWEET_LENGTH);
									}
									
									mTwitter.updateStatus(tweet);
								}
								
								String errorMessage = null;
								
								// The short URL is fetched only when missing. Failures here are
								// logged, and the link tweet is then skipped.
								if (mTrip.getShortUrl() == null) {
									String tripLink = TripUtils.getTripSharingUrl(mTrip);
									if (tripLink == null) {
										Log.e(LOG, getString(R.string.something_wrong));
										errorMessage = "Error: could not get trip URL";
										TKLogger.logMsg(errorMessage, TKLogger.kTRACEERRORS);					
	
									} else {
										errorMessage = GoogleUrlShortenerAPI.shortenURL(tripLink, mTrip);
										if (mTrip.getShortUrl() == null) {
											Log.e(LOG, getString(R.string.something_wrong));
											errorMessage = "Error: could not get trip short URL : " + errorMessage;
											TKLogger.logMsg(errorMessage, TKLogger.kTRACEERRORS);					
										}
										else {
											TripManager.saveTrip(mTrip);
										}
									}							
								}
								
								// When the short URL is still missing here, errorMessage was set
								// by one of the two failure branches above, so the toast text is
								// that message.
								if (mTrip.getShortUrl() == null) {
									final String failureMsg = errorMessage;
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											dismissTwitterAndToast(failureMsg, Toast.LENGTH_LONG);
										}
									});
									return;
								}
								
								// If trip is not yet public, let's make it public
								if (!mTrip.isPublic()) {
									mTrip.setPublic(true);
									TripManager.saveTrip(mTrip);
								}
								
								// Second tweet: the share message string, a space, then the short
								// URL.
								mTwitter.updateStatus(getString(R.string.twitter_share_message) + " "	+ mTrip.getShortUrl());
							
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										dismissTwitterAndToast(R.string.twitter_success, Toast.LENGTH_SHORT);
									}
								});
								
							} catch (final LTTwitterException e) {
								final String exceptionMsg = e.getMessage();
								Log.e(LOG, "Could not update status. " + e);
								
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										dismissTwitterAndToast("Could not update status. " + exceptionMsg, Toast.LENGTH_LONG);
									}
								});								
							} 

						}
					});
				}
				else {
					/*
					 * TODO: Show dialog saying user need to be connected with
					 * twitter to post status
					 */
					checkUserConnected();
				}

			}

		});
		
		return view;
	}
	
	/**
	 * Closes both the fragment dialog and the progress dialog.
	 */
	private void dismissTwitter() {
		dismiss();
		mPDSharing.dismiss();
	}

	private void dismissTwitterAndToast(String message, int duration) {
		dismissTwitter();
		// Uses the application context, so the toast does not depend on the fragment still being
		// attached after dismiss.
		Toast.makeText(TKApp.getCtx(),message, duration).show();
				 
	}
	
	private void dismissTwitterAndToast(int messageId, int duration) {
		dismissTwitter();
		Toast.makeText(TKApp.getCtx(),messageId, duration).show();
				 
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		String tripId = null;
		if (args != null) {
			tripId = args.getString("trip");
		}
		// The "trip" argument is the id set by share(); without it the current trip is shared.
		mTrip = tripId == null ? CurrentTripManager.get().getCurrentTrip() : TripManager.getTrip(tripId);
		mHandler = new Handler();
		// The shared singleton, so authorization obtained in one dialog carries over to later
		// ones.
		mTwitter = LTTwitter4jImpl.getInstance();
		
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		checkUserConnected();
	}
	
	public void askUserAuthorization(String urlString) {
		Intent intent = new Intent(getActivity(), UniqueWebPageViewActivity.class);
		intent.putExtra("url", urlString);
		startActivityForResult(intent, REQUEST_CODE_AUTHORIZATION_PAGE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		Log.d(LOG, "activity result " + requestCode);
		// A result without data carries no callback URL, so the access token is left as is.
		if (data == null) {
			return;
		}
		// refreshAccessToken makes a network request, so it runs on the pool. Failures are only
		// logged and the user is not told.
		ThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String callbackURLStr = data.getStringExtra("url");
					Log.i(LOG, "After asking twitter authorization to the user, we got the URL callback");
					mTwitter.refreshAccessToken(callbackURLStr);
				} catch (LTTwitterException e) {
					Log.e(LOG, "error trying to refresh access token", e);
				}
			}
		});
	}
	
	/**
	 * A stored token is restored on the calling thread. Otherwise a request token is fetched in
	 * the background, and the authorization page is opened by a runnable posted through mHandler,
	 * onto the thread that ran onCreate.
	 */
	private void checkUserConnected() {
		Log.d(LOG, "user connected to twitter ? " + mTwitter.isUserConnected());
		if (!mTwitter.isUserConnected()) {
			if (mTwitter.hasStoredAccessToken()) {
				Log.d(LOG, "Restore access token");
				mTwitter.restoreAccessToken();				
			} else {
				ThreadPool.execute(new Runnable() {
				
					public void run() {
						try {
							Log.d(LOG, "Refresh request token");
							mTwitter.refreshRequestToken();
							final String authorizationURL = mTwitter.getRequestURL();
							mHandler.post(new Runnable() {
								
								@Override
								public void run() {
									Log.d(LOG, "Ask user authorization");
									askUserAuthorization(authorizationURL);																
								}
							});
						} catch (LTTwitterException e) {
							Log.e(LOG, "Could not get authorization URL.", e);
						}
						
					}
				});
					
			}
		}
	}


	/**
	 * Does nothing for a null trip. Otherwise it passes the trip id as an argument and adds the
	 * dialog on the back stack with container id 0, so it is not placed in a layout container.
	 */
	public static void share(Trip trip) {
		if (trip != null) {
			Bundle args = new Bundle();
			args.putString("trip", trip.getId());
			
			
			FragmentTransaction ft = TKMainActivity.getMyFragmentManager().beginTransaction();
		
			TwitterSharing twitterSharing = new TwitterSharing();
			twitterSharing.setArguments(args);			
	    ft.add(0, twitterSharing);
	    
	    ft.addToBackStack(null);
	    ft.commit();
			
		}
	}

}
