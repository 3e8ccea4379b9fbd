/*
 * Robolectric tests drive the Trip tab of the main activity through synthetic touches, long
 * presses and dialogs, against a local server that is started before each test and stopped after
 * it. Each test records trips through SyncTest or the current-trip manager, then uses
 * Fixtures.waitFor until the list, the viewer or the server readings catch up before it asserts.
 * The private helpers share the activity and tab host set in startServer. They switch tabs and
 * wait for a cell count, feed MotionEvents, pick context menu items and dates, and check alerts.
 * After input they idle the main looper, so posted work runs before the next check.
 */
package com.teldafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TimePicker;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.teldafen.init.AppState;
import com.teldafen.models.ConnectionManager;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.trip.CurrentTripManager;
import com.teldafen.models.trip.Trip;
import com.teldafen.models.trip.TripManager;
import com.teldafen.ui.activities.TKMainActivity;
import com.teldafen.ui.activities.map.MapComponent;
import com.teldafen.ui.activities.map.MapHelper;
import com.teldafen.ui.activities.trip.EditTripActivity;
import com.teldafen.ui.activities.trip.NewTripViewerActivity;
import com.teldafen.ui.views.blog.TripBackCoverTile;
import com.teldafen.ui.views.blog.TripCoverTile;
import com.teldafen.ui.views.trip.TripCell;
import com.teldafen.ui.views.trip.TripInfoPanel;
import com.teldafen.ui.views.trip.TripList;
import com.teldafen.ui.widgets.TileSlideshow;
import com.teldafen.utils.DateTimePicker;
import com.trekea.androidapp.R;
import com.zaldedor.library.ZaldeDor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import localserver.LocalServer;

/** The Trip tab: its two lists, the viewer, the editor and the deletion of a trip. */
@RunWith(RobolectricTestRunner.class)
public class TripsTest {
    private TKMainActivity tk;
    private TabHost tabs;

    @Before
    public void startServer() throws Exception {
        // The server starts first, then the activity, then the signed-in user; the tab host is
        // looked up last because it comes from that activity's layout.
        LocalServer.start();
        tk = SyncTest.start();
        Fixtures.loggedInUser();
        tabs = tk.findViewById(android.R.id.tabhost);
    }

