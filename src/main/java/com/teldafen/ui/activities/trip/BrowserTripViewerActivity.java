/*
 * Hosts a map-based viewer for one trip. onCreate shows a blocking progress dialog, builds the
 * chat, the map fragment, a slideshow of cover and back-cover tiles, the timeline and the info
 * panel, then moves loading to a background thread. That thread runs initManagers, initTrip,
 * initTripModule and initData in that order, posting UI work back to the main thread. Subclasses
 * fill in the abstract hooks and may replace the trip, pins and blog-preview factories. A loading
 * exception is reported through ACRA and ends the activity with RESULT_FAILED, while closing
 * clears the viewed-trip setting, deactivates the map and disposes the trip module, map and chat.
 */
package com.teldafen.ui.activities.trip;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.AdView;
import com.teldafen.TKApp;
import com.teldafen.activities.UIHelper;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.StatusHelper;
import com.teldafen.models.rtchat.RTChat;
import com.teldafen.models.trip.CurrentTripManager;
import com.teldafen.models.trip.Trip;
import com.teldafen.models.trip.TripManager;
import com.teldafen.ui.activities.LTFragmentActivity;
import com.teldafen.ui.activities.LTGlobalViews;
import com.teldafen.ui.activities.blog.BlogPreviewInline;
import com.teldafen.ui.activities.map.MapComponent;
import com.teldafen.ui.activities.map.module.BlogPreviewModule;
import com.teldafen.ui.activities.map.module.BlogsViewModule;
import com.teldafen.ui.activities.map.module.MapGesturesModule;
import com.teldafen.ui.activities.map.module.NetworkAvailabilityModule;
import com.teldafen.ui.activities.map.module.PolylineModule;
import com.teldafen.ui.activities.map.module.StartStopPinsModule;
import com.teldafen.ui.activities.map.module.TripDataProviderModule;
import com.teldafen.ui.activities.map.module.TripModule;
import com.teldafen.ui.views.blog.TripBackCoverTile;
import com.teldafen.ui.views.blog.TripCoverTile;
import com.teldafen.ui.views.map.MapTypeButton;
import com.teldafen.ui.views.trip.TripInfoPanel;
import com.teldafen.ui.views.trip.TripTimeline;
import com.teldafen.ui.widgets.ChatPanel;
import com.teldafen.ui.widgets.TileSlideshow;
import com.teldafen.utils.ProcessHelper;
import com.teldafen.utils.SoundManager;
import com.teldafen.utils.api.AdManager;
import com.zaldedor.library.utils.ThreadPool;
import com.trekea.androidapp.R;

import org.acra.ACRA;

public abstract class BrowserTripViewerActivity extends LTFragmentActivity {
	/**
	 * Returned by getLogTag, which subclasses override to log under their own tag.
	 */
	private final String TAG = BrowserTripViewerActivity.class.getSimpleName();
	/**
	 * Default value handed to mapView.setMapTag through getMapTag.
	 */
	private final int TRIP_VIEWER_TAG = 0;
	
	/**
	 * Result code set when the trip cannot be found or loading throws.
	 */
	public static final int RESULT_FAILED = 2;
	/**
	 * Filled by initTrip on the background thread; null before that and after a failed lookup.
	 */
	private Trip trip;
	private ImageView closeView;
	private MapTypeButton.Listener mapTypeListener;
	
	private TripCoverTile mTripCoverTile;
	private TripTimeline mTripTimeline;
	private TileSlideshow mSlideshow;
	private ViewGroup mFullscreenHolder;
	/**
	 * Second slideshow tile, at index 1 after the cover tile at index 0.
	 */
	private TileSlideshow.TileDefinition mTripBackCoverTile;
	private ImageView imgInfo; 
	/**
	 * Built on the background thread only after initTrip succeeds, so it is null before that or
	 * after a failure; dispose checks for this.
	 */
	protected TripDataProviderModule tripModule;
	
	protected RTChat mRTChat;
	protected View mContainerChat;
	protected ImageView mBtnChat;
	protected TextView mTxtChatNotif;
	protected TripInfoPanel mTripInfoPanel;
	
	protected MapComponent mapView;
	protected ProgressDialog pd;
	
