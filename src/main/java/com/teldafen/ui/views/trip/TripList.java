/*
 * Lists trips in a swipable list view, newest first, and forwards swipes, clicks and cell events
 * to TripCell views. Construction and every TripManager change schedule run on the ThreadPool; run
 * calls refresh, which copies and sorts the current trips off the main thread, posts a rebuild of
 * the adapter to the main thread and notifies this list's listeners. The adapter keeps only trips
 * matching currentTripOnly, which is false here, so current trips are left out unless a subclass
 * supplies another adapter through buildAdapter. dispose unregisters from TripManager and drops
 * the adapter and listeners.
 */
package com.teldafen.ui.views.trip;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.teldafen.activities.UIHelper;
import com.teldafen.models.trip.Trip;
import com.teldafen.models.trip.TripManager;
import com.teldafen.ui.activities.SwipableListView;
import com.zaldedor.library.utils.ThreadPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TripList extends SwipableListView implements Runnable, TripManager.Listener {

    // =========================
    // INTERFACE
    // =========================

    public interface Listener {
        /**
         * Called once per refresh, on the thread running refresh.
         */
        void tripModified();
        void openTrip(Trip trip);
        void showTrip(Trip trip);
    }

    // =========================
    // FIELDS
    // =========================

    private ArrayList<Listener> listeners = new ArrayList<Listener>();
    /**
     * Built through the overridable buildAdapter so subclasses can change which trips are kept;
     * set to null by dispose.
     */
    protected MyCustomAdapter mAdapter;

    // =========================
    // CONSTRUCTORS
    // =========================

    public TripList(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAdapter = buildAdapter();
        setAdapter(mAdapter);
        // Registers for TripManager changes and immediately schedules a first load; dispose is
        // what unregisters.
        TripManager.addListener(this);
        tripsModified();
    }

    /**
     * Called from the constructor, so an override runs before the subclass's own field
     * initializers.
     */
    protected MyCustomAdapter buildAdapter() {
        return new MyCustomAdapter();
    }

    // =========================
    // PUBLIC API
    // =========================

    public void dispose() {
        TripManager.removeListener(this);
        if (mAdapter != null) {
            mAdapter.dispose();
        }
        mAdapter = null;
        // The lock guards listeners against addListener and removeListener running on other
        // threads.
        synchronized (this) {
            listeners = null;
        }
    }

    public void addListener(Listener l) {
        synchronized (this) {
            listeners.add(l);
        }
    }

    public void removeListener(Listener l) {
        synchronized (this) {
            listeners.remove(l);
        }
    }

    public void refresh() {
        Log.i("TRIP", "Refresh list");
        // Copies the manager's list so sorting and the later main-thread loop never touch the
        // manager's own collection.
        final ArrayList<Trip> tmp = new ArrayList<Trip>(TripManager.getCurrentTrips());
        // most recent trips first
        Collections.sort(tmp, new Comparator<Trip>() {
            @Override
            public int compare(Trip lhs, Trip rhs) {
                // Arguments are swapped to sort by start descending: with from values 3 and 5,
                // comparing lhs 3 to rhs 5 returns positive, so the trip from 5 comes first.
                return Double.compare(rhs.getFrom(), lhs.getFrom());
            }

        });
        // The adapter is only changed on the main thread; tmp is not modified after this point, so
        // the posted task can read it directly.
        UIHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.clearList();
                for (Trip t : tmp)
                    mAdapter.addTripInList(t);
                mAdapter.notifyDataSetChanged();
                requestLayout();
                Log.i("TRIP", (tmp == null ? 0 : tmp.size()) + " trips in the list");
            }
        });
        // Listeners are copied under the lock and called outside it, so a listener that adds or
        // removes listeners in tripModified does not change the list being iterated.
        final ArrayList<Listener> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<Listener>(listeners);
        }
        for (Listener l : snapshot)
            l.tripModified();
    }

    public void refreshTripsStatus() {
        // Only attached children, i.e. the cells on screen, are touched; each is cast to TripCell,
        // the type getView creates.
        for (int i = 0; i < getChildCount(); i++) {
            ((TripCell) getChildAt(i)).refreshSyncStatus();
        }
    }

    public void cancelTripsRefresh() {
        for (int i = 0; i < getChildCount(); i++) {
            ((TripCell) getChildAt(i)).cancelAutoRefresh();
        }
    }

    // =========================
    // INTERNALS
    // =========================

    @Override
    public void tripsModified() {
        // Runs refresh through run on a pool thread rather than on the caller's thread.
        ThreadPool.execute(this);
    }

    @Override
    public void tripSelected(Trip trip) {
    }

    // =========================
    // OVERRIDE
    // =========================

    @Override
    protected void onRTLFling(int position) {
        // Right-to-left fling; when no cell is found at the position, nothing happens.
        TripCell cell = getTripCellAtPosition(position);
        if (cell != null)
            cell.onCellSwipedLeft();
    }

    @Override
    protected void myOnScroll() {

    }

    @Override
    public void run() {
        refresh();
    }

    @Override
    protected void onLTRFling(int position) {
        TripCell cell = getTripCellAtPosition(position);
        if (cell != null)
            cell.onCellSwipedRight();
    }

    @Override
    protected void myOnItemClick(int position, int x) {
        TripCell cell = getTripCellAtPosition(position);
        if (cell != null)
            cell.onCellClicked(x);

    }

    public TripCell getTripCellAtPosition(int position) {
        View v = getCellAtPosition(position);
        if (v != null) {
            v = (TripCell) v;
        }
        return (TripCell) v;
    }

    /**
     * Holds the filtered, ordered trips; refresh calls clearList, addTripInList and
     * notifyDataSetChanged together on the main thread.
     */
    protected class MyCustomAdapter extends BaseAdapter {

        private ArrayList<Trip> myTrips = new ArrayList<Trip>();

        public MyCustomAdapter() {
        }

        public void clearList() {
            myTrips.clear();
        }

        protected boolean currentTripOnly() {
            return false;
        }

        public void addTripInList(Trip trip) {
            // Keeps current trips when currentTripOnly is true and non-current ones otherwise;
            // with the default false, a trip whose isCurrent is true is skipped.
            if (currentTripOnly() ? trip.isCurrent() : !trip.isCurrent()) {
                myTrips.add(trip);
            }
        }

        @Override
        public int getCount() {
            return myTrips.size();
        }

        @Override
        public Trip getItem(int position) {
            return myTrips.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are positions, so they do not follow a trip across refreshes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Listeners are attached only when a cell is created; reused cells keep them and are
            // rebound to a new trip by setTrip below.
            if (convertView == null) {
                convertView = new TripCell(getContext());
                ((TripCell) convertView).addListener(new TripCell.Listener() {

                    @Override
                    public void onStartClicked(Trip trip) {
                        // Reads the list's listeners field at click time and forwards the start
                        // click as openTrip to each.
                        for (Listener l : listeners) {
                            l.openTrip(trip);
                        }
                    }

                    @Override
                    public void onStartTripViewer(Trip trip) {
                        for (Listener l : listeners) {
                            l.showTrip(trip);
                        }
                    }
                });
            }
            ((TripCell) convertView).setTrip(myTrips.get(position));
            return convertView;
        }

        public void dispose() {
            myTrips.clear();
        }
    }
}
