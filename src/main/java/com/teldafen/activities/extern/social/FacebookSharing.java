/*
 * Dialog fragment that posts a link to a trip on the user's Facebook feed, with an optional typed
 * message. A tap on the share button runs shareTrip. shareTrip disables the inputs and checks the
 * active session for publish permission. It then either posts at once through doShareTrip, or
 * first runs a TripShortUrlProcess on the thread pool; that process's listener then calls
 * doShareTrip or shows an alert. setTrip must be called before a tap, because both paths read
 * mTrip. The post runs as an async Facebook request. On success the trip is marked public and the
 * dialog closes; on failure the inputs are enabled again.
 */
package com.teldafen.activities.extern.social;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.teldafen.TKApp;
import com.teldafen.activities.UIHelper;
import com.teldafen.models.trip.Trip;
import com.teldafen.models.trip.TripManager;
import com.teldafen.share.FacebookSharer;
import com.teldafen.utils.TripUtils;
import com.zaldedor.library.utils.ThreadPool;
import com.trekea.androidapp.R;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONStringer;

public class FacebookSharing extends DialogFragment {
	
	private static final String LOG = FacebookSharing.class.getSimpleName();
	private EditText mEditDescription;
	private ImageButton mShareButton;
	/**
	 * Bundle key under which pendingPublishReauthorization survives recreation; it is written in
	 * onSaveInstanceState and read back in onCreateView.
	 */
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	/**
	 * Set to true when shareTrip has to request publish permission. Within this class it is only
	 * set, saved and restored, never acted on.
	 */
	private boolean pendingPublishReauthorization = false;
	/**
	 * Supplied from outside through setUILifecycleHelper and may stay null, so every forwarding
	 * call checks it first.
	 */
	private UiLifecycleHelper mUiLifecycleHelper;
	private Trip mTrip;
	/**
	 * Captured in shareTrip and reused by doShareTrip's request, so doShareTrip posts with the
	 * session that passed the permission check.
	 */
	private Session mCurrentSession;
	private ProgressDialog mPDSharing;
	
	/**
	 * Created on the thread that builds the fragment. It is declared above mTropShortUrlProc, so
	 * field initialisation order hands that process a non-null handler.
	 */
	private final Handler mHandler = new Handler();

	public FacebookSharing(int flag) {
	}

	public void setUILifecycleHelper(UiLifecycleHelper uiLifecycleHelper) {
		this.mUiLifecycleHelper = uiLifecycleHelper;
	}
	
	public FacebookSharing() {
		this(1);
		FacebookSharer.setSharingToInit(this);
	}

	// Need the permissions to post
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

	/**
	 * Also passes the trip to the short-URL process, so a later fetch shortens and saves the same
	 * trip object.
	 */
	public void setTrip(Trip trip) {
		mTrip = trip;
		mTropShortUrlProc.setTrip(trip);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_facebook_sharing, container, false);
		mEditDescription = (EditText) view.findViewById(R.id.edit_description);

