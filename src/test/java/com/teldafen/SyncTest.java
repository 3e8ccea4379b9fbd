/*
 * Runs the app's sync path end to end under Robolectric, against a LocalServer that is started
 * before each test and stopped after it. Each test starts from a wiped device through start() and
 * records trips with record(). It then polls with Fixtures.waitFor until allSent agrees with the
 * server: each channel's server count must equal the device's point count, and each channel's sync
 * mark must lie past its newest point. count reads the server side by parsing the first "count"
 * field of the server's channel JSON. The app's singletons and local store are shared across
 * tests, and wipeLocalData clears them.
 */
package com.teldafen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TabHost;

import com.teldafen.activities.BlogActivity;
import com.teldafen.init.AppState;
import com.teldafen.models.DB.FileManager;
import com.teldafen.models.DB.MetaDataBlogManager;
import com.teldafen.models.DataBuffer;
import com.teldafen.models.DataPoint;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.acq.Channel;
import com.teldafen.models.acq.ChannelManager;
import com.teldafen.models.acq.LocationManager;
import com.teldafen.models.blog.BlogObjectAcqManager;
import com.teldafen.models.blog.BlogObjectManager;
import com.teldafen.models.blog.TKBlogObject;
import com.teldafen.models.trip.CurrentTripManager;
import com.teldafen.models.trip.Trip;
import com.teldafen.models.trip.TripManager;
import com.teldafen.syncer.SyncerManager;
import com.teldafen.ui.activities.LTActivityManager;
import com.teldafen.ui.activities.TKMainActivity;
import com.trekea.androidapp.R;
import com.zaldedor.library.ZaldeDor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import localserver.LocalServer;