	@Override
	public void onCreate(Bundle bundle) 
	{
		Log.d("VBES", "BrowserTripViewerActivity onCreate");
		super.onCreate(bundle);
		
		TKApp.ensureMainActivity(this);
		
		// The dialog can't be cancelled. It is dismissed at the end of initData, or in onDestroy when
		// loading fails and the activity finishes.
		pd = new ProgressDialog(this);
		pd.setTitle(getResources().getString(R.string.loading_trip_title));
		pd.setMessage(getResources().getString(R.string.loading_trip_message));
		pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);
		pd.show();

		StatusHelper.init(this);
		SoundManager.init(this);
		
		setContentView(R.layout.activities_trip_browsertripviewer);
		LTGlobalViews.setChatPanel((ChatPanel) findViewById(R.id.chatPanel), this);
		
		mRTChat = new RTChat(this);
		mRTChat.initView();
		mRTChat.addListener(mRTChatListener);
		
		
		// The map is set up here, but its modules are only added later by initModules on the
		// background thread.
		mapView = (MapComponent)getSupportFragmentManager().findFragmentById(R.id.tripmap);
		mapView.setUpMapIfNeeded();
		
		mTripCoverTile = new TripCoverTile(this);
		mTripBackCoverTile = initBackCover();
		mTripInfoPanel = (TripInfoPanel) findViewById(R.id.view_info_panel);		
		mTripInfoPanel.setStatusBtnVisibility(View.GONE);
		mTripCoverTile.setInfoPanel(mTripInfoPanel);
		mSlideshow = findViewById(R.id.slideshow);
		mFullscreenHolder = findViewById(R.id.fullscreen_holder);
		mSlideshow.setFullscreenHolder(mFullscreenHolder);
		// Tile order matters: the back cover's back action selects index 0, which must be the
		// cover tile.
		mSlideshow.addTile(mTripCoverTile);
		mSlideshow.addTile(mTripBackCoverTile);
		
		mTripTimeline = findViewById(R.id.timeline);
		
