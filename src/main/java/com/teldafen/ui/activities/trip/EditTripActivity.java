/*
 * Fragment that shows a TripEditView for one trip and routes its close, share, tutorial and
 * discover events. The trip comes from the arguments: a "trip" id is looked up in TripManager;
 * otherwise "save" set to true picks the current trip; in every other case, including no
 * arguments, an empty trip is used. The Facebook sharer is created in onCreate, given the trip in
 * getMyView, and fed the fragment's lifecycle calls and activity results.
 */
package com.teldafen.ui.activities.trip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teldafen.activities.UIHelper;
import com.teldafen.activities.extern.social.TwitterSharing;
import com.teldafen.models.trip.CurrentTripManager;
import com.teldafen.models.trip.Trip;
import com.teldafen.models.trip.TripManager;
import com.teldafen.share.EmailSharer;
import com.teldafen.share.FacebookSharer;
import com.teldafen.ui.activities.LTSubFragment;
import com.teldafen.ui.activities.tutorial.TutorialActivity;
import com.teldafen.ui.views.trip.TripEditView;
import com.trekea.androidapp.R;

import java.lang.ref.WeakReference;

public class EditTripActivity extends LTSubFragment {
	

	//-----------------------------------------------------------
	// Members
	//-----------------------------------------------------------
	private static WeakReference<Activity> mActivity;
	private Trip trip;
	private TripEditView editView;
	private Context ctx;
	private FacebookSharer mFbSharer;
	
	//-----------------------------------------------------------
	// Creation
	//-----------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = new WeakReference<Activity>(getActivity());
		// Created here because getMyView calls setTrip on it.
		mFbSharer = new FacebookSharer(this, getActivity(), savedInstanceState);
	}

	//-----------------------------------------------------------
	// Overrides
	//-----------------------------------------------------------
	
	@Override
	protected View getMyView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept for the share alerts, which cast it to Activity.
		ctx = getActivity();
		editView = new TripEditView(getActivity());
		
		if(getArguments() == null){
			trip = Trip.emptyTrip();
		}else{
			// The id takes priority: arguments holding both a "trip" id and "save" set to true
			// still load the trip by id.
			if(getArguments().getString("trip") != null){
				trip = TripManager.getTrip(getArguments().getString("trip"));
			}else{
				if(getArguments().getBoolean("save", false) == true){
					trip = CurrentTripManager.get().getCurrentTrip();
				}else{
					trip = Trip.emptyTrip();
				}
			}
		}
		
		editView.addListener(new TripEditView.Listener() {
			
			@Override
			public void onClose() {
				close();
			}

			// Save clicks are ignored by this fragment.
			@Override
			public void onSaveClicked() {
			}

			@Override
			public void onEmailShare() {
				shareByEmail();
			}

			@Override
			public void onTipsClicked(int currentTab) {
				startTutorialActivity(currentTab);
			}

			@Override
			public void onFacebookShare() {
				// Facebook and Twitter sharing both refuse a trip that has never been synced and
				// show an error alert instead.
				if(trip.hasNeverBeenSynced()){
					UIHelper.showAlert(ctx.getString(R.string.error), ctx.getString(R.string.CantBeSharedWhileNotSynced), (Activity)ctx);
				}else{
					mFbSharer.show();
				}
				
			}

			@Override
			public void onTwitterShare() {
				if(trip.hasNeverBeenSynced()){
					UIHelper.showAlert(ctx.getString(R.string.error), ctx.getString(R.string.CantBeSharedWhileNotSynced), (Activity)ctx);
				}else{
					TwitterSharing.share(trip);
				}
			}

			
			@Override
			public void onSMSShare() {
				
			}

			@Override
			public void onDiscoverSubmit() {
				EmailSharer.submitToDiscover(getActivity(), trip);				
			}
		});
		
		editView.setTrip(trip);
		mFbSharer.setTrip(trip);
		
		return editView;
	}

	private void shareByEmail() {
		EmailSharer.sendShareMail(getActivity(), trip, null);
	}
	
	private void startTutorialActivity(int currentTab) {
		Intent tutorialIntent = new Intent(getActivity(), TutorialActivity.class);
		// The editor's current tab index is passed as the "Page" extra.
		tutorialIntent.putExtra("Page", currentTab);
		startActivity(tutorialIntent);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data); 
		// Forwarded so the Facebook sharer can handle results of the activities it starts.
		mFbSharer.onActivityResult(requestCode, resultCode, data); 
	}
	
	//-----------------------------------------------------------
	// Overrides
	//-----------------------------------------------------------
	@Override
	protected void close() {
		// Does nothing once the host activity is gone or finishing; otherwise the sharer is closed
		// before the base close.
		if (mActivity.get() == null || mActivity.get().isFinishing())
			return;
		mFbSharer.close();
		super.close();
	}
	
	//-----------------------------------------------------------
	// Life cycle
	//-----------------------------------------------------------
	@Override
	public void onDestroy() {		
		super.onDestroy();
		// The sharer's lifecycle calls follow the fragment's, each made after the super call.
		mFbSharer.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mFbSharer.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mFbSharer.onPause();
	}
}