    @After
    public void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void showTripOpensTheTrackerForTheCurrentTripAndTheViewerForAnother() throws Exception {
        // t0 lies 600 abscissa units before now, so the saved trip ends before the live trip
        // starts.
        double t0 = ZaldeDor.currentAbscissa() - 600;
        // Five points are recorded from t0, which is why the viewer's polylines later hold exactly
        // five points.
        Trip saved = SyncTest.record(t0, 5, true);
        // Acquisition is set to STARTED before the current trip starts, and that live trip then
        // fills listCurrentTrip with one cell.
        AppState.setGPSAcqState(AppState.STARTED);
        CurrentTripManager.get().start(ZaldeDor.currentAbscissa());
        Trip live = CurrentTripManager.get().getCurrentTrip();

        ListView current = tripTab(R.id.listCurrentTrip, 1);
        assertTrue(((TripCell) current.getChildAt(0)).getTrip().isCurrent());
        // A tap at a quarter of the width shows a trip: the current trip switches to the Tracker
        // tab, and another trip starts the viewer. A tap at three quarters opens the editor
        // instead.
        tap(current, 0.25f);
        assertEquals("Tracker", tabs.getCurrentTabTag());

        TripList list = tripTab(R.id.listTrip, 1);
        assertSame(saved, ((TripCell) list.getChildAt(0)).getTrip());
        tap(list, 0.25f);
        // The viewer is not run by the tap; its intent is read back and replayed with
        // buildActivity, carrying the trip id in the "trip" extra.
        Intent show = shadowOf(tk).getNextStartedActivity();
        assertEquals(NewTripViewerActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(saved.getTripId(), show.getStringExtra("trip"));

        ActivityController<NewTripViewerActivity> viewing = Robolectric.buildActivity(NewTripViewerActivity.class, show).setup();
        NewTripViewerActivity viewer = viewing.get();
        // Loading is over once the viewer's progress dialog in field pd stops showing; the map is
        // read only after that.
        Fixtures.waitFor(() -> !ReflectionHelpers.<ProgressDialog>getField(viewer, "pd").isShowing());
        GoogleMap map = ReflectionHelpers.<MapComponent>getField(viewer, "mapView").getMap();
        List<LatLng> line = new ArrayList<>();
        // Points of every polyline are joined, read from the map's private lists through
        // reflection.
        for (Polyline p : ReflectionHelpers.<List<Polyline>>getField(map, "polylines")) line.addAll(p.getPoints());
        List<LatLng> pins = new ArrayList<>();
        for (Marker m : ReflectionHelpers.<List<Marker>>getField(map, "markers")) pins.add(ReflectionHelpers.getField(m, "position"));
        assertEquals(5, line.size());
        assertEquals(2, pins.size());
        // Only the first and last points are checked; i / 4 maps point 0 to pin 0 and point 4 to
        // pin 1. For i = 4 the expected longitude is radToDegree(0.044).
        for (int i : new int[] { 0, 4 }) {
            assertEquals(MapHelper.radToDegree(0.8), line.get(i).latitude, 1e-9);
            assertEquals(MapHelper.radToDegree(0.04 + 0.001 * i), line.get(i).longitude, 1e-9);
            assertEquals("start and stop pins", line.get(i).longitude, pins.get(i / 4).longitude, 1e-9);
        }
        TileSlideshow slideshow = viewer.findViewById(R.id.slideshow);
        List<TileSlideshow.TileDefinition> tiles = ReflectionHelpers.getField(slideshow, "tiles");
        // Two blog tiles sit between a cover and a back cover, so the timeline must count the same
        // four stops.
        assertEquals("cover, the two blogs, back cover", 4, tiles.size());
        assertTrue(tiles.get(0) instanceof TripCoverTile);
        assertTrue(tiles.get(3) instanceof TripBackCoverTile);
        assertEquals("a timeline stop per tile", 4, (int) ReflectionHelpers.<Integer>getField(viewer.findViewById(R.id.timeline), "mPointsCount"));
        TripInfoPanel info = viewer.findViewById(R.id.view_info_panel);
        viewer.findViewById(R.id.img_info).performClick();
        assertEquals(View.VISIBLE, info.getVisibility());
        // Back closes the open info panel, and the viewer stays up for the chat check.
        viewer.onBackPressed();
        assertEquals(View.GONE, info.getVisibility());
        viewer.findViewById(R.id.btn_chat).performClick();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.chatPanel).getVisibility());

        // The first viewer is torn down before a second one is built for an unknown trip id.
        viewing.pause().stop().destroy();