		imgInfo = (ImageView) findViewById(R.id.img_info);
		imgInfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mTripInfoPanel.setVisibility(View.VISIBLE);				
			}
		});
		
		mContainerChat = findViewById(R.id.container_chat);
		mBtnChat = (ImageView) findViewById(R.id.btn_chat);
		mTxtChatNotif = (TextView) findViewById(R.id.txt_chatnotif);
		mBtnChat.setOnClickListener(mOnClickChat);
		
		AdManager.get().registerAdView(this, (AdView) findViewById(R.id.advertising));
		
		// initTripModule must come before initData, because initModules adds tripModule to the map
		// and initData loads its data.
		ThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					initManagers();
					
					boolean tripInitSuccess = initTrip();
					// On false, initTrip has already called doClose, so nothing else runs;
					// onDestroy then dismisses the dialog.
					if(tripInitSuccess) {
						UIHelper.runOnMainThread(new Runnable() {
							
							@Override
							public void run() {
								initTripCoverTile(mTripCoverTile);
								setInfoTripPanel();
							}
						});
						tripModule = initTripModule();
						initData();
					}
					
				}
				catch(final Exception e) {
					UIHelper.runOnMainThread(new Runnable() {
						
						@Override
						public void run() {
							Log.e(TAG,  "error init", e);
							finishWithException(e);
						}
					});
				}
			}
		});
		
		View topBar = findViewById(R.id.topPanelTripViewer);
		closeView = (ImageView) findViewById(R.id.closeview);
		// Posted so it runs after topBar has been laid out, letting UIHelper build the close
		// button's enlarged touch area from real view bounds.
		topBar.post(UIHelper.getTouchDelegateAction(topBar, closeView, 0, 0, 50, 0));
		closeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doClose();
			}
		});
		
		final View content =  findViewById(R.id.content);
		// MapTypeButton keeps listeners through a static add; onDestroy removes this one so the
		// selected map type stops reaching a destroyed map.
		mapTypeListener = new MapTypeButton.Listener() {
			
			@Override
			public void itemSelected(int SerializedMapType) {
				mapView.setMapType(SerializedMapType);
			}
		};
		MapTypeButton.addListener(mapTypeListener);

		final FrameLayout layout = (FrameLayout) findViewById(R.id.layout);
		ViewTreeObserver vto = layout.getViewTreeObserver();
		// The timeline's position depends on the map's height, which is known only after the first
		// layout pass.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				// We need this listener only once...
				layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
				// We need to set the margin to be ~ exactly at the top of the map view
				FrameLayout.LayoutParams contentLP = (FrameLayout.LayoutParams) content.getLayoutParams();
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mTripTimeline.getLayoutParams();
				// Puts the dragger's centre on the map's bottom edge: with a content top margin of
				// 100, a map height of 600 and a dragger height of 40, the margin is 100 + 600 -
				// 40/2 = 680 (integer division).
				lp.topMargin = contentLP.topMargin + mapView.getView().getHeight() - mTripTimeline.findViewById(R.id.dragger).getHeight() / 2;
				mTripTimeline.setLayoutParams(lp);
			}
		});
		
		Log.d("VBES", "BrowserTripViewerActivity onCreate END  " + System.currentTimeMillis());
	}
	
	/**
	 * The count fills the badge, and new entries turn the chat button red until mOnClickChat
	 * resets it.
	 */
	private RTChat.Listener mRTChatListener = new RTChat.Listener() {
		@Override
		public void setChatEntriesCount(int iChatEntriesCount) {
			mTxtChatNotif.setText(String.valueOf(iChatEntriesCount));
		}
		
		@Override
		public void newChatEntries() {
			mBtnChat.setImageResource(R.drawable.img_viewer_chat_red);
		}
		
		@Override
		public void chatSoundToggle(boolean isOn) {
		}
	};

	/**
	 * Resets the chat button to its normal icon, clearing the red "new entries" state, before
	 * opening the chat.
	 */
	private View.OnClickListener mOnClickChat = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mBtnChat.setImageResource(R.drawable.img_viewer_chat);
			mRTChat.display();
		}
	};
	
	/**
	 * Both run for every trip: initManagers first on the background thread, and setInfoTripPanel
	 * on the main thread once the trip is found.
	 */
	protected abstract void initManagers();
	protected abstract void setInfoTripPanel();
		
	/**
	 * Called from onCreate before the tiles are added. Back rewinds both the timeline dragger and
	 * the slideshow to index 0, and close shuts the whole viewer.
	 */
	protected TileSlideshow.TileDefinition initBackCover(){
		TripBackCoverTile tile = new TripBackCoverTile(this);
		tile.setBackAction(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mTripTimeline.setDraggerAtIndex(0);
				mSlideshow.selectTile(0);
			}
		});
		tile.setCloseAction(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doClose();
			}
		});
		return tile;
	}
	
	/**
	 * Called on the main thread, only after initTrip has succeeded.
	 */
	protected abstract void initTripCoverTile(TripCoverTile tile);
	
	/**
	 * Runs on the background thread. The id comes from the "trip" extra and is saved as the viewed
	 * trip before the lookup, and the current trip is used only when the id matches the current
	 * trip id. On failure the viewer sets RESULT_FAILED, closes through doClose (whose close step
	 * clears the saved id) and returns false.
	 */
	protected boolean initTrip() {
		boolean initSuccess = true;
		String tripId = getIntent().getStringExtra("trip");
		
		Log.d(getLogTag(), "Building View for " + tripId);
		
		SettingsUtils.setViewedTrip(tripId);
		
		trip = TripManager.getTrip(tripId);
		if (trip == null && tripId != null &&  tripId.equals(CurrentTripManager.getCurrentTripId()))
			trip = CurrentTripManager.get().getCurrentTrip();
		
		// We couldn't load the trip, just return
		if (trip == null) {
			setResult(RESULT_FAILED);
			initSuccess = false;
			doClose();
		}
		
		return initSuccess;
	}
	
	/**
	 * Runs on the background thread with tripModule already built. Modules are added here and
	 * loaded by the map on the main thread, the trip data is cleared and reloaded on this thread,
	 * and then module UI, full-trip zoom and dialog dismissal are handed to the main thread in
	 * that order.
	 */
	protected void initData() {
		Log.d(getLogTag(), "Starting View for " + getTripId());

		long start = System.currentTimeMillis();
		
		initModules();
		UIHelper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				mapView.loadModules();
			}
		});
		
		tripModule.clear();
		tripModule.loadData();
		
		UIHelper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				initModulesUI();
				showAllTrip();
			}
		});
		
		setShown();
		
		UIHelper.runOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				pd.dismiss();				
			}
		});
		
		Log.d(getLogTag(), "Initial trip loading took " + (System.currentTimeMillis() - start) + "ms");
	}
	
	protected abstract void initModulesUI();
	
	/**
	 * Null until a trip has been loaded, or when loading failed.
	 */
	protected String getTripId() {
		return trip == null ? null : trip.getTripId();
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	}
	
	private void setShown() {
        mapView.setViewVisible(true);
    }

	protected String getLogTag() {
		return TAG;
	}
	
	protected int getMapTag() { return TRIP_VIEWER_TAG; };
		
	/**
	 * Registration order is gestures, polyline, blogs, network, then the map tag, the optional
	 * pins module (skipped when initPinsModule returns null), the trip module and the blog
	 * preview. tripModule must already exist at this point.
	 */
	protected void initModules() {
		mapView.addModule(MapGesturesModule.get());
		mapView.addModule(PolylineModule.get());
		mapView.addModule(BlogsViewModule.get());
		mapView.addModule(NetworkAvailabilityModule.get());
		
		mapView.setMapTag(getMapTag());
		
		StartStopPinsModule ssMod = initPinsModule();
		if (ssMod != null)
			mapView.addModule(ssMod);
		
		mapView.addModule(tripModule);
		// The blog preview is wired to the slideshow and timeline so that selecting a blog can
		// drive both.
		mapView.addModule(new BlogPreviewModule(initBlogPreview(this, mapView.getActivity(), mSlideshow, mTripTimeline)));
	}
	
	protected BlogPreviewInline initBlogPreview(Context ctx, Activity a, TileSlideshow slideShow, TripTimeline timeLine) {
		return new BlogPreviewInline(ctx, a, slideShow, timeLine);
    }
		
	protected TripDataProviderModule initTripModule() {
		return new TripModule(trip);
	}
	
	protected StartStopPinsModule initPinsModule() {
		return new StartStopPinsModule(trip);
	}
		
	/**
	 * Marks the initial zoom as set before asking the trip module to frame the whole trip.
	 */
	private void showAllTrip() {
		mapView.setInitialZoomSet(true);
		tripModule.showFullTripRegion(true);
    }
	
	/**
	 * Clearing the viewed trip matters because onLowMemory treats null as "no trip on screen".
	 */
	private void close() {
		// Set the saved trip id to null.
		SettingsUtils.setViewedTrip(null);
		
		mapView.setViewVisible(false);
		mapView.setMapActive(false);
	}
	
	/**
	 * The trip viewer process is killed only when no trip is recorded as viewed.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	    
		if (SettingsUtils.getViewedTrip() == null){
			ProcessHelper.killTripViewerProcess();
		}
	}
	
	/**
	 * close runs before dispose, so the map is hidden and deactivated while it is still live.
	 */
	protected void doClose() {
		close();
		dispose();
		finish();
	}
		
	/**
	 * Each field is checked because doClose can run before tripModule exists, for example when
	 * initTrip fails.
	 */
	private void dispose() {
		if(tripModule != null) {
			tripModule.dispose();
		}
		if(mapView != null) {
			mapView.dispose();
		}
		if (mRTChat != null) {
			mRTChat.dispose();
		}
	}

    /**
     * Back press is handled in this order: hide the info panel, leave fullscreen, let the chat
     * consume it, and only then close the viewer.
     */
    @Override
  	public void onBackPressed() {
  		if (mTripInfoPanel.getVisibility() == View.VISIBLE)
  			mTripInfoPanel.setVisibility(View.GONE);
  		else if (mFullscreenHolder.getVisibility() == View.VISIBLE)
  			mSlideshow.onQuitFullscreen();
  		else if(!mRTChat.onBackPressed()){
  			doClose();
  		}
  	}
    
    private void finishWithException(Exception e) {
		try {
			// The false argument reports the exception without ending the application; if
			// finishing itself throws, that second exception is reported too.
			ACRA.getErrorReporter().handleException(e, false);
			
			setResult(RESULT_FAILED);
			finish();
		}
		catch(Exception ex) {
			Log.e(TAG, "Could not even finish the activity", ex);
			ACRA.getErrorReporter().handleException(ex, false);
		}
	}
  	
	@Override
	protected void onDestroy() {
		// Covers the failure paths, where initData never reached its own dismiss.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		MapTypeButton.removeListener(mapTypeListener);
		AdManager.get().destroyAds(this);
		// Paired with StatusHelper.init in onCreate.
		StatusHelper.release(this);
		mTripInfoPanel.dispose();
		super.onDestroy();
	}
	

}