		mShareButton = (ImageButton) view.findViewById(R.id.button_share);
		mShareButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				shareTrip();
			}
		});

		if (savedInstanceState != null) {
			this.pendingPublishReauthorization = savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
		}
		
		// Not cancelable by back or outside touch, so it stays up from doShareTrip until the
		// request callback dismisses it.
		mPDSharing = new ProgressDialog(getActivity());
		mPDSharing.setTitle(getResources().getString(R.string.Sharing_progress_title));
		mPDSharing.setMessage(getResources().getString(R.string.SharingInProgress));
		mPDSharing.setCancelable(false);
		mPDSharing.setCanceledOnTouchOutside(false);
		return view;
	}
	
	
	/**
	 * Its callbacks arrive through mHandler. A finished fetch continues straight into doShareTrip
	 * with the now-set short URL; an error re-enables the inputs and shows the message in an
	 * alert.
	 */
	private TripShortUrlProcess mTropShortUrlProc = new TripShortUrlProcess(TKApp.getCtx(), mHandler, new TripShortUrlProcess.Listener() {

		@Override
		public void onProcessFinished() {
			doShareTrip();
		}


		@Override
		public void onProcessError(String error) {
			unfreezeUI();
			UIHelper.showAlert(getActivity().getString(R.string.error), error, getActivity());
		}
	}); 
	
	
	/**
	 * Disables the inputs first; each early exit below re-enables them, while the posting paths
	 * leave them disabled until the request or short-URL callback.
	 */
	protected void shareTrip() {
		mCurrentSession = Session.getActiveSession();
		freezeUI();
		if (mCurrentSession != null) {
			
     // Check for publish permissions    
     List<String> permissions = mCurrentSession.getPermissions();
     // Without publish permission a permission request is started and the method returns with
     // inputs enabled. Nothing here resumes the share afterwards, so the user taps again.
     if (!isSubsetOf(PERMISSIONS, permissions)) {
         pendingPublishReauthorization = true;
         Session.NewPermissionsRequest newPermissionsRequest = new Session
                 .NewPermissionsRequest(this, PERMISSIONS);
         mCurrentSession.requestNewPublishPermissions(newPermissionsRequest);
         unfreezeUI();
         return;
     }
		
    // A cached short URL is reused. Otherwise the shortener runs on the pool, and the inputs stay
    // disabled until its listener responds.
    if (mTrip.getShortUrl() != null)
    	doShareTrip();
    else 
    	ThreadPool.execute(mTropShortUrlProc);

		} else {
			// No active session means nothing is posted and the user gets no message, only usable
			// inputs again.
			unfreezeUI();
		}
	}
	
	private void freezeUI() {
		mEditDescription.setEnabled(false);
		mShareButton.setEnabled(false);
	}
	
	protected void unfreezeUI() {
		mEditDescription.setEnabled(true);
		mShareButton.setEnabled(true);
	}

	public void initUI() {
		mEditDescription.setText("");
	}
	
	/**
	 * Expects mTrip.getShortUrl() to be set, which both callers ensure: shareTrip checks it, and
	 * the short-URL process only finishes after storing one.
	 */
	protected void doShareTrip() {
		Bundle postParams = new Bundle();
    postParams.putString("picture", TripUtils.getQuickLogLogoUrl());
    postParams.putString("link", mTrip.getShortUrl());
    postParams.putString("name", mTrip.getAlias());
    postParams.putString("caption", getString(R.string.webAddress));
    postParams.putString("description", getString(R.string.user_default_share_message));
    // Adds one action as a JSON object with name and link keys; if building it throws, the post
    // goes out without the action.
    try {
			postParams.putString("actions", new JSONStringer().object().key("name").value(getString(R.string.linkNameGetApp)).key("link").value(getString(R.string.swebAddress)).endObject().toString());
		} catch (JSONException e) {
			Log.e(LOG, "Error adding actions to facebook post", e);
		}
		
		// The user's text becomes the post message only when non-empty, so an empty field leaves
		// the message out rather than sending "".
		if (mEditDescription.getText().length() > 0) {
			postParams.putString("message", mEditDescription.getText().toString());
		}

		Request.Callback callback = new Request.Callback() {

			public void onCompleted(Response response) {
				mPDSharing.dismiss();
				FacebookRequestError error = response.getError();
				// On error the dialog stays open with inputs enabled for a retry; only success
				// closes it.
				if (error != null) {
					String msg = error.getErrorMessage();
					Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
					Log.e(LOG, "error while sharing: " + msg);
					unfreezeUI();
				} else {
					Toast.makeText(getActivity(), getString(R.string.SharingDone), Toast.LENGTH_LONG).show();
					// If trip is not yet public, let's make it public
					if (!mTrip.isPublic()) {
						mTrip.setPublic(true);
						TripManager.saveTrip(mTrip);
					}
					dismiss();
				}
			}
		};

		// POSTs to the feed of the session's user, with the parameters built above.
		Request request = new Request(mCurrentSession, "me/feed", postParams, HttpMethod.POST, callback);

		RequestAsyncTask task = new RequestAsyncTask(request);
		// The progress dialog is shown before the task starts, so it is already up when the
		// callback dismisses it.
		mPDSharing.show();
		task.execute();
	}

	/**
	 * Returns true only when every element of subset is in superset. For example,
	 * ["publish_actions"] against ["public_profile"] is false. An empty subset is always true.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);

		// Lets the Facebook helper save its own state into the same bundle.
		if (mUiLifecycleHelper != null) 
			mUiLifecycleHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes activity results, such as the outcome of the permission request, on to the
		// Facebook helper.
		if (mUiLifecycleHelper != null) 
			mUiLifecycleHelper.onActivityResult(requestCode, resultCode, data);
			
	}
}
