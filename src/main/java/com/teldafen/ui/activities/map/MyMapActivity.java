/*
 * Hosts the map fragment, records GPS trips with one start/stop button, and offers sharing and
 * live chat for the current trip. onCreateView wires the buttons and polls until the map fragment
 * exists, then adds the map modules. The lifecycle methods register and remove listeners on
 * AppState, CurrentTripManager, SyncerManager and MapTypeButton. Starting runs
 * startGPSAcquisition, then _doStartGPSAcquisition, then _doStartCommonAcquisition. Stopping ends
 * the trip and shows a save dialog; its buttons save and open the trip editor, or clear the trip
 * and may rename it by reverse geocoding. The camera position lives in a static bundle so it
 * survives when the view is rebuilt.
 */
package com.teldafen.ui.activities.map;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.teldafen.TKApp;
import com.teldafen.activities.UIHelper;
import com.teldafen.activities.extern.social.TwitterSharing;
import com.teldafen.init.AppState;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.TKLogger;
import com.teldafen.models.UserManager;
import com.teldafen.models.acq.AcqManager;
import com.teldafen.models.acq.Channel;
import com.teldafen.models.acq.ChannelManager;
import com.teldafen.models.acq.LocationManager;
import com.teldafen.models.blog.TKBlogObject;
import com.teldafen.models.rtchat.RTChat;
import com.teldafen.models.trip.CurrentTripManager;
import com.teldafen.models.trip.Trip;
import com.teldafen.models.trip.TripManager;
import com.teldafen.share.EmailSharer;
import com.teldafen.share.FacebookSharer;
import com.teldafen.syncer.AbstractSyncer;
import com.teldafen.syncer.SyncerManager;
import com.teldafen.syncer.TripSyncer;
import com.teldafen.ui.activities.LTFragment;
import com.teldafen.ui.activities.LTGlobalViews;
import com.teldafen.ui.activities.LTTabContainer;
import com.teldafen.ui.activities.LTTabController;
import com.teldafen.ui.activities.TKMainActivity;
import com.teldafen.ui.activities.blog.BlogPreviewOverlay;
import com.teldafen.ui.activities.map.module.BlogAcquisitionModule;
import com.teldafen.ui.activities.map.module.BlogPreviewModule;
import com.teldafen.ui.activities.map.module.BlogsViewModule;
import com.teldafen.ui.activities.map.module.CurrentTripModule;
import com.teldafen.ui.activities.map.module.FollowUserModule;
import com.teldafen.ui.activities.map.module.GPSAvailabilityModule;
import com.teldafen.ui.activities.map.module.MapGesturesModule;
import com.teldafen.ui.activities.map.module.NetworkAvailabilityModule;
import com.teldafen.ui.activities.map.module.RTPointsModule;
import com.teldafen.ui.activities.map.module.RTTripInfoModule;
import com.teldafen.ui.activities.map.module.StartStopPinsModule;
import com.teldafen.ui.activities.map.module.TripInfoModule;
import com.teldafen.ui.activities.map.module.UserPositionModule;
import com.teldafen.ui.activities.trip.EditTripActivity;
import com.teldafen.ui.views.map.MapTypeButton;
import com.teldafen.ui.widgets.ActionDefinition;
import com.teldafen.utils.GAHelper;
import com.teldafen.utils.LocationUtils;
import com.teldafen.utils.UnitUtils;
import com.teldafen.utils.ViewHelper;
import com.zaldedor.library.ZaldeDor;
import com.trekea.androidapp.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;

/**
 * Receives AppState callbacks only after a resume that passes the tab check, and map callbacks
 * once the map fragment is found. Of the MapComponent callbacks, only mapTouched does anything;
 * the rest have empty bodies.
 */
public class MyMapActivity extends LTFragment implements AppState.Listener, MapComponent.Listener, LTTabContainer {
	
	private static final String SESSIONKEY__CAMERA_POSITION = "camera.position";
	
	private static final String TAG = MyMapActivity.class.getSimpleName();
	
	/**
	 * Static, so it outlives each fragment instance. onDestroyView writes the camera position here
	 * and initMapView reads it back, which restores the view after the fragment is recreated.
	 */
	private static Bundle mapActivitySession = new Bundle();
	private MapComponent mapView;
	
	/* Start/Stop button */
	private Button start;
	private MapTypeButton.Listener mapTypeListener;
	