/** The syncers SyncerManager starts once logged in, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * The channels that wipeLocalData empties and allSent compares; a channel left out is neither
     * cleared between tests nor checked for sending.
     */
    private static final String[] CHANNELS = { "GPS", "RAWGPS", "RAWGPSEXTRA", "Headings", "Comment", "MetaBlog", "ThPicture", "ThVideo", "Audio", "Picture", "Video", "LOG" };
    private TKMainActivity tk;
    private String user;

    @Before
    public void startServer() throws Exception {
        LocalServer.start();
        tk = start();
        // The server-side user whose channels count and allSent read.
        user = Fixtures.loggedInUser();
    }

    @After
    public void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void aRecordedTripWithBlogsEndsOnTheServerAndTheBlogListShowsThemSent() throws Exception {
        // t0 lies 600 before now, so the five fixes at t0 to t0+40 come before the trip's end,
        // which record sets to the current abscissa when blogs are saved.
        double t0 = ZaldeDor.currentAbscissa() - 600;
        Trip trip = record(t0, 5, true);
        Fixtures.waitFor(() -> trip.isSynced() && allSent(user));
        // The comment-only blog and the photo blog's comment make two comments; the photo makes
        // one picture.
        assertEquals(2, count(user, "Comment"));
        assertEquals(1, count(user, "Picture"));

        assertFalse(trip.getTripId().contains("_"));
        // The server's readings are keyed by the synced trip id checked just above.
        String reading = LocalServer.readings().get(trip.getTripId());
        // The reading's from and to attributes must hold the trip's bounds as Java prints the
        // doubles.
        assertTrue(reading, reading.contains("from=\"" + t0 + "\"") && reading.contains("to=\"" + trip.getTo() + "\""));
        assertTrue(reading, reading.contains(trip.getAlias()) && reading.contains("pictureCount=\"1\"") && reading.contains("commentCount=\"2\""));
        double photo = photoBlog().getAbscissa();
        // Downloads the photo through the local server under the trip id, and its bytes must equal
        // the file stored locally under the photo's abscissa.
        try (InputStream in = new URL("https://" + LocalServer.ALIAS + ".tracks-host.example/GridWebApp/teldafen/DownloadSharedReadingFile?id="
                + trip.getTripId() + "&file=Picture/" + photo + ".jpg").openStream()) {
            assertArrayEquals(FileManager.loadFile(photo, "Picture"), in.readAllBytes());
        }

        BlogObjectManager.resetCache(); // as at the app's next start: the Blog tab loads the blogs from the device's store
        TabHost tabs = tk.findViewById(android.R.id.tabhost);
        tabs.setCurrentTabByTag("Blog");
        Fixtures.waitFor(() -> {
            ListView list = tk.findViewById(R.id.listBlog);
            BlogActivity.BlogListAdapter a = list == null ? null : (BlogActivity.BlogListAdapter) list.getAdapter();
            Set<Double> sent = new HashSet<>();
            // Before the tab's list and adapter exist, the set stays empty and waitFor retries;
            // only rows in transfer state 3 are collected.
            for (int i = 0; a != null && i < a.getCount(); i++) if (a.getBlogAt(i).getTransferState() == 3) sent.add(a.getBlogAt(i).getAbscissa());
            // Both blogs from record must show state 3: the comment-only one and the photo one.
            return sent.size() == 2 && sent.contains(photo);
        });
        // Leaves the Blog tab for Public again.
        tabs.setCurrentTabByTag("Public");
    }

    @Test
    public void channelSyncersRecoverFromAbscissaOutOfMnemoBoundsThroughReadLastValue() throws Exception {
        double t0 = ZaldeDor.currentAbscissa() - 600;
        record(t0, 5, true);
        Fixtures.waitFor(() -> allSent(user));
        // The device lost its sync marks (data restored) while the server kept the points.
        SettingsUtils.setLastSyncedAbscissaForChannel("GPS", 0);
        // With both marks at 0, each syncer restarts from the channel's first point while the
        // server already holds those points.
        SettingsUtils.setLastSyncedAbscissaForChannel("ThPicture", 0);

        double now = ZaldeDor.currentAbscissa();
        // A new GPS point and a new photo blog give both reset channels something to send past the
        // points the server already has.
        ChannelManager.getChannel("GPS").appendPoint(DataPoint.numericalPoint(new double[] { now, 0.05, 0.8, 100, 2 }));
        savePhotoBlog(null);

        // photoBlog returns the newest photo, the one just saved.
        double photo = photoBlog().getAbscissa();
        Fixtures.waitFor(() -> allSent(user));
        DataBuffer local = ChannelManager.getChannel("GPS").readPointsFromTo(0, Double.MAX_VALUE);
        // The recovered mark sits 0.0001 past the newest local point; for example, a last point at
        // now gives a mark of now + 0.0001.
        assertEquals(local.getPoint(local.getPointsCount() - 1).getAbscissa() + 0.0001, SettingsUtils.getLastSyncedAbscissaForChannel("GPS"), 1e-6);
        assertEquals(photo + 0.0001, SettingsUtils.getLastSyncedAbscissaForChannel("ThPicture"), 1e-6);
        // The first trip's thumbnail and the new one make two, so the resent range added no
        // duplicate.
        assertEquals(2, count(user, "ThPicture"));
    }

    @Test
    public void aDeletedBlogLeavesTheServerAndThenTheDevice() throws Exception {
        record(ZaldeDor.currentAbscissa() - 600, 5, true);
        Fixtures.waitFor(() -> allSent(user));
        TKBlogObject photo = photoBlog();
        double abs = photo.getAbscissa();

        // Marking only queues the blog; the wait below needs the delete queue empty and the blog
        // no longer loaded.
        BlogObjectManager.markBlogObjectForDelete(photo); // the Blog list's delete button

        Fixtures.waitFor(() -> BlogObjectManager.blogsToDelete().length == 0 && !BlogObjectManager.getAllLoadedBlogObject().contains(photo));
        // The photo blog's Picture and ThPicture points are gone from the server, while the
        // comment-only blog keeps one Comment and one MetaBlog point.
        assertEquals(0, count(user, "Picture"));
        assertEquals(0, count(user, "ThPicture"));
        assertEquals(1, count(user, "Comment"));
        assertEquals(1, count(user, "MetaBlog"));
        // Locally, no channel keeps a point at the photo's abscissa; readPointsFromTo gives null
        // for an empty range.
        for (String ch : new String[] { "Comment", "MetaBlog", "ThPicture", "Picture" })
            assertNull(ch, ChannelManager.getChannel(ch).readPointsFromTo(abs, abs));
        assertNull(FileManager.loadFile(abs, "Picture"));
    }

    @Test
    public void inTheBackgroundOldSyncedPointsAndTripsArePurgedLocallyOnly() throws Exception {
        // The test expects a history of 1 to purge the trip three days back and keep the one 600
        // back.
        SettingsUtils.setBlogHistoryLength(1);
        double old = ZaldeDor.currentAbscissa() - 3 * 24 * 3600, recent = ZaldeDor.currentAbscissa() - 600;
        // Without blogs, each trip ends 30 after its start, just after its third fix at +20.
        Trip oldTrip = record(old, 3, false), recentTrip = record(recent, 3, false);
        Fixtures.waitFor(() -> oldTrip.isSynced() && recentTrip.isSynced() && allSent(user));

        // Home is pressed: another app's activity is now on top.
        onTop(new ComponentName("com.android.launcher", "com.android.launcher.Launcher"));
        // With a launcher reported on top, pausing and stopping the activity lets the app see
        // itself in the background, where the purge runs.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(tk);
        ShadowInstrumentation.getInstrumentation().callActivityOnStop(tk);

        Fixtures.waitFor(() -> !TripManager.getCurrentTrips().contains(oldTrip));
        Fixtures.waitFor(() -> ChannelManager.getChannel("GPS").readPointsFromTo(0, recent - 1) == null);
        // The recent trip's three fixes at recent, +10 and +20 all fall in this window.
        assertEquals(3, ChannelManager.getChannel("GPS").readPointsFromTo(recent, recent + 60).getPointsCount());
        assertTrue(TripManager.getCurrentTrips().contains(recentTrip));
        // Both readings and all six GPS points stay on the server, so the purge touched only the
        // device.
        assertEquals(2, LocalServer.readings().size());
        assertEquals(6, count(user, "GPS"));

        // Restores the foreground before the test ends, and waits until LTActivityManager no
        // longer reports background.
        onTop(tk.getComponentName()); // back to the app
        ShadowInstrumentation.getInstrumentation().callActivityOnRestart(tk);
        ShadowInstrumentation.getInstrumentation().callActivityOnStart(tk);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(tk);
        Fixtures.waitFor(() -> !LTActivityManager.isInBackground());
    }

    /** The main screen with a clean device (see wipeLocalData) and a short syncing delay. */
    static TKMainActivity start() {
        // Wipes before the activity is created, so nothing left over is loaded or sent.
        wipeLocalData();
        // The app's own activity is reported on top, so its foreground check passes from the
        // start.
        onTop(new ComponentName(RuntimeEnvironment.getApplication(), TKMainActivity.class));
        TKMainActivity tk = Fixtures.mainActivity();
        SettingsUtils.setSyncerDelay(1000);
        return tk;
    }

    /**
     * The app's singletons and local database outlive Robolectric's reset between tests: stops the syncers
     * an earlier test left running and removes its trips, points, blogs and last fixes, so that none reaches this test's user.
     */
    static void wipeLocalData() {
        // Stops the syncers first, so none sends data while it is being removed.
        SyncerManager.stop();
        BlogObjectAcqManager.clearCurrentBlog();
        LocationManager.get().dispose();
        CurrentTripManager.get().clear();
        // Iterates over a copy because deleteTrip changes the trip list.
        for (Trip t : new ArrayList<>(TripManager.getCurrentTrips())) TripManager.deleteTrip(t);
        for (String id : CHANNELS) {
            Channel ch = ChannelManager.getChannel(id);
            DataBuffer buf = ch.readPointsFromTo(0, Double.MAX_VALUE);
            // An empty channel gives a null buffer and is skipped.
            if (buf != null) for (DataPoint p : buf.getPoints()) ch.deletePointAt(p.getAbscissa());
        }
        MetaDataBlogManager.removeAllMetadataBefore(ZaldeDor.currentAbscissa());
        BlogObjectManager.resetCache();
    }

    /**
     * Records a trip as the Tracker does between its start and stop buttons: GPS fixes every 10 s from t0 and,
     * with blogs, a comment then a photo with a comment, saved as the Blog tab's save does. Returns the saved trip.
     */
    static Trip record(double t0, int fixes, boolean blogs) throws Exception {
        // Acquisition is marked started around the trip, as the Tracker's buttons do.
        AppState.setGPSAcqState(AppState.STARTED);
        CurrentTripManager.get().start(t0);
        // Runs the main-looper work that start posted before the current trip is read.
        shadowOf(Looper.getMainLooper()).idle();
        Trip trip = CurrentTripManager.get().getCurrentTrip();
        for (int i = 0; i < fixes; i++)
            ChannelManager.getChannel("GPS").appendPoint(DataPoint.numericalPoint(new double[] { t0 + 10 * i, 0.04 + 0.001 * i, 0.8, 100, 2 }));
        if (blogs) {
            BlogObjectAcqManager.setCurrentComment("Hello trip");
            BlogObjectAcqManager.saveCurrentBlog();
            savePhotoBlog("A red picture");
        }
        // With blogs, the end is now, because the blogs were saved at the current abscissa;
        // without them, the end is t0 + 10 * fixes.
        CurrentTripManager.get().end(blogs ? ZaldeDor.currentAbscissa() : t0 + 10 * fixes);
        AppState.setGPSAcqState(AppState.STOPPED);
        CurrentTripManager.get().save();
        // Clears after saving, so the next record starts with no current trip; the trip object was
        // taken before the clear.
        CurrentTripManager.get().clear();
        return trip;
    }

    /** The activity the system reports on top of the running task (LTActivityManager's foreground check). */
    static void onTop(ComponentName activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity;
        // Reports a single running task whose top activity is the given one.
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** A photo as the camera leaves it in the capture file, then CaptureActivity's and BlogActivity's calls. */
    static void savePhotoBlog(String comment) throws Exception {
        // A 64 by 48 red bitmap is written as JPEG at quality 90 to the path the acquisition
        // manager reads.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        java.io.File file = new java.io.File(BlogObjectAcqManager.getPictureTempFileName());
        // Creates the capture file's folder, which may not exist on a wiped device.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        BlogObjectAcqManager.setCurrentPicture(photo, null);
        // A null comment leaves the blog with a photo only.
        if (comment != null) BlogObjectAcqManager.setCurrentComment(comment);
        BlogObjectAcqManager.saveCurrentBlog();
    }

    /** The most recent blog with a photo. */
    static TKBlogObject photoBlog() {
        TKBlogObject res = null;
        for (TKBlogObject b : BlogObjectManager.getAllLoadedBlogObject())
            if (b.hasPicture() && (res == null || b.getAbscissa() > res.getAbscissa())) res = b;
        // Fails the calling test when no photo blog is loaded.
        assertNotNull(res);
        return res;
    }

    /** Whether every point of the device is on the server and its channel's sync mark is past it. */
    static boolean allSent(String user) {
        for (String ch : CHANNELS) {
            DataBuffer buf = ChannelManager.getChannel(ch).readPointsFromTo(0, Double.MAX_VALUE);
            int n = buf == null ? 0 : buf.getPointsCount();
            // count gives -1 when the server has no JSON, which never equals a point count. The
            // mark must lie strictly past the newest point: a point at 100 needs a mark above 100,
            // such as 100.0001.
            if (count(user, ch) != n || n > 0 && SettingsUtils.getLastSyncedAbscissaForChannel(ch) <= buf.getPoint(n - 1).getAbscissa()) return false;
        }
        return true;
    }

    /** How many points the server holds in a channel of the user. */
    static int count(String user, String channel) {
        String json = LocalServer.channel(user, channel);
        // Takes the first "count" field; a null reply is read as an empty string.
        Matcher m = Pattern.compile("\"count\":(\\d+)").matcher(json == null ? "" : json);
        // Returns -1 when no count is found.
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }
}
