/*
 * Shows the published trips held by SharedStackManager in a list fragment and lets the user open,
 * download, pause or delete them. refreshStack copies the stack into loadedTrips, the one list the
 * adapter also holds, and stackChanged re-runs that copy on the main thread. Cell gestures go to
 * tripClicked, statusClicked, showTripInfo or showDeleteDialog, and openTrip starts or resumes a
 * download, then opens a viewer once the trip is ready. onCreate registers listeners and
 * initialises the managers, and onDestroy removes the registrations and disposes the loader and
 * stack manager. Loader callbacks show and dismiss a progress dialog, and real-time download
 * events are rebroadcast as app intents.
 */
package com.teldafen.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.teldafen.activities.UIHelper;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.roulette.DownloadManager;
import com.teldafen.models.roulette.PublishedTrip;
import com.teldafen.models.roulette.PublishedTripsLoader;
import com.teldafen.models.roulette.PublishedTripsManager;
import com.teldafen.models.roulette.SharedStackManager;
import com.teldafen.ui.activities.trip.BrowserTripViewerActivity;
import com.teldafen.ui.activities.trip.PublishedTripViewerActivity;
import com.teldafen.ui.activities.trip.RealTimeTripViewerActivity;
import com.teldafen.ui.views.published.PublishedTripCell;
import com.teldafen.ui.views.published.PublishedTripList;
import com.teldafen.ui.views.published.PublishedTripMenu;
import com.teldafen.ui.views.trip.TripInfoPanel;
import com.trekea.androidapp.R;

import java.util.ArrayList;

import org.acra.ACRA;