	/* Center on location */
	private ImageButton centerPositionButton;
	
	/* Alert for save, discard...*/
	private AlertDialog alert;
	/**
	 * Set to true when a stop begins, and back to false when the user answers No in the save
	 * dialog.
	 */
	private boolean acqLocked;
	/**
	 * Values from ZaldeDor.currentAbscissa(). The start value is also stored in SettingsUtils, so
	 * a later start can reuse it.
	 */
	private double acquisitionEndAbscissa;
	private double acquisitionStartAbscissa;

	/**
	 * onResume brings this view to the front so the module views stay above the map.
	 */
	private View mModuleHostingView;
	
	/* Module for current trip */
	private CurrentTripModule currentTripModule;
	private TripInfoModule tripInfoModule;
	private StartStopPinsModule startStopPinsModule;
	
	/* Social sharing */
	private FacebookSharer mFbSharer;

	/* Actions */
	private Button mBtnChat;
	private ImageButton mBtnChatSound;
	
	private RTChat mRTChat;
	
	private ArrayList<ActionDefinition> mActions;
	
	private Button mBtnShare;
	
	private android.view.View.OnClickListener mActionShare = new View.OnClickListener() {
		public void onClick(View v) {
			showSharePanel();
		}};

	private android.view.View.OnClickListener mActionChatSound = new View.OnClickListener() {
		public void onClick(View v) {
			mRTChat.soundOnOff();
		}};

	/**
	 * Opening the chat also resets the button to grey, which clears the red marker that
	 * newChatEntries sets.
	 */
	private android.view.View.OnClickListener mActionChat = new View.OnClickListener() {
		public void onClick(View v) {
			mRTChat.display();
			ViewHelper.setBackgroundResource(mBtnChat, R.drawable.tracker_btn_grey);
		}};

	/**
	 * Mirrors the chat state on the buttons: the entry count becomes the chat button text, new
	 * entries turn it red, and the sound icon follows the sound toggle.
	 */
	private RTChat.Listener mRTChatListener = new RTChat.Listener() {
		public void setChatEntriesCount(int count) {
			mBtnChat.setText(String.valueOf(count));
		}
		public void newChatEntries() {
			ViewHelper.setBackgroundResource(mBtnChat, R.drawable.tracker_btn_red);
		}
		public void chatSoundToggle(boolean on) {
			mBtnChatSound.setImageResource(on ? R.drawable.icn_tracker_sound : R.drawable.icn_tracker_sound_off);
		}
	};

	private CurrentTripManager.Listener mCurrentTripManagerListener = new CurrentTripManager.Listener() {
		public void currentTripChanged() {
			MyMapActivity.this.currentTripChanged();
		}
	};

	/**
	 * Guards SyncerManager registration so the listener is added at most once and removed only if
	 * it was added.
	 */
	private boolean listeningToSyncer = false;

	private void listenToSyncer(boolean listen) {
		if(listen) {
			if(!listeningToSyncer) {
				SyncerManager.addListener(mSyncerManager);
				listeningToSyncer = true;
			}
		} else {
			if(listeningToSyncer) {
				SyncerManager.stopListener(mSyncerManager);
				listeningToSyncer = false;
			}
		}
	}
	
	/**
	 * Only the end of a TripSyncer run matters here. Calling currentTripChanged again enables the
	 * buttons once the trip is synced, and stops listening because listenToSyncer(!isSynced) then
	 * gets false.
	 */
	private SyncerManager.Listener mSyncerManager = new SyncerManager.Listener() {
		public void  syncingStarted(AbstractSyncer syncer) {
		}
		
		public void syncingEnded(AbstractSyncer syncer) {
			if(syncer instanceof TripSyncer) {
				currentTripChanged();
			}
		}
	};

