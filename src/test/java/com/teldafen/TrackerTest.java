package com.teldafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.teldafen.db.DatabaseHandler;
import com.teldafen.init.AppState;
import com.teldafen.models.DataBuffer;
import com.teldafen.models.DataPoint;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.acq.ChannelManager;
import com.teldafen.models.trip.CurrentTripManager;
import com.teldafen.models.trip.Trip;
import com.teldafen.models.trip.TripManager;
import com.teldafen.service.LocationService;
import com.teldafen.ui.activities.TKMainActivity;
import com.teldafen.ui.activities.map.MapComponent;
import com.teldafen.ui.activities.map.MapHelper;
import com.teldafen.ui.activities.map.MapModule;
import com.teldafen.ui.activities.map.module.CurrentTripModule;
import com.teldafen.ui.activities.trip.EditTripActivity;
import com.teldafen.ui.views.map.MapTypeButton;
import com.teldafen.utils.UnitUtils;
import com.trekea.androidapp.R;
import com.zaldedor.library.ZaldeDor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import localserver.LocalServer;

/** Recording a GPS trip on the Tracker tab (J4) and the map tools (J5), with fixes given to the device's location provider. */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
    /** Where the walks start; each step goes about 55 m north. */
    static final double LAT = 45.7640, LNG = 4.8357;

    private TKMainActivity tk;

    @Before
    public void startServer() throws Exception {
        LocalServer.start();
    }

    @After
    public void leaveTrackerAndStopServer() {
        if (tk != null) {
            if (AppState.isGPSAcqStarted()) stopAndAnswerNo(tk);
            ((TabHost) tk.findViewById(android.R.id.tabhost)).setCurrentTabByTag("Public");
            idle();
        }
        device().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocalServer.stop();
        // Robolectric keeps the app's database for the next tests, whose new users' syncers would send these points.
        for (String channel : new String[] { "GPS", "RAWGPS", "RAWGPSEXTRA" }) DatabaseHandler.getDB().delete(channel, null, null);
    }

    @Test
    public void startRecordsTheFixesAndTheMapFollowsThenStopAndYesOpensTheTripEditor() throws Exception {
        tk = Fixtures.mainActivity();
        Fixtures.loggedInUser();
        Trip trip = startRecording(tk, 4);

        assertTrue(trip.isCurrent());
        assertTrue(CurrentTripManager.isDefaultAlias(trip.getAlias()));
        assertEquals(tk.getString(R.string.stop), ((TextView) tk.findViewById(R.id.startButtonMap)).getText().toString());
        for (int step = 1; step <= 4; step++) {
            assertTrue("raw " + step, indexAt(points("RAWGPS", trip), step) >= 0);
        }
        List<DataPoint> raw = points("RAWGPS", trip), extra = points("RAWGPSEXTRA", trip);
        DataPoint last = extra.get(extra.size() - 1);
        assertEquals(raw.get(raw.size() - 1).getAbscissa(), last.getAbscissa(), 0);
        assertEquals(5, last.getValues()[1], 0);
        assertEquals("gps", 1, last.getValues()[2], 0);
        List<DataPoint> gps = points("GPS", trip);
        for (int step = 2; step <= 4; step++) {
            assertTrue("filtered " + step, indexAt(gps, step) >= 0);
        }
        for (DataPoint p : gps) {
            assertTrue("only fed fixes", stepOf(p) >= 1 && stepOf(p) <= 4);
        }

        MapComponent map = map(tk);
        GoogleMap g = map.getMap();
        List<LatLng> drawn = new ArrayList<>();
        for (Polyline line : ReflectionHelpers.<List<Polyline>>getField(g, "polylines")) {
            drawn.addAll(line.getPoints());
        }
        assertTrue("line", drawn.stream().anyMatch(p -> Math.abs(p.latitude - lat(4)) < 1e-6));
        Marker start = null;
        for (Marker m : ReflectionHelpers.<List<Marker>>getField(g, "markers")) {
            if (m.getTitle().startsWith(tk.getString(R.string.blog_start) + "__")) start = m;
        }
        assertNotNull("start pin", start);
        assertEquals(MapHelper.radToDegree(gps.get(0).getValues()[2]),
                ReflectionHelpers.<LatLng>getField(start, "position").latitude, 1e-6);
        assertTrue("user's position", ReflectionHelpers.<Boolean>getField(g, "myLocationEnabled"));
        assertEquals("follows the user", lat(4), g.getCameraPosition().target.latitude, 1e-6);
        View frame = (View) map.getView().getParent();
        Location fed = new Location("gps");
        fed.setSpeed(1.5f);
        assertEquals(UnitUtils.formatSpeedFromLocation(fed), ((TextView) frame.findViewById(2)).getText().toString());
        assertEquals(UnitUtils.formatShortDistance(5, false), ((TextView) frame.findViewById(10)).getText().toString());
        CurrentTripModule walk = null;
        for (MapModule m : ReflectionHelpers.<List<MapModule>>getField(map, "modules")) {
            if (m instanceof CurrentTripModule) walk = (CurrentTripModule) m;
        }
        double walked = walk.getTripDistance();
        assertTrue(walked > 100);
        fix(LocationManager.GPS_PROVIDER, 5, 5); // the bar shows the distance walked up to this fix
        assertEquals(UnitUtils.formatLongDistance(walked, false), ((TextView) frame.findViewById(8)).getText().toString());
        Fixtures.waitFor(() -> indexAt(points("GPS", trip), 5) >= 0);
        assertTrue("duration", ((TextView) frame.findViewById(6)).getText().toString().matches(".*\\d.*"));
        assertFalse(banner(frame, R.drawable.gps_signal));
        assertFalse(banner(frame, R.drawable.network_signal));

        tk.findViewById(R.id.startButtonMap).performClick();
        idle();
        assertFalse(AppState.isGPSAcqStarted());
        gps = points("GPS", trip);
        DataPoint stop = gps.get(gps.size() - 1), lastGood = gps.get(gps.size() - 2);
        assertEquals("manual stop", -1E06, stop.getValues()[3], 0);
        assertEquals(5, stepOf(stop));
        assertEquals(5, stepOf(lastGood));
        assertEquals(170, lastGood.getValues()[3], 0);
        assertEquals(stop.getAbscissa(), lastGood.getAbscissa() + 0.0001, 0.5); // both written at stop, not a fix (1.1 s) apart
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tk.getString(R.string.kTRIPSAVETITLE), shadowOf(question).getTitle().toString());
        String id = trip.getTripId();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        EditTripActivity editor = (EditTripActivity) tk.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
        assertEquals(id, editor.getArguments().getString("trip"));
        assertFalse(CurrentTripManager.hasCurrentTrip());
        assertEquals("saved at start, not renamed", trip.getAlias(), stored(trip).getAlias());
    }

    @Test
    @Config(shadows = TrackerTest.OneTownGeocoder.class)
    public void noOnTheSaveQuestionNamesTheTripFromTheGeocoder() throws Exception {
        tk = Fixtures.mainActivity();
        Fixtures.loggedInUser();
        Trip trip = recordShortTrip(tk);
        assertFalse(CurrentTripManager.hasCurrentTrip());
        assertTrue(trip.getAlias(), trip.getAlias().startsWith("Lyon, "));
        assertEquals(trip.getAlias(), stored(trip).getAlias());
    }

    @Test
    public void aFixTheFiltersRejectReachesTheRawChannelsButNotGps() throws Exception {
        tk = Fixtures.mainActivity();
        Fixtures.loggedInUser();
        Trip trip = startRecording(tk, 2);
        fix(LocationManager.GPS_PROVIDER, 9, 600);
        fix(LocationManager.GPS_PROVIDER, 3, 5);
        Fixtures.waitFor(() -> indexAt(points("GPS", trip), 3) >= 0);

        int raw = indexAt(points("RAWGPS", trip), 9);
        assertTrue("raw", raw >= 0);
        assertEquals(600, points("RAWGPSEXTRA", trip).get(raw).getValues()[1], 0);
        assertEquals(-1, indexAt(points("GPS", trip), 9));
        tk.findViewById(R.id.startButtonMap).performClick();
        idle();
        assertEquals(-1, indexAt(points("GPS", trip), 9));
    }

    @Test
    public void withGpsOffTheTrackerAsksToEnableIt() throws Exception {
        // The app checks when acquisition starts. Tracker tabs that earlier tests left open (Robolectric never pauses
        // their activities; the app's statics outlive a test) keep it running: release them as leaving the tab would.
        while (com.teldafen.models.acq.LocationManager.isStarted()) com.teldafen.models.acq.LocationManager.stopAcquiringLocations();
        tk = Fixtures.mainActivity();
        Fixtures.loggedInUser();
        device().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        openTracker(tk);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tk.getString(R.string.gps_disabled_title), shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(tk.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
    }

    @Test
    public void bannersShowWhileGpsOrTheNetworkIsLost() throws Exception {
        tk = Fixtures.mainActivity();
        Fixtures.loggedInUser();
        View frame = (View) openTracker(tk).getView().getParent();
        fix(LocationManager.GPS_PROVIDER, 1, 5);
        assertFalse(banner(frame, R.drawable.gps_signal));

        device().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        fix(LocationManager.NETWORK_PROVIDER, 2, 40);
        assertTrue("GPS lost", banner(frame, R.drawable.gps_signal));
        device().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        fix(LocationManager.GPS_PROVIDER, 3, 5);
        assertFalse(banner(frame, R.drawable.gps_signal));

        NetworkInfo[] up = networkDown(tk);
        try {
            idle();
            assertTrue("network lost", banner(frame, R.drawable.network_signal));
        } finally {
            networkBack(tk, up);
            idle();
        }
        assertFalse(banner(frame, R.drawable.network_signal));
    }

    @Test
    public void mapTypeIsChangedAndStoredAndTheCentreButtonFollowsAgainAfterATouch() throws Exception {
        tk = Fixtures.mainActivity();
        Fixtures.loggedInUser();
        MapComponent map = openTracker(tk);
        View center = tk.findViewById(R.id.refreshPositonButton);
        fix(LocationManager.GPS_PROVIDER, 1, 5);

        View frame = (View) map.getView().getParent();
        long t = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pause(450);
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 450, MotionEvent.ACTION_MOVE, 60, 60, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 60, 60, 0));
        assertTrue("follow stopped", center.isEnabled());
        fix(LocationManager.GPS_PROVIDER, 2, 5);
        assertTrue("not followed", Math.abs(map.getMap().getCameraPosition().target.latitude - lat(2)) > 1e-6);
        center.performClick();
        idle();
        assertFalse(center.isEnabled());
        assertEquals(lat(2), map.getMap().getCameraPosition().target.latitude, 1e-6);
        fix(LocationManager.GPS_PROVIDER, 3, 5);
        assertEquals("followed", lat(3), map.getMap().getCameraPosition().target.latitude, 1e-6);

        mapTypeButton((ViewGroup) tk.findViewById(R.id.startButtonMap).getParent()).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, (int) ReflectionHelpers.<Integer>getField(map.getMap(), "mapType"));
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, SettingsUtils.getMapType());
    }

    /**
     * Opens the Tracker tab, presses Start and walks {@code steps} steps (one GPS fix every 1.1 s, 5 m accuracy),
     * then waits until the last one is in the GPS channel and on the map. Needs {@code Fixtures.mainActivity()} and
     * {@code Fixtures.loggedInUser()} first. Returns the current trip, still recording.
     */
    public static Trip startRecording(TKMainActivity tk, int steps) {
        openTracker(tk);
        tk.findViewById(R.id.startButtonMap).performClick();
        idle();
        assertTrue(AppState.isGPSAcqStarted());
        Trip trip = CurrentTripManager.get().getCurrentTrip();
        for (int step = 1; step <= steps; step++) {
            fix(LocationManager.GPS_PROVIDER, step, 5);
        }
        Fixtures.waitFor(() -> indexAt(points("GPS", trip), steps) >= 0 && indexAt(map(tk).getGpsPoints().getPoints(), steps) >= 0);
        idle();
        return trip;
    }

    /**
     * Records a short trip as a user does: {@link #startRecording} with 3 steps, Stop, then 'No' to the save question,
     * which names the trip in the background; waits for that. Returns the trip, saved and no longer current.
     */
    public static Trip recordShortTrip(TKMainActivity tk) {
        Trip trip = startRecording(tk, 3);
        stopAndAnswerNo(tk);
        return trip;
    }

    private static void stopAndAnswerNo(TKMainActivity tk) {
        tk.findViewById(R.id.startButtonMap).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Fixtures.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the naming's progress dialog
    }

    /** The trip as stored: asking TripManager for an id it does not know makes it reload its trips from the database. */
    static Trip stored(Trip trip) {
        TripManager.getTrip("0");
        return TripManager.getTrip(trip.getTripId());
    }

    /** Opens the Tracker tab and waits until the app asks the device for location updates. */
    static MapComponent openTracker(TKMainActivity tk) {
        ((TabHost) tk.findViewById(android.R.id.tabhost)).setCurrentTabByTag("Tracker");
        Fixtures.waitFor(() -> map(tk) != null && map(tk).isMapReady() && !device().getLocationUpdatePendingIntents().isEmpty());
        return map(tk);
    }

    static MapComponent map(TKMainActivity tk) {
        return (MapComponent) tk.getSupportFragmentManager().findFragmentById(R.id.mymapview);
    }

    private static final int[] NETWORKS = { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI };

    /** Mobile data and Wi-Fi go down and the device broadcasts it; returns what they were, for {@link #networkBack}. */
    static NetworkInfo[] networkDown(TKMainActivity tk) {
        ConnectivityManager cm = (ConnectivityManager) tk.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] up = new NetworkInfo[NETWORKS.length];
        for (int i = 0; i < NETWORKS.length; i++) {
            up[i] = cm.getNetworkInfo(NETWORKS[i]);
            shadowOf(cm).setNetworkInfo(NETWORKS[i], ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, NETWORKS[i], 0, true, NetworkInfo.State.DISCONNECTED));
        }
        tk.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return up;
    }

    /** The networks {@link #networkDown} took down come back, and the device broadcasts it. */
    static void networkBack(TKMainActivity tk, NetworkInfo[] up) {
        ConnectivityManager cm = (ConnectivityManager) tk.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        for (int i = 0; i < NETWORKS.length; i++) shadowOf(cm).setNetworkInfo(NETWORKS[i], up[i]);
        tk.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * The device's location manager as the app holds it: LocationService keeps the one it got first, and the
     * Robolectric sandbox (with the app's statics) outlives each test's Application.
     */
    static ShadowLocationManager device() {
        return shadowOf((LocationManager) ReflectionHelpers.getField(LocationService.get(), "locationManager"));
    }

    /**
     * The provider gets a fix at the walk's given step, 1.1 s after the previous one on both the app's clock (it keeps
     * one fix a second) and the device's (the provider delivers one a second).
     */
    static void fix(String provider, int step, float accuracy) {
        pause(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Location l = new Location(provider);
        l.setLatitude(lat(step));
        l.setLongitude(LNG);
        l.setAltitude(170);
        l.setSpeed(1.5f);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        device().simulateLocation(l);
        idle();
    }

    static double lat(int step) {
        return LAT + step * 0.0005;
    }

    /** The points of a channel from the trip's start to now. */
    static List<DataPoint> points(String channel, Trip trip) {
        DataBuffer b = ChannelManager.getChannel(channel).readPointsFromTo(trip.getFrom(), ZaldeDor.currentAbscissa() + 1);
        return b == null ? new ArrayList<DataPoint>() : b.getPoints();
    }

    /** The step of the walk at which a GPS point lies, or -1. */
    static int stepOf(DataPoint p) {
        double step = (MapHelper.radToDegree(p.getValues()[2]) - LAT) / 0.0005;
        return Math.abs(step - Math.round(step)) < 1e-3 ? (int) Math.round(step) : -1;
    }

    static int indexAt(List<DataPoint> points, int step) {
        for (int i = 0; i < points.size(); i++) {
            if (stepOf(points.get(i)) == step) return i;
        }
        return -1;
    }

    private static boolean banner(View frame, int drawable) {
        idle();
        ViewGroup g = (ViewGroup) frame;
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
                    && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == drawable) return true;
        }
        return false;
    }

    private static View mapTypeButton(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            if (g.getChildAt(i) instanceof MapTypeButton) return g.getChildAt(i);
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pause(long ms) {
        long end = System.currentTimeMillis() + ms;
        Fixtures.waitFor(() -> System.currentTimeMillis() >= end);
    }

    /**
     * Robolectric refuses GpsStatus listeners above API 30; the app targets API 17, for which a device still
     * accepts them. No status events are ever sent.
     */
    @Implements(LocationManager.class)
    public static class GpsStatusShadow extends ShadowLocationManager {
        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            return true;
        }

        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        }
    }

    /** A geocoder that knows one town, the one the walks start in (Robolectric's answers nothing for a new Geocoder). */
    @Implements(Geocoder.class)
    public static class OneTownGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address town = new Address(Locale.FRANCE);
            town.setLocality("Lyon");
            return Math.abs(latitude - LAT) < 0.1 && Math.abs(longitude - LNG) < 0.1 ? Collections.singletonList(town) : Collections.emptyList();
        }
    }
}