public class PublishedTripActivity extends LTFragment implements PublishedTripsLoader.Listener, LTTabContainer, PublishedTripMenu.Listener,
		SharedStackManager.Listener, DownloadManager.Listener {

	private static final String LOG = "PUBLISHEDTRIP";
	private PublishedTripList listPublishedTrips;
	/**
	 * Created lazily by refreshStack and then only refilled in place, so the adapter's reference
	 * stays valid.
	 */
	private ArrayList<PublishedTrip> loadedTrips;
	private MyCustomAdapter mAdapter;
	private PublishedTripMenu menu;
	
	/**
	 * Set by loadStarted and cleared by loadFinished, so a load that began before onCreateView
	 * built the dialog still shows it.
	 */
	private boolean mLoadStarted = false;
	/**
	 * Stays null until onCreateView, so the loader callbacks check it before posting show or
	 * dismiss to the main thread.
	 */
	private ProgressDialog pd;

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000, well within int range.
	 */
	private static final int MIN_REFRESH_INTERVAL = 1000 * 60 * 60 * 24; // 24h
																			// in
																			// ms
	private long lastRefresh;

	/**
	 * Handed to the adapter, which attaches it to each cell view once, when that view is first
	 * created.
	 */
	private PublishedTripCell.Listener mCellListener = new PublishedTripCell.Listener() {

		@Override
		public void onInfoClicked(PublishedTrip trip) {
			showTripInfo(trip);
		}

		@Override
		public void onBackgroundClicked(PublishedTrip trip) {
			tripClicked(trip);
		}

		@Override
		public void onLongClicked(final PublishedTrip trip) {
			showDeleteDialog(trip);
		}

		@Override
		public void onStatusClicked(PublishedTrip trip) {
			statusClicked(trip);
		}
	};
	
	/**
	 * A status of READY or higher opens the trip directly. Any lower status shows the info panel,
	 * whose status button can then start the download.
	 */
	private void tripClicked(PublishedTrip trip) {
		int status = trip.getDownloadStatus();
		if (status >= PublishedTrip.READY) {
			openTrip(trip);
		} else {
			showTripInfo(trip);
		}
	}
	
	/**
	 * Tapping the status of a downloading trip pauses it. Otherwise openTrip starts or resumes the
	 * download and opens the trip if it is ready.
	 */
	private void statusClicked(PublishedTrip trip) {
		if (trip.isDownloading()) {
			DownloadManager.pauseDownload(trip);
		} else {
			openTrip(trip);
		}
	}
	
	/**
	 * These indexes place the items in the delete dialog and are also the values mDeleteChoice can
	 * hold.
	 */
	private static final int DELETE_DIALOG_ORDER__CONTENT = 0;
	private static final int DELETE_DIALOG_ORDER__EVERYTHING = 1;
	private static final int CONTEXTMENUID_DELETE = Menu.FIRST;
	/**
	 * Holds the radio choice of the delete dialog currently open.
	 */
	private int mDeleteChoice;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Log.i(LOG, "onCreateView");
		// Reads back the time that loadFinished saves after a successful load.
		lastRefresh = SettingsUtils.getLastPublishedTripsRefresh();
		RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.activity_published_trip, container, false);

		listPublishedTrips = (PublishedTripList) view.findViewById(R.id.listPublishedTrip);
		registerForContextMenu(listPublishedTrips);
		menu = (PublishedTripMenu) view.findViewById(R.id.menuPublishedTrip);
		menu.addListener(this);		
		
		mAdapter = new MyCustomAdapter(mCellListener);

		// Fills loadedTrips before it goes to the adapter, so the adapter and the fragment hold
		// the same ArrayList. Later refreshes update that list in place. The listener comes first,
		// so a change the loader's thread makes meanwhile is not lost.
		SharedStackManager.addListener(this);
		refreshStack();
		
		mAdapter.setTrips(this.loadedTrips);
		this.listPublishedTrips.setAdapter(this.mAdapter);

		// The dialog is built again on each onCreateView and cannot be cancelled, so only
		// loadFinished's dismiss closes it.
		pd = new ProgressDialog(getActivity());
		pd.setTitle(getResources().getString(R.string.loading_published_trips_title));
		pd.setMessage(getResources().getString(R.string.loading_published_trips_messages));
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);
		
		// Covers a load that the loader reported before this view existed.
		if (mLoadStarted) {
			pd.show();
		}
		
		DownloadManager.addListener(this);
		return view;
	}
	
	/**
	 * Choosing "Everything" sets mDeleteChoice to 1, and OK then calls deleteTrip(trip, true).
	 * Cancel or back closes the dialog without deleting.
	 */
	public void showDeleteDialog(final PublishedTrip trip) {
		CharSequence[] items = new CharSequence[2];
		
		items[DELETE_DIALOG_ORDER__CONTENT] 
				= getString(R.string.DownloadedContentOnly);
		items[DELETE_DIALOG_ORDER__EVERYTHING] 
				= getString(R.string.Everything);
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder.setTitle(R.string.discover_DeleteDialogQuestion);
		dialogBuilder.setCancelable(true);
		// Reset on every build so an earlier dialog's choice is not carried over.
		mDeleteChoice = DELETE_DIALOG_ORDER__CONTENT;
		dialogBuilder.setSingleChoiceItems(items, mDeleteChoice, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mDeleteChoice = which;
			}
		});
		dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (mDeleteChoice) {
					case DELETE_DIALOG_ORDER__CONTENT:
						PublishedTripsManager.deleteTrip(trip, false);
						break;
					case DELETE_DIALOG_ORDER__EVERYTHING:
						PublishedTripsManager.deleteTrip(trip, true);
						break;
					default:
						break;
				}
			}
		});
        dialogBuilder.setNegativeButton(R.string.cancel, null);
        dialogBuilder.show();
	}

	@Override
	public void onPause() {
		Log.d(LOG, "Activity paused");
		// When onPause runs with no menu view, the fragment's attach state is reported through
		// ACRA instead of throwing.
		if (menu == null) {
			Exception e = new Exception("[LT] PublishedTripActivity.onPause "
				+ "menu=null "
			    + "this.isAdded()=" + this.isAdded() 
			    + ", this.isDetached()=" + this.isDetached() 
			    + ", this.getView()=" + this.getView()
			    );
			ACRA.getErrorReporter().handleException(e, false);
		} else if (menu.isVisible()) {
			menu.hide(false);
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		Log.d(LOG, "Activity resumed");
		super.onResume();
		if (LTTabController.getCurrentTab() != null && !"Public".equals(LTTabController.getCurrentTab())) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before onCreateView, so the managers are initialised before refreshStack reads the
		// stack.
		initManagers();
	}

	/**
	 * Listeners are added before the three init calls, and onDestroy removes these same two
	 * registrations.
	 */
	protected void initManagers() {
		PublishedTripsManager.addListener(SharedStackManager.get());
		PublishedTripsLoader.addListener(this);
		PublishedTripsManager.init();
		PublishedTripsLoader.init();
		SharedStackManager.init();
	}

	@Override
	public void onStart() {
		Log.d(LOG, "Activity started");

		super.onStart();
	}

	@Override
	public void onDestroy() {
		Log.d(LOG, "Activity destroyed");
		// Listeners are removed before each manager is disposed.
		PublishedTripsLoader.removeListener(this);
		PublishedTripsLoader.dispose();
		SharedStackManager.removeListener(this);
		PublishedTripsManager.removeListener(SharedStackManager.get());
		SharedStackManager.dispose();
		DownloadManager.removeListener(this);
		super.onDestroy();
	}

	// called when an activity returns a result
	// used here to report a trip that could not be displayed
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is not checked, so a failure from any viewer started by viewTrip (request 0)
		// shows the alert.
		switch (resultCode) {
			case BrowserTripViewerActivity.RESULT_FAILED: {
				UIHelper.showAlert(getResources().getString(R.string.UnableToDisplayTrip), getResources().getString(R.string.ErrorRetrievingThisTrip));
				break;
			}
		}
	}

	// UI stuff

	@Override
	public Runnable getHelpAction() {
		return new Runnable() {

			@Override
			public void run() {
				if (menu.isVisible()) {
					menu.hide(true);
				} else {
					menu.show(true);
				}
			}
		};
	}

	@Override
	public Runnable getDebugAction() {
		return new Runnable() {

			@Override
			public void run() {
				// Forces a server call no matter how long ago lastRefresh was.
				PublishedTripsLoader.get().refreshServerCall();
			}
		};
	}

	// Trip loading

	protected void refreshStack() {
		
		Log.d(LOG, "Refresh stack");
		if (this.loadedTrips == null) {
			this.loadedTrips = new ArrayList<PublishedTrip>();
		}

		// The clear and addAll run under the list's own monitor, so other code synchronized on it
		// never sees a half-filled list.
		synchronized(this.loadedTrips) {
			this.loadedTrips.clear();
			this.loadedTrips.addAll(SharedStackManager.getStack());
		}
		
		Log.d(LOG, loadedTrips.size() + " discover trips found in stack.");
	}



	@Override
	public void loadStarted() {
		Log.d(LOG, "Load started");
		mLoadStarted = true;
		
		// If pd is null here, mLoadStarted lets onCreateView show the dialog later.
		if (pd != null) {
			UIHelper.runOnMainThread(new Runnable() {
				
				@Override
				public void run() {
					pd.show();
				}
			});
		}
	}

	@Override
	public void loadFinished(boolean success) {
		Log.d(LOG, "Load finished");
		mLoadStarted = false;
		
		// Only successful loads move the saved refresh time.
		if (success) {
			this.lastRefresh = System.currentTimeMillis();
			SettingsUtils.setLastPublishedTripsRefresh(this.lastRefresh);
		}
		
		if (pd != null) {
			UIHelper.runOnMainThread(new Runnable() {
				
				@Override
				public void run() {
					pd.dismiss();
				}
			});
		}
	}

	// menu listener


	@Override
	public void onRefreshClicked() {
		// The list updates later, when SharedStackManager calls stackChanged.
		SharedStackManager.refreshStack();
	}


	@Override
	public void onPreferencesClicked() {
		UIHelper.showAlert(getString(R.string.available_soon_title), getString(R.string.available_soon_message));
	}

	@Override
	public void onHelpClicked() {
		UIHelper.showAlert(getString(R.string.available_soon_title), getString(R.string.available_soon_message));
	}
	
	@Override
	public void onPauseResumeAllClicked() {
		// Toggles the download manager's global pause state.
		if (DownloadManager.isInPause()) {
			DownloadManager.resumeDownloads();
		} else {
			DownloadManager.pauseDownloads();
		}
	}

	// shared stack manager listener

	@Override
	public void stackChanged() {
			// The list is rebuilt on the main thread with the adapter update and notify, so the
			// list never changes under the adapter.
			UIHelper.runOnMainThread(new Runnable() { 
				@Override
				public void run() { 
					refreshStack();
					mAdapter.setTrips(loadedTrips);
					mAdapter.notifyDataSetChanged(); 
				} 
			});
	}

	@Override
	public void stackBeingModified() { }

	private class MyCustomAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		private PublishedTripCell.Listener mCellListener;
		private ArrayList<PublishedTrip> trips;
		
		public MyCustomAdapter(PublishedTripCell.Listener cellListener) {
			mInflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			this.mCellListener = cellListener;
		}
		
		public void setTrips(ArrayList<PublishedTrip> trips) {
			this.trips = trips;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getCount() {
			// An adapter with no list yet reports zero rows.
			return (this.trips == null) ? 0 : trips.size();
		}

		@Override
		public String getItem(int position) {
			// Returns the row id as text, for example an id of 12345 becomes "12345".
			return String.valueOf(getItemId(position));
		}

		@Override
		public long getItemId(int position) {

			PublishedTrip trip = this.trips.get(position);
			// The row id is the hash code of the trip's id, so it does not depend on the row's
			// position.
			return trip.getId().hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Reads the fragment's list, which is the same instance that was passed to setTrips.
			PublishedTrip trip = loadedTrips.get(position);
			PublishedTripCell holder;
			boolean newView = (convertView == null);
			// getViewHolder builds the row and stores the cell as its tag. The listener is added
			// only to new views so recycled rows don't collect duplicate listeners.
			if (newView) {
				convertView = PublishedTripCell.getViewHolder(mInflater, trip, listPublishedTrips);
			}
			holder = (PublishedTripCell) convertView.getTag();
			if (newView) {
				holder.addListener(this.mCellListener);
			}

			// Rebinds a recycled cell to the trip now at this position.
			holder.updateView(trip);
			return convertView;
		}

	}

	// ///////////////// OPEN TRIP

	private void showTripInfo(final PublishedTrip trip) {
		// The panel is shared app-wide, so each call replaces its status listener with one that
		// opens this trip.
		TripInfoPanel tripInfoPanel = LTGlobalViews.getTripInfoPanel();
		tripInfoPanel.setTrip(trip);
		tripInfoPanel.setVisibility(View.VISIBLE);
		tripInfoPanel.setOnStatusClickedListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openTrip(trip);
			}
		});
	}

	private void openTrip(final PublishedTrip trip) {
		int status = trip.getDownloadStatus();
		// A status strictly between NOT_DOWNLOADED and FULLY_DOWNLOADED resumes a partial
		// download, and NOT_DOWNLOADED starts a new one. Other statuses leave downloading alone.
		if (status < PublishedTrip.FULLY_DOWNLOADED && status > PublishedTrip.NOT_DOWNLOADED) {
			DownloadManager.resumeDownload(trip);
		} else if (status == PublishedTrip.NOT_DOWNLOADED) {
			DownloadManager.downloadTrip(trip);
		}
		if (status >= PublishedTrip.READY) {
			viewTrip(trip);
		}  
		else if (trip.isRealTime()) {
			// A real-time trip that is not yet ready gets a one-shot listener that opens the
			// viewer when its status becomes exactly READY. A non-real-time trip below READY is
			// only downloaded.
			final PublishedTrip ftrip = trip;
			trip.addListener(new PublishedTrip.Listener() {
				
				@Override
				public void sizeChanged() {}
				
				@Override
				public void rtEnded() {}
				
				@Override
				public void downloadStatusChanged(int status) {
					if (status == PublishedTrip.READY) {
						viewTrip(ftrip);
						// Removing the listener stops later status changes from opening the trip
						// again.
						ftrip.removeListener(this);
					}
				}
				
				@Override
				public void downloadResumed() {}

				@Override
				public void downloadProgressChanged(double progress) {}

				@Override
				public void downloadPaused() {}
				
				@Override
				public void coverDownloaded() {}
				
				@Override
				public void blogCountChanged() {}
			});
		}
	}

	private void viewTrip(PublishedTrip trip) {
		Log.d(LOG, "Opening trip " + trip.getId() + " : " + trip.getTitle());
		Log.d("VBES", "will open a trip ");
		Intent newTripActivity;
		// Real-time and ordinary trips open in different viewers, and each receives only the trip
		// id under the "trip" extra.
		if (trip.isRealTime()) {
			newTripActivity = new Intent(this.getActivity(), RealTimeTripViewerActivity.class);
		} else {
			newTripActivity = new Intent(this.getActivity(), PublishedTripViewerActivity.class);
		}
		newTripActivity.putExtra("trip", trip.getId());
		Log.d("VBES", "will start activity ");
		startActivityForResult(newTripActivity, 0);
	}

	@Override
	public void newDataReceived() {
		// This callback and the two broadcasts below relay download manager events to other
		// components as app-wide broadcasts.
		Intent i = new Intent("com.teldafen.realtime.NEW_DATA_RECEIVED");
		this.getActivity().sendBroadcast(i);
	}

	@Override
	public void newBlogsReceived(int count) { }

	@Override
	public void rtEnded() {
		Intent i = new Intent("com.teldafen.realtime.END");
		this.getActivity().sendBroadcast(i);
	}

	@Override
	public void newBinaryReceived(String path) {
		Intent i = new Intent("com.teldafen.realtime.NEW_BINARY");
		i.putExtra("binPath", path);
		this.getActivity().sendBroadcast(i);
	}

}
