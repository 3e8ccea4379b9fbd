/*
 * Fragment tab that lists the current trip and the other trips. It shows a trip when the user taps
 * it, opens its editor, or marks it for deletion from a context menu. Both lists use one listener.
 * The lists refresh on resume only while this tab is current or no tab is set yet, and their
 * pending refreshes are cancelled on pause. The context menu stores the pressed position with the
 * list count, and it acts only if the count has not changed. A failed viewer result shows an
 * alert.
 */
package com.teldafen.ui.activities.trip;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.teldafen.TKApp;
import com.teldafen.activities.UIHelper;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.trip.Trip;
import com.teldafen.models.trip.TripManager;
import com.teldafen.ui.activities.LTFragment;
import com.teldafen.ui.activities.LTTabContainer;
import com.teldafen.ui.activities.LTTabController;
import com.teldafen.ui.activities.TKMainActivity;
import com.teldafen.ui.views.trip.CurrentTripList;
import com.teldafen.ui.views.trip.TripList;
import com.trekea.androidapp.R;

/**
 * Trip activity class, listing trips and controling actions on them (show, info, delete)
 */
public class TripActivity extends LTFragment implements LTTabContainer {

    /**
     * Request code handed to the Play Services check, which uses it for its error dialog.
     */
    private static final int GOOGLE_PLAY_SERVICES_REQUEST_DIALOG = 0;

    private TripList listTrip;
    private CurrentTripList listCurrentTrip;

    /**
     * Position and list count captured when the context menu is built; onContextItemSelected uses
     * them to make sure the list was not changed in between.
     */
    private int mCtxtMenuPositionInList;
    private int mCountWhenShowingMenu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
    	RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.activities_trip_tripactivity, container, false);

        TripList.Listener tripListListener = new TripList.Listener() {
            @Override
            public void showTrip(Trip t) {
                doShowTrip (t);
            }

            @Override
            public void openTrip(Trip t) {
                doOpenTrip(t);
            }

            @Override
            public void tripModified() {
                // A modified trip closes any open context menu, since its stored position may no
                // longer match.
                getActivity().closeContextMenu();
            }
        };

        listCurrentTrip = (CurrentTripList) view.findViewById(R.id.listCurrentTrip);
        listCurrentTrip.addListener(tripListListener);

        listTrip = (TripList) view.findViewById(R.id.listTrip);
        listTrip.addListener(tripListListener);

        // Only the main trip list gets a context menu, which is why onCreateContextMenu can cast
        // menuInfo to AdapterContextMenuInfo.
        registerForContextMenu(listTrip);
        
        return view;
    }



    protected void doShowTrip(Trip t) {
        // A stored trip opens the viewer activity, but only if the Play Services check passes. The
        // current trip switches to the Tracker tab instead.
        if (!t.isCurrent()) {
            if (TKApp.checkGooglePlayServices(getActivity(), GOOGLE_PLAY_SERVICES_REQUEST_DIALOG)) {
                Intent newTripActivity = new Intent(getActivity(), NewTripViewerActivity.class);
                newTripActivity.putExtra("trip", t.getTripId());
                startActivityForResult(newTripActivity, REQUESTCODE_SHOW_TRIP);
            }
        } else {
            TKMainActivity.switchToTab("Tracker");
        }
    }

    protected void doOpenTrip(Trip t) {
        // The editor fragment is added over ltTripView and put on the back stack, so Back returns
        // to the list.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);

        EditTripActivity f = new EditTripActivity();
        Bundle b = new Bundle();
        b.putString("trip", t.getTripId());
        f.setArguments(b);

        ft.add(R.id.ltTripView, f);
        ft.addToBackStack(null);
        ft.commit();
    }

    private void doDeleteTrip(Trip t) {
        // In online mode an unsynced trip cannot be deleted and only an alert is shown. Otherwise
        // the trip is only flagged and saved, and a trip that is already flagged is not saved
        // again.
        if (!t.isSynced() && SettingsUtils.isOnlineMode())
            UIHelper.showAlert(getString(R.string.trip_deletion_title), getString(R.string.trip_deletion_unsynced));
        else {
            if (!t.isMarkForDelete()) {
                t.setMarkForDelete(true);
                TripManager.saveTrip(t);
            }
        }
    }

    private static final int CTXTMENUID_SHOW_TRIP = Menu.FIRST + 0;
    private static final int CTXTMENUID_INFORMATIONS = Menu.FIRST + 1;
    private static final int CTXTMENUID_DELETE = Menu.FIRST + 2;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(0, CTXTMENUID_SHOW_TRIP, 0, R.string.ShowTrip);
        menu.add(0, CTXTMENUID_INFORMATIONS, 1, R.string.Informations);
        menu.add(0, CTXTMENUID_DELETE, 2, R.string.delete);
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        mCtxtMenuPositionInList = mi.position;
        mCountWhenShowingMenu = listTrip.getAdapter().getCount();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = false;

        // check if trip list is still good :
        if (mCountWhenShowingMenu == listTrip.getAdapter().getCount()) {
            Trip t = listTrip.getTripCellAtPosition(mCtxtMenuPositionInList).getTrip();
            switch (item.getItemId()) {
                case CTXTMENUID_SHOW_TRIP:
                    doShowTrip(t);
                    handled = true;
                    break;
                case CTXTMENUID_INFORMATIONS:
                    doOpenTrip(t);
                    handled = true;
                    break;
                case CTXTMENUID_DELETE:
                    doDeleteTrip(t);
                    break;
            }
        }
        
        return handled;

    }

    // refresh lists when this tab is current (or no tab is set yet)
    @Override
    public void onResume() {
        Log.i("TRIP","Activity resumed");
        super.onResume();
        // A null current tab means no tab has been set yet, so the lists refresh too.
        if (LTTabController.getCurrentTab() == null || "Trip".equals(LTTabController.getCurrentTab())) {
            if (listTrip != null)
                listTrip.refresh();
            if (listCurrentTrip != null)
                listCurrentTrip.refresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending list refreshes are cancelled so they don't run while the fragment is paused.
        if (listTrip != null)
            listTrip.cancelTripsRefresh();
        if (listCurrentTrip != null)
            listCurrentTrip.cancelTripsRefresh();
    }

    /**
     * Request code used when starting the viewer, and matched in onActivityResult.
     */
    private static final int REQUESTCODE_SHOW_TRIP = 1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUESTCODE_SHOW_TRIP:
                handleShowTripActivityResult(resultCode, intent);
                break;
        }
    }

    private void handleShowTripActivityResult(int resultCode, Intent intent) {
        switch (resultCode) {
            // Only RESULT_FAILED from the viewer is handled; other result codes are ignored.
            case TripViewerActivity.RESULT_FAILED:
                UIHelper.showAlert(getResources().getString(R.string.UnableToDisplayTrip), getResources().getString(R.string.ErrorRetrievingThisTrip));
                break;
        }
    }

	@Override
	public Runnable getHelpAction() {
		// This tab provides no help or debug action.
		return null;
	}

	@Override
	public Runnable getDebugAction() {
		return null;
	}
}