        // A trip removed meanwhile: the viewer gives up and the Trip tab says so.
        ActivityController<NewTripViewerActivity> failing = Robolectric.buildActivity(NewTripViewerActivity.class,
                new Intent(show).putExtra("trip", "1234")).setup();
        // With no such trip the viewer finishes by itself, with RESULT_FAILED as its result.
        Fixtures.waitFor(failing.get()::isFinishing);
        assertEquals(NewTripViewerActivity.RESULT_FAILED, shadowOf(failing.get()).getResultCode());
        failing.pause().stop().destroy();
        // The failure result is handed to the main activity directly, and it answers with the
        // retrieval error alert.
        shadowOf(tk).receiveResult(show, NewTripViewerActivity.RESULT_FAILED, null);
        assertAlert(R.string.ErrorRetrievingThisTrip);
        Fixtures.waitFor(live::isSynced); // the trip being recorded is on the server too
    }

    @Test
    public void informationsChecksThenSavesTheNameDatesAndRank() throws Exception {
        // t0 is 7200 units back, leaving room for the start and end picked around it below.
        double t0 = ZaldeDor.currentAbscissa() - 7200;
        Trip trip = SyncTest.record(t0, 3, false);
        // The tap at three quarters of the width puts the editor fragment in ltTripView, with the
        // trip id as its argument.
        tap(tripTab(R.id.listTrip, 1), 0.75f);
        EditTripActivity editor = (EditTripActivity) tk.getSupportFragmentManager().findFragmentById(R.id.ltTripView);
        assertEquals(trip.getTripId(), editor.getArguments().getString("trip"));
        EditText name = tk.findViewById(R.id.name_field);
        View save = tk.findViewById(R.id.buttonSaveTrip);
        assertEquals("the default alias is only a hint", "", name.getText().toString());
        assertEquals(trip.getAlias(), name.getHint().toString());

        ((RatingBar) tk.findViewById(R.id.barRank)).setRating(4);
        // The rating is set but the name is empty, so the save is refused with trip_info_missing.
        save.performClick();
        assertAlert(R.string.trip_info_missing);
        name.setText("Lakeside walk");
        // An end 3600 before t0 is refused with date_prior.
        pickDate(R.id.end_field, t0 - 3600);
        save.performClick();
        assertAlert(R.string.date_prior);
        // Neither refused save wrote anything, so the rank is still 0.
        assertEquals(0, trip.getRank());

        // The window t0 - 1800 to t0 + 3600 passes both checks.
        pickDate(R.id.start_field, t0 - 1800);
        pickDate(R.id.end_field, t0 + 3600);
        save.performClick();
        // After a successful save the button is disabled.
        assertFalse(save.isEnabled());
        assertEquals("Lakeside walk", trip.getAlias());
        assertEquals(4, trip.getRank());
        // A tolerance of 60 is used because pickDate sets only the hour and minute, so the seconds
        // are lost.
        assertEquals(t0 - 1800, trip.getFrom(), 60);
        assertEquals(t0 + 3600, trip.getTo(), 60);
        // Waiting for both the synced flag and the new alias in the server's reading makes sure
        // the reading is the saved one.
        Fixtures.waitFor(() -> trip.isSynced() && LocalServer.readings().get(trip.getTripId()).contains("Lakeside walk"));
        String reading = LocalServer.readings().get(trip.getTripId());
        assertTrue(reading, reading.contains("rank=\"4\"") && reading.contains("from=\"" + trip.getFrom() + "\""));
    }

    @Test
    public void deleteIsRefusedForAnUnsyncedTripWhileOnlineAndOtherwiseTheTripLeavesTheServerThenTheDevice() throws Exception {
        // The long syncer delay keeps the next syncing round away, so the trip stopped below stays
        // unsynced.
        SettingsUtils.setSyncerDelay(60000);
        double t0 = ZaldeDor.currentAbscissa() - 600;
        AppState.setGPSAcqState(AppState.STARTED);
        CurrentTripManager.get().start(t0); // saved at once and synced
        Trip synced = CurrentTripManager.get().getCurrentTrip();
        Fixtures.waitFor(() -> synced.isSynced() && LocalServer.readings().containsKey(synced.getTripId()));
        CurrentTripManager.get().end(t0 + 60); // stopped: the change waits for the next syncing round
        AppState.setGPSAcqState(AppState.STOPPED);
        // After save and clear the trip leaves the current-trip list and shows as an ordinary cell
        // in listTrip.
        CurrentTripManager.get().save();
        CurrentTripManager.get().clear();

        // Item 2 is Delete: while online, an unsynced trip is refused and not marked.
        contextMenu(tripTab(R.id.listTrip, 1), 0, 2);
        assertAlert(R.string.trip_deletion_unsynced);
        assertFalse(synced.isMarkForDelete());

        ConnectionManager.disconnect(); // the Settings connection switch
        Trip offline = SyncTest.record(t0 + 120, 2, false); // never synced
        TripList list = tripTab(R.id.listTrip, 2);
        // The cell is found by its trip rather than its position, because the new offline trip
        // also sits in the list.
        View button = cellOf(list, synced).findViewById(R.id.deleteTripImg);
        // A left fling over the cell reveals its delete button; clicking it deletes the trip and
        // hides the button.
        fling(list, list.indexOfChild(cellOf(list, synced)));
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, button.getVisibility());
        contextMenu(list, list.indexOfChild(cellOf(list, offline)), 2);
        // Both trips are marked while offline, yet the server still holds the synced trip until
        // the connection returns.
        assertTrue(synced.isMarkForDelete() && offline.isMarkForDelete());
        assertTrue(LocalServer.readings().containsKey(synced.getTripId()));

        // Once reconnected, deletion reaches the server and then the device: the trip manager
        // empties and the server has no reading left.
        Fixtures.awaitConnection(ConnectionManager::connect);
        Fixtures.waitFor(() -> TripManager.getCurrentTrips().isEmpty());
        assertTrue(LocalServer.readings().isEmpty());
        tripTab(R.id.listTrip, 0); // the emptied list shows no cell
    }

    /** The Trip tab once its list shows the given number of trips. */
    private <T extends ListView> T tripTab(int listId, int trips) {
        tabs.setCurrentTabByTag("Trip");
        // Waits for the list to exist and to hold exactly the given number of cells; a count that
        // never arrives is left to waitFor.
        Fixtures.waitFor(() -> tk.findViewById(listId) != null && ((ListView) tk.findViewById(listId)).getChildCount() == trips);
        return tk.findViewById(listId);
    }

    private static TripCell cellOf(ListView list, Trip trip) {
        // Cells are matched by identity, so the cell must hold the very Trip object the test
        // holds.
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TripCell) list.getChildAt(i)).getTrip() == trip) return (TripCell) list.getChildAt(i);
        throw new AssertionError("no cell for " + trip.getAlias());
    }

    /** A tap on the first cell at the given fraction of its width. */
    private static void tap(ListView list, float xFraction) {
        View cell = list.getChildAt(0);
        // x is the given fraction of the list's width, and y is the middle of the first cell.
        float x = list.getWidth() * xFraction, y = cell.getTop() + cell.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down and up happen at the same point 50 ms apart, so the list sees a tap with no
        // movement.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A quick swipe to the left over a cell. */
    private static void fling(ListView list, int position) {
        View cell = list.getChildAt(position);
        // The swipe starts at 0.9 of the width and moves left 0.25 of it every 10 ms (to 0.65, 0.4
        // and 0.15), then lifts at 0.1 at 40 ms.
        float y = cell.getTop() + cell.getHeight() / 2f, w = list.getWidth();
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0.9f * w, y, 0));
        for (int i = 1; i <= 3; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, (0.9f - 0.25f * i) * w, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 0.1f * w, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A long press on a cell, then the given item of the context menu (Show trip, Informations, Delete). */
    private static void contextMenu(ListView list, int position, int item) {
        // The long press posts the menu alert; idling shows it before its item is clicked by
        // index.
        list.getChildAt(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets a date field of the editor through its date and time dialog. */
    private void pickDate(int fieldId, double abs) {
        // Clicking the field opens the dialog whose DateTimePicker holds a DatePicker as child 0
        // and a TimePicker as child 1.
        tk.findViewById(fieldId).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup picker = (DateTimePicker) dialog.findViewById(R.id.DateTimePicker);
        Calendar c = Calendar.getInstance();
        // Calendar months count from zero, as DatePicker.updateDate expects, so the month passes
        // through as it is.
        c.setTime(ZaldeDor.abscissaToDate(abs));
        ((DatePicker) picker.getChildAt(0)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) picker.getChildAt(1)).setHour(c.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) picker.getChildAt(1)).setMinute(c.get(Calendar.MINUTE));
        // The set button applies the picked date and time and closes the dialog.
        dialog.findViewById(R.id.SetDateTime).performClick();
        assertFalse(dialog.isShowing());
    }

    private void assertAlert(int message) {
        // Idling first lets a pending alert appear; dismissing it afterwards keeps it from staying
        // open over the next steps.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertEquals(tk.getString(message), shadowOf(alert).getMessage().toString());
        alert.dismiss();
    }
}