	/**
	 * With no current trip, isSynced stays false: chat starts with a null reading, the three
	 * buttons are disabled, and the syncer listening state is left as it was. With an unsynced
	 * trip, the fragment listens to the syncer until a TripSyncer run reports the trip synced.
	 */
	private void currentTripChanged() {
		Trip trip = null;
		boolean isSynced = false;
		if(CurrentTripManager.hasCurrentTrip()) {
			trip = CurrentTripManager.get().getCurrentTrip();
			mFbSharer.setTrip(trip);
			isSynced = trip.isSynced();
			listenToSyncer(!isSynced);
			TripSyncer.validateReading(trip.getReading());
		}
		mRTChat.initiateChat(isSynced, isSynced ? trip.getReading() : null, UserManager.getDNSAlias());
		final boolean fIsSynced = isSynced;
		// The button updates go through UIHelper.runOnMainThread, so this method can be called
		// from listener callbacks on other threads.
		UIHelper.runOnMainThread(new Runnable() {
			public void run() {
				mBtnShare.setEnabled(fIsSynced);
				mBtnChat.setEnabled(fIsSynced);
				mBtnChatSound.setEnabled(fIsSynced);
			}});
	}

	/**
	 * The map fragment may not be attached yet when the view is inflated. A missing map is only
	 * reported to ACRA without ending the app (second argument false), and the retry loop below
	 * picks the map up later.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Log.d(TAG, "onCreateView, mapView=" + mapView);
		
		RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.activities_map_mymapactivity, container, false);		
		mapView = (MapComponent) TKMainActivity.getMyFragmentManager().findFragmentById(R.id.mymapview);
		if(mapView == null) {
			ACRA.getErrorReporter().handleException(new Exception("[LT] mapView is null"), false);
		}
		
		// Retry until the map fragment is available, then set up the map and its modules
		mapInitHandler.post(new Runnable() {
			// Once the map is found, the order matters: the map is set up, initMapView adds the
			// modules, loadModules runs, and only then does this fragment listen for map events.
			public void run() {
				if (TKMainActivity.getMyFragmentManager() == null)
					return; // the main activity is destroyed: stop retrying
				if(mapView == null) mapView = (MapComponent) TKMainActivity.getMyFragmentManager().findFragmentById(R.id.mymapview);
				if(mapView == null) {
					// Polls every 500 ms. For example, if the fragment appears on the third try,
					// setup runs about one second after the first attempt.
					mapInitHandler.postDelayed(this, 500);
				} else {
					mapView.setUpMapIfNeeded();
					MyMapActivity.this.initMapView();
					mapView.loadModules();
					mapView.addListener(MyMapActivity.this);
				}
			}});
	
		
		mModuleHostingView = view.findViewById(R.id.moduleHosting);
		
		// Center Position button
		centerPositionButton = (ImageButton) view.findViewById(R.id.refreshPositonButton);
		centerPositionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				centerOnPosition();
			}});

		/* Start/Stop */
		start = (Button) view.findViewById(R.id.startButtonMap);
		start.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onStartStopClicked();
			}});
		
		/* Share */
		mBtnShare = (Button) view.findViewById(R.id.btnShare);
		mBtnShare.setOnClickListener(mActionShare);
		mBtnChatSound = (ImageButton) view.findViewById(R.id.btn_sound);
		mBtnChatSound.setOnClickListener(mActionChatSound);
		mBtnChat = (Button) view.findViewById(R.id.btn_chat);
		mBtnChat.setOnClickListener(mActionChat);
		
		// Must run after mBtnShare, mBtnChat and mBtnChatSound are assigned, because the posted
		// runnable enables or disables them.
		currentTripChanged();
		
		// Kept in a field so onDestroyView can remove it from the static MapTypeButton listener
		// list. The selected index goes straight to setMapType.
		mapTypeListener = new MapTypeButton.Listener() {
			public void itemSelected(int index) {
				mapView.setMapType(index);
			}};
		MapTypeButton.addListener(mapTypeListener);


		// Update a trip dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		// Not cancelable, so the user must answer. Yes goes through _saveTrip, which opens the
		// editor and then clears the trip without renaming. No calls _cancelSaveTrip(true), which
		// can start reverse-geocoded renaming, and then unlocks acquisition.
		builder.setCancelable(false)
		       .setTitle(getString(R.string.kTRIPSAVETITLE))
		       .setMessage(getString(R.string.kTRIPSAVEQUESTION))
		       .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					MyMapActivity.this._saveTrip();
					alert.dismiss();
				}
	        })
	        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					boolean saveTrip = true;
					MyMapActivity.this._cancelSaveTrip(saveTrip);
					alert.dismiss();
					MyMapActivity.this.setAcqLocLocked(false);
				}
	        });
		// Built once per view. stopGPSAcquisition changes its message and shows it, so a stop
		// needs this view to have been created.
		alert = builder.create();
		
		// Built once per view and handed to LTGlobalViews in each onResume.
		mActions = initActions();
		
		mRTChat.initView();
		
		return view;
	}
	
	/**
	 * Gives three actions, or four when TKApp.hasDiscover(), in this order: email, Discover,
	 * Facebook, Twitter. Each action checks for a current trip when tapped and does nothing
	 * without one.
	 */
	private ArrayList<ActionDefinition> initActions() {
		ArrayList<ActionDefinition> actions = new ArrayList<ActionDefinition>();
		actions.add(new ActionDefinition(new ActionDefinition.Action() {
				public void act() {
					if(CurrentTripManager.hasCurrentTrip()) EmailSharer.sendShareMail(getActivity(), CurrentTripManager.get().getCurrentTrip(), null);					
				}}, R.drawable.action_email, getString(R.string.SendTrip)));
		if(TKApp.hasDiscover()) {
			actions.add(new ActionDefinition(new ActionDefinition.Action() {
					public void act() {
						if(CurrentTripManager.hasCurrentTrip()) EmailSharer.submitToDiscover(getActivity(), CurrentTripManager.get().getCurrentTrip());
					}}, R.drawable.action_share_discover, getString(R.string.SendToDiscover)));
		}
		actions.add(new ActionDefinition(new ActionDefinition.Action() {
			public void act() {
				if(CurrentTripManager.hasCurrentTrip()) mFbSharer.show();
			}}, R.drawable.action_share_fb, getString(R.string.SendToFacebook)));
		actions.add(new ActionDefinition(new ActionDefinition.Action() {
			public void act() {
				if(CurrentTripManager.hasCurrentTrip()) TwitterSharing.share(CurrentTripManager.get().getCurrentTrip());
			}}, R.drawable.action_share_twitter, getString(R.string.SendToTwitter)));
		
		return actions;
	}
	
	protected void showSharePanel() {
		LTGlobalViews.showActionMenu();
	}

	/**
	 * new Handler() binds to the looper of the thread that builds this fragment, so the map retry
	 * runnable runs on that thread.
	 */
	private Handler mapInitHandler = new Handler();
	
	@Override
	public Runnable getHelpAction() {
		return null;
	}
	
	@Override
	public Runnable getDebugAction() {
		return null;
	}
	
	/**
	 * The module instances from get() are shared. currentTripModule and tripInfoModule are kept
	 * across view rebuilds, but the start/stop pins module is rebuilt each time for the current
	 * trip, with the end pin hidden. It is linked to the trip module before either is added. The
	 * camera is restored last, after every module is in place.
	 */
	private void initMapView() {
		// Module user position
		mapView.addModule(UserPositionModule.get());
		
		// Module follow user position
		mapView.addModule(FollowUserModule.get());
		
		// Module blogs view
		BlogsViewModule blogsViewMod = BlogsViewModule.get();
		mapView.addModule(blogsViewMod);
		
		RTPointsModule pointModule = RTPointsModule.newRTPointsModule();
		mapView.addModule(pointModule);
		
		if(currentTripModule==null) currentTripModule = CurrentTripModule.get();
		
		startStopPinsModule = new StartStopPinsModule(CurrentTripManager.get().getCurrentTrip());
		startStopPinsModule.setShowend(false);
		currentTripModule.setStartStopPinModule(startStopPinsModule);
		
		/* Trip Info Module and Module for showing current trip */
		if(tripInfoModule == null) tripInfoModule = RTTripInfoModule.get(currentTripModule); 
		
		mapView.addModule(MapGesturesModule.get());
		
		mapView.addModule(startStopPinsModule);
		mapView.addModule(currentTripModule);
		mapView.addModule(tripInfoModule);
		
		BlogPreviewOverlay blogPreviewOverlay = new BlogPreviewOverlay(mapView.getContext(), mapView.getActivity());
		mapView.addModule(new BlogPreviewModule(blogPreviewOverlay));
		
		// The blog acquisition module is sized from the trip info module's height.
		mapView.addModule(BlogAcquisitionModule.get(TripInfoModule.getHeight()));
		
		mapView.addModule(NetworkAvailabilityModule.get());
		mapView.addModule(GPSAvailabilityModule.get());
		
		// Null until onDestroyView has stored a position at least once.
		Parcelable cameraPosition = mapActivitySession.getParcelable(SESSIONKEY__CAMERA_POSITION);
		if(cameraPosition!=null) mapView.setCameraPosition(cameraPosition);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFbSharer  = new FacebookSharer(this, getActivity(), savedInstanceState);
		mRTChat = new RTChat(getActivity());
		mRTChat.addListener(mRTChatListener);
		CurrentTripManager.addListener(mCurrentTripManagerListener);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mFbSharer!=null) mFbSharer.onDestroy();
		mRTChat.dispose();
		CurrentTripManager.removeListener(mCurrentTripManagerListener);
		listenToSyncer(false);
	}
	
	/**
	 * Returns early when another tab is the current tab; a null current tab still proceeds. For
	 * example, if a tab other than "Tracker" is current, the map stays inactive and no AppState
	 * listener is added.
	 */
	public void onResume() {
		super.onResume();
		if(LTTabController.getCurrentTab()!=null && !"Tracker".equals(LTTabController.getCurrentTab())) return;
		
		Log.d(TAG, "onResume");
		if(mFbSharer!=null)  mFbSharer.onResume();
		if(mapView!=null) mapView.setMapActive(true);
		
		if(mModuleHostingView!=null) mModuleHostingView.bringToFront();
		
		updateButtons();
		
		// The center button is enabled only while the map is not following the user.
		centerPositionButton.setEnabled(FollowUserModule.get().isStarted() ? false : true);
		
		AppState.addListener(this);
		
		LTGlobalViews.setActions(mActions);
	}
	
	/**
	 * Runs its teardown even when onResume returned early. It deactivates the map and removes the
	 * AppState listener either way.
	 */
	public void onPause() {
		Log.d(TAG, "onPause");
		if(mFbSharer!=null) mFbSharer.onPause();
		super.onPause();
		if(mapView!=null) mapView.setMapActive(false);
		AppState.removeListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {	
		if(mFbSharer!=null) mFbSharer.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroyView() {
		// Needs mapView to be non-null. The saved position is applied by the next initMapView.
		mapActivitySession.putParcelable(SESSIONKEY__CAMERA_POSITION, mapView.getCameraPosition());
		MapTypeButton.removeListener(mapTypeListener);
		super.onDestroyView();
	}

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        
        Log.e("ERROR", getClass().getName() + " : onLowMemory");
    }
	
	/*
	 * AppState listener
	 * 
	 */
	
	public void gpsAcqStateChangedTo(int newState, int oldState) {
		updateButtons();
	}
	
	/**
	 * STARTED shows a red Stop button and STOPPED a blue Start button. PAUSED shows Stop but keeps
	 * whatever background was set before. Any other state leaves the button unchanged.
	 */
	private void updateButtons() {
		switch (AppState.getGPSAcqState()) {	
		case AppState.STARTED:
			start.setText(getString(R.string.stop));
			start.setBackgroundResource(R.drawable.tracker_btn_red);
			start.setEnabled(true);
			start.setVisibility(View.VISIBLE);
			break;
		case AppState.STOPPED:
			start.setText(getString(R.string.start));
			start.setEnabled(true);
			start.setVisibility(View.VISIBLE);
			start.setBackgroundResource(R.drawable.tracker_btn_blue);
			break;
		case AppState.PAUSED:
			start.setText(getString(R.string.stop));
			start.setEnabled(true);
			start.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/*
	 * Aquisition functions
	 * 
	 */

	private void onStartStopClicked() {
		// A paused acquisition counts as running, so a click while paused stops it. After a stop,
		// the full trip is shown, and the center button is re-enabled because following has just
		// ended.
		if(!AppState.isGPSAcqStarted() && !AppState.isGPSAcqPaused()) {
			startGPSAcquisition();
			FollowUserModule.get().start();
		} else {
			stopGPSAcquisition();
			FollowUserModule.get().stop();
			
			currentTripModule.showFullTripRegion(true, true);
			
			centerPositionButton.setEnabled(FollowUserModule.get().isStarted() ? false : true);
		}
	}
	
	@SuppressWarnings("unused")
	private void onPauseResumeClicked() {
		if(AppState.isGPSAcqStarted()) pauseGPSAcquisition();
			else resumeGPSAcquisition();
	}
	
	/**
	 * Ignores the call when already started. Otherwise it sends an analytics event and sets
	 * STARTED, even if _doStartGPSAcquisition found no GPS channel.
	 */
	private void startGPSAcquisition() {
		if(AppState.isGPSAcqStarted()) {
			TKLogger.logMsg("GPS acquisiton already started", TKLogger.kTRACEACQUISITION);
		} else {
			GAHelper.sendEvent("gps_acq_started");
			_doStartGPSAcquisition();
			AppState.setGPSAcqState(AppState.STARTED);
		}
	}
	
	/**
	 * Does nothing when neither started nor paused. The dialog asks the update question for a trip
	 * that is already saved and the save question otherwise; the answer is handled by the buttons
	 * built in onCreateView.
	 */
	private void stopGPSAcquisition() {
		if(!AppState.isGPSAcqStarted() && !AppState.isGPSAcqPaused()) {
			TKLogger.logMsg("GPS acquisition aleready stopped", TKLogger.kTRACEACQUISITION);
		} else {
			GAHelper.sendEvent("gps_acq_stopped");
			setAcqLocLocked(true);
			
			_doStopGPSAcquisition();
			AppState.setGPSAcqState(AppState.STOPPED);
			final String msg = CurrentTripManager.isCurrentTripSaved() ?
					getString(R.string.kTRIPUPDATEQUESTION) : getString(R.string.kTRIPSAVEQUESTION);
			alert.setMessage(msg);
			alert.show();
		}
	}
	
	private void pauseGPSAcquisition() {
		_doPauseCommonAcquisition();
	}
	
	private void resumeGPSAcquisition() {
		_doResumeCommonAcquisition();
	}

	/*
	 * Others
	 * 
	 */
	
	/**
	 * Center the map on the current location and start following it
	 */
	public void centerOnPosition() {
		
		// Does nothing while already following. Disabling the button prevents repeated centering
		// until a map touch calls stopCenteringOnPosition.
		if(!FollowUserModule.get().isStarted()) {
			centerPositionButton.setEnabled(false);
			mapView.centerMapOnLocation(LocationManager.getCurrentLocation(), true);
			
			FollowUserModule.get().start();
		}
	}
	
	/**
	 * Called from mapTouched, so any touch on the map ends following and re-enables the center
	 * button.
	 */
	public void stopCenteringOnPosition() {
		if(FollowUserModule.get().isStarted()) {
			centerPositionButton.setEnabled(true);
			FollowUserModule.get().stop();
		}
	}
	
	

	private void setAcqLocLocked(boolean locked) {
		if(acqLocked!=locked) {
			acqLocked = locked;
		}
	}
	
	/**
	 * Saves an already saved trip and opens the editor on its reading id. Then
	 * _cancelSaveTrip(false) saves again when saved and clears the current trip without renaming.
	 * The id is read before that clear runs.
	 */
	private void _saveTrip() {
		
		if(!CurrentTripManager.hasCurrentTrip()) {
			Log.e(TAG, "ERROR: MainMapVC SaveTrip with no CurrentTrip defined");
		}
		
		if(CurrentTripManager.isCurrentTripSaved()) {
			CurrentTripManager.get().save();
		}
		
		Log.w("TRIPACTIVITY", "ReadingId =" + CurrentTripManager.get().getCurrentTrip().getReading().getReadingId());
		this.editTrip(CurrentTripManager.get().getCurrentTrip().getReading().getReadingId());
		
		final boolean save = false;
		_cancelSaveTrip(save);
	}
	
	/**
	 * A NullPointerException while saving is reported with the manager's value and then rethrown.
	 * Renaming runs only when save is true and the alias is still the default one. The trip,
	 * distance and start location are captured before clear() because the geocoding task runs
	 * afterwards.
	 */
	private void _cancelSaveTrip(boolean save) {

		try {
			if(CurrentTripManager.isCurrentTripSaved()) {
				CurrentTripManager.get().save();
			}
			
		} catch(NullPointerException npe) {
			ACRA.getErrorReporter().handleException(new Exception("CurrentTripManager.get()="+CurrentTripManager.get(), npe), false);
			throw(npe);
		}

		if(save && CurrentTripManager.isDefaultAlias(CurrentTripManager.get().getCurrentTrip().getAlias())) {
			// We do a reverse geocoding of the starting location
			final Trip trip = CurrentTripManager.get().getCurrentTrip();
			double dist = currentTripModule.getTripDistance();
			Location startLoc = currentTripModule.getStartLocation();
			new TripReverseGeocoder(trip, dist, startLoc).execute();
		}
		
		CurrentTripManager.get().clear();
	}
	
	/**
	 * Skipped when the main activity is bundled. Otherwise the editor is added over the tab
	 * content with slide animations and put on the back stack, so Back returns to the map. The
	 * "trip" argument holds the reading id.
	 */
	private void editTrip(String tripId) {
		if(!TKMainActivity.isMainActivityBundled()) {
			FragmentTransaction ft = TKMainActivity.getMyFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
			EditTripActivity editTrip = new EditTripActivity();
			Bundle data = new Bundle();
			data.putString("trip", tripId);
			editTrip.setArguments(data);
			ft.add(R.id.realtabcontent, editTrip);
			ft.addToBackStack(null);
			ft.commit();
		}
	}
	
	/**
	 * Needs a "GPS" channel, and only logs an error without one. Zoom is reset before centering so
	 * the view starts fresh, and trip bookkeeping starts before the GPS acquisition at period 1L.
	 */
	private void _doStartGPSAcquisition() {
		Channel ch = ChannelManager.getChannel("GPS");
		if(ch==null) {
			TKLogger.logMsg("ERROR: Undifined channel for GPS", TKLogger.kTRACEERRORS);
		} else {
			mapView.resetInitialZoom();
			centerOnPosition();
			_doStartCommonAcquisition();
			AcqManager.startGPSAcquisition("GPS", 1L);
			AppState.setGPSAcqState(AppState.STARTED);
		}
	}
		
	/**
	 * GPS is stopped before the common stop appends the final points to the channel.
	 */
	private void _doStopGPSAcquisition() {
		AcqManager.stopGPSAcquisition("GPS");
		_doStopCommonAcquisition();
		AppState.setGPSAcqState(AppState.STOPPED);
	}
		
	/**
	 * Storing -1.0 clears the saved start, so the next _doStartCommonAcquisition fails its abs>0
	 * test and takes a fresh abscissa.
	 */
	private void _doStopCommonAcquisition() {
		acquisitionEndAbscissa = ZaldeDor.currentAbscissa();
		SettingsUtils.setAcquisitionStartedAbscissa(-1.0);
		CurrentTripManager.get().end(acquisitionEndAbscissa);
		AcqManager.stopRefresh();
		LocationManager.get().disposeCurrentLocations();
		insertCurrentLocationInGPSChannel();
		insertManualStopInGPSChannel();
	}
	
	/**
	 * A stored value of -1.0 means the current abscissa is used. A positive stored value, such as
	 * 123.5, is reused and passed to CurrentTripManager.start. The location list is cleared while
	 * holding the LocationManager instance's lock.
	 */
	private void _doStartCommonAcquisition() {
		double abs = SettingsUtils.getAcquisitionStartedAbscissa();
		
		if(abs>0) acquisitionStartAbscissa = abs;
		else acquisitionStartAbscissa = ZaldeDor.currentAbscissa();
		
		SettingsUtils.setAcquisitionStartedAbscissa(acquisitionStartAbscissa);
		
		CurrentTripManager.get().start(acquisitionStartAbscissa);
		synchronized (LocationManager.get()) {
			if(LocationManager.get().getCurrentLocations()!=null) LocationManager.get().getCurrentLocations().clear();
		}
		AcqManager.startRefresh(1L);
	}
	
	/**
	 * Unlike a stop, a pause does not end the trip or clear the stored start abscissa. It stops
	 * GPS and refresh and appends the closing points.
	 */
	private void _doPauseCommonAcquisition() {
		AcqManager.stopGPSAcquisition("GPS");
		AcqManager.stopRefresh();
		insertCurrentLocationInGPSChannel();
		insertManualStopInGPSChannel();
		AppState.setGPSAcqState(AppState.PAUSED);
	}
	
	/**
	 * Restarts GPS and refresh at the same 1L period used by a fresh start.
	 */
	private void _doResumeCommonAcquisition() {
		AcqManager.startGPSAcquisition("GPS", 1L);
		AcqManager.startRefresh(1L);
		AppState.setGPSAcqState(AppState.STARTED);
	}
	
	/**
	 * Appends nothing when no good location is known.
	 */
	public void insertCurrentLocationInGPSChannel() {
		Location loc = LocationManager.getCurrentGoodLocation();
		if (LocationUtils.isNullLocation(loc)) return;
		ChannelManager.getChannel("GPS").appendPoint(LocationManager.pointForLocationAtAbscissa(loc, ZaldeDor.currentAbscissa()));
	}
	
	/**
	 * Falls back to the raw current location. The invalid marker is placed 0.0001 after the
	 * current abscissa, so when insertCurrentLocationInGPSChannel has just added a point at 50.0,
	 * the marker lands at about 50.0001.
	 */
	public void insertManualStopInGPSChannel() {
		Location loc = LocationManager.get().getCurrentGoodLocation();
		if(LocationUtils.isNullLocation(loc)) loc = LocationManager.getCurrentLocation();
		if(LocationUtils.isNullLocation(loc)) return;
		ChannelManager.getChannel("GPS").appendPoint(LocationManager.invalidPointForLocationAtAbs(loc, ZaldeDor.currentAbscissa() + .0001));
	}
	
	/*
	 * Listener map component
	 * 
	 */
	
	@Override
	public void newGPSPointsReceived() {
		
	}

	@Override
	public void gpsPointsCleared() {
	}
	
	@Override
	public void newBlogsReceived() {
		
	}
	
	@Override
	public void userLocationChanged() {
		
	}

	@Override
	public void mapRegionChanged() {
		
	}
	
	/**
	 * The only map callback with behaviour: a touch cancels following the user.
	 */
	@Override
	public void mapTouched() {
		stopCenteringOnPosition();
	}
	
	@Override
	public void mapDoubleTouch(MotionEvent ev) {		
	}
	
	@Override
	public void blogHighlighted(TKBlogObject blog) {
		
	}
	
	@Override
	public void blogsUnhighlighted() {
		
	}
	
	/**
	 * Shows a progress dialog that cannot be dismissed while the background step builds a new
	 * alias. The alias is the final-alias string plus the formatted distance. The first word is
	 * replaced by the start locality when the app is online and the geocoder returns an address.
	 */
	private class TripReverseGeocoder extends AsyncTask<Void,Void,Void> {
		
		/**
		 * Built when the task is constructed, using the activity at that moment.
		 */
		private ProgressDialog pd = new ProgressDialog(getActivity());
		private Trip trip;
		private double distance;
		private Location startLoc;
		/**
		 * Start time, used to log how long geocoding took.
		 */
		private long start;
		
		public TripReverseGeocoder(Trip trip, double distance, Location startLoc) {
			super();
			this.trip = trip;
			this.distance = distance;
			this.startLoc = startLoc;
		}
		
		@Override
		protected void onPreExecute() {
			start = System.currentTimeMillis();
			pd.setTitle(getString(R.string.reverse_geocoding_trip_title));
			pd.setMessage(getString(R.string.reverse_geocoding_trip_message));
			pd.setCancelable(false);
			pd.setCanceledOnTouchOutside(false);
			pd.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();
			Log.d("TRIP", "Trip reverse geocoding took " + (System.currentTimeMillis()-start) + "ms");
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			String newAlias = getString(R.string.kCURRENT_TRIP_FINAL_ALIAS) + ", " + UnitUtils.formatLongDistance(distance, false);;
			if(startLoc!=null && SettingsUtils.isOnlineMode()) {
				try {
					Geocoder geo = new Geocoder(getActivity().getBaseContext());
					List<Address> addresses = geo.getFromLocation(startLoc.getLatitude(), startLoc.getLongitude(), 1);
					if(addresses.isEmpty()) {
						TKLogger.logMsg("WARNING : reverse geocoding returned no addresses", TKLogger.kTRACEERRORS);
					} else {
						Address address = addresses.get(0);
						newAlias = address.getLocality() + ", " + UnitUtils.formatLongDistance(distance, false);
					}
				} catch (IOException e) {
					TKLogger.logMsg("WARNING : could not reverse geocode location with error " +e.getMessage(), TKLogger.kTRACEERRORS);
				}
			} else {
				TKLogger.logMsg("WARNING : could not reverse geocode the start location because it is null", TKLogger.kTRACEERRORS);
			}
			// The default-alias check is repeated here because the trip alias may have changed
			// after the task was started. Only a still-default alias is replaced and saved.
			if(newAlias!=null && CurrentTripManager.isDefaultAlias(trip.getAlias())) {
				trip.setAlias(newAlias);
				TripManager.saveTrip(trip);
			}
			return null;
		}
	}
}
