/*
 * Robolectric tests of the Explore tab, run against LocalServer. Each test puts trips on the
 * server as a freshly logged-in user with submitTrip and sendPoints. anotherDevice then clears
 * that account, so the app meets the trips as someone else's published or shared trips. The tests
 * drive the screens by clicks and use Fixtures.waitFor, which idles the main looper until a
 * condition holds. The CountryGeocoder shadow puts every place in France, so every trip's country
 * codes come out as FR. The before and after methods start and stop the server and clear the
 * statics Robolectric keeps between tests.
 */
package com.teldafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.teldafen.activities.LauncherActivity;
import com.teldafen.models.ConnectionManager;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.roulette.PublishedTrip;
import com.teldafen.models.roulette.PublishedTripDataManager;
import com.teldafen.models.roulette.PublishedTripsLoader;
import com.teldafen.models.roulette.PublishedTripsManager;
import com.teldafen.models.roulette.SharedStackManager;
import com.teldafen.models.trip.Trip;
import com.teldafen.syncer.TripSyncer;
import com.teldafen.ui.activities.TKMainActivity;
import com.teldafen.ui.activities.map.MapComponent;
import com.teldafen.ui.activities.trip.PublishedTripViewerActivity;
import com.teldafen.ui.activities.trip.RealTimeTripViewerActivity;
import com.teldafen.ui.views.trip.TripInfoPanel;
import com.teldafen.utils.TripUtils;
import com.trekea.androidapp.R;
import com.zaldedor.library.ZaldeDor;
import com.zaldedor.library.data.TKValueOperation;
import com.zaldedor.library.data.TKValuesMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import localserver.LocalServer;

/** The Explore tab: published trips listed, downloaded, viewed and deleted; shared-trip links; a failed download. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExploreTest.CountryGeocoder.class)
public class ExploreTest {

    /** The device's reverse geocoder: every place is in France. */
    @Implements(Geocoder.class)
    public static class CountryGeocoder {
        /**
         * Replaces Geocoder.getFromLocation and ignores all three arguments: any point yields one
         * French address, so each trip has a single flag.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address a = new Address(Locale.FRANCE);
            a.setCountryCode("FR");
            return Collections.singletonList(a);
        }
    }

    @Before
    public void startServer() throws Exception {
        // The server is started before the sandbox reset, which empties the app's tables and
        // reloads the trip managers.
        LocalServer.start();
        Fixtures.resetSandbox();
    }

    @After
    public void stopServer() {
        // Open screens are destroyed before the server stops, so none stays among the app's
        // listeners for the next test.
        Fixtures.closeScreens();
        LocalServer.stop();
    }

    @Test
    public void exploreListsPublishedTripsThatDownloadOpenAndDelete() throws Exception {
        Fixtures.loggedInUser();
        // Abscissas are in seconds (submitTrip spaces points by 60), so the three trips cover
        // t0..t0+180, t0+1800..t0+1860 and t0+3600..t0+3660, which never overlap.
        double t0 = ZaldeDor.currentAbscissa() - 7200;
        String first = submitTrip("Loire by bike", t0, 3).getTripId();
        Trip boat = submitTrip("Seine by boat", t0 + 1800, 1);
        boat.getReading().setCategory("Boat & bike");
        // The end stays t0+1860 (one point from t0+1800), so only the changed category reaches the
        // server.
        resubmit(boat, t0 + 1860);
        String second = boat.getTripId();
        String third = submitTrip("Lake on foot", t0 + 3600, 1).getTripId();
        // Only the first two are published; the third is published later, to test the catalogue
        // refresh.
        LocalServer.publish(first);
        LocalServer.publish(second);
        anotherDevice();

        TKMainActivity tk = Fixtures.mainActivity();
        ListView list = tk.findViewById(R.id.listPublishedTrip);
        // Two rows, one per published trip; the row order is not asserted, so cells are found by
        // title.
        Fixtures.waitFor(() -> list.getChildCount() == 2);
        PublishedTrip trip = PublishedTripsManager.getTrip(PublishedTrip.FEATURED_TRIP, first);
        assertEquals(2, PublishedTripsManager.getTrips(PublishedTrip.FEATURED_TRIP).size());
        View cell = cellOf(list, trip);
        assertEquals("Loire by bike", text(cell, R.id.tripAlias));
        assertEquals("Bike", text(cell, R.id.tripTag1));
        // The country codes and cover arrive asynchronously, after the rows are shown.
        Fixtures.waitFor(() -> trip.getCountryCodes() != null && trip.getCover().exists());
        assertEquals("FR", trip.getCountryCodes().toString());

        cell.findViewById(R.id.btn_info).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TripInfoPanel info = tk.findViewById(R.id.view_info_panel);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals("Loire by bike", text(info, R.id.txt_title));
        // One flag, because the geocoder puts all three points in France.
        assertEquals(1, ((ViewGroup) info.findViewById(R.id.list_flags)).getChildCount());
        assertEquals("Bike", ((TextView) ((ViewGroup) info.findViewById(R.id.list_categories)).getChildAt(0)).getText().toString());
        // Three photos and three comments, since sendPoints gives each of the three points a
        // picture and a comment.
        assertEquals("3", text(info, R.id.txt_photo_count));
        assertEquals("3", text(info, R.id.txt_comment_count));

        // The status button starts the download and hides the panel.
        info.findViewById(R.id.btn_status).findViewById(R.id.img_background).performClick();
        assertEquals(View.GONE, info.getVisibility());
        Fixtures.waitFor(() -> trip.getDownloadStatus() == PublishedTrip.FULLY_DOWNLOADED);
        File dir = PublishedTripDataManager.getDirFor(trip);
        // A full download leaves one ".ch" file per channel in the trip's directory.
        for (String ch : new String[] { "GPS", "Comment", "MetaBlog", "Headings", "ThPicture", "ThVideo", "Picture", "Audio", "Video" })
            assertTrue(ch, new File(dir, ch + ".ch").exists());
        for (String ch : new String[] { "ThPicture", "Picture" }) {
            String[] files = new File(dir, ch).list();
            // One picture and one thumbnail per point: 3 each; the file list is shown if the count
            // differs.
            assertEquals(Arrays.toString(files), 3, files.length);
        }

        cell.findViewById(R.id.background).performClick();
        // Robolectric records the started activity without running it, so the viewer is built from
        // the captured intent.
        Intent viewer = shadowOf(tk).getNextStartedActivity();
        assertEquals(PublishedTripViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(first, viewer.getStringExtra("trip"));
        PublishedTripViewerActivity v = Robolectric.buildActivity(PublishedTripViewerActivity.class, viewer).setup().get();
        MapComponent map = (MapComponent) v.getSupportFragmentManager().findFragmentById(R.id.tripmap);
        // All three blogs and all three GPS points must be on the map.
        Fixtures.waitFor(() -> map.getGpsPoints() != null && map.getBlogs() != null && map.getBlogs().size() == 3);
        assertEquals(3, map.getGpsPoints().getPointsCount());
        // The chat stays hidden for a featured trip; in the shared-link test it is visible.
        assertEquals(View.GONE, v.findViewById(R.id.container_chat).getVisibility());
        v.findViewById(R.id.closeview).performClick();

        // Choice 0 deletes only the content: GPS.ch goes, the status returns to NOT_DOWNLOADED,
        // the cover stays and the row stays (2 rows).
        deleteFromList(cell, 0);
        Fixtures.waitFor(() -> !new File(dir, "GPS.ch").exists());
        assertEquals(PublishedTrip.NOT_DOWNLOADED, trip.getDownloadStatus());
        assertTrue(trip.getCover().exists());
        assertEquals(2, list.getAdapter().getCount());

        // Choice 1 removes the row (2 to 1), yet the manager still returns the trip.
        deleteFromList(cell, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        assertNotNull(PublishedTripsManager.getTrip(PublishedTrip.FEATURED_TRIP, first));

        double before = SettingsUtils.getLastDiscoverStackRefresh();
        tk.findViewById(R.id.ltHelpBtn).performClick();
        // Each click is followed by a second of idling so its delayed work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tk.findViewById(R.id.refreshContainer).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(SettingsUtils.getLastDiscoverStackRefresh() > before);
        // With the first trip removed from the list, the refreshed stack holds only the second.
        assertEquals(Collections.singletonList(PublishedTripsManager.getTrip(PublishedTrip.FEATURED_TRIP, second)), SharedStackManager.getStack());
        assertEquals(1, list.getAdapter().getCount());

        // The daily catalogue check loads a newly published trip and refreshes the stack on a
        // worker thread. The list's rows change only on the main thread, held here.
        LocalServer.publish(third);
        SettingsUtils.setLastDiscoverCatalogueRefresh(ZaldeDor.currentAbscissa());
        double stackRefresh = SettingsUtils.getLastDiscoverStackRefresh();
        PublishedTripsLoader.get().refreshServerCall();
        // Polls the wall clock every 50 ms for up to 20 s, without idling the looper, until the
        // worker moves the stack-refresh time; a timeout does not fail here.
        long end = System.currentTimeMillis() + 20000;
        while (SettingsUtils.getLastDiscoverStackRefresh() == stackRefresh && System.currentTimeMillis() < end) Thread.sleep(50);
        // The rows have not changed yet: the adapter is only altered on the main thread, which has
        // not run since.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        // Idling the looper now applies the change: one remaining trip plus the newly published
        // third makes 2 rows.
        Fixtures.waitFor(() -> list.getAdapter().getCount() == 2);

        PublishedTripsManager.reload(); // from the device's database, where the categories are kept as XML
        // The label keeps its ampersand after the round trip through the stored XML.
        assertEquals("Boat & bike", PublishedTripsManager.getTrip(PublishedTrip.FEATURED_TRIP, second).getCategories().get(0).getLabel());
    }

    @Test
    public void aSharedTripLinkListsTheTripOnExploreThenOpensIt() throws Exception {
        Fixtures.loggedInUser();
        // Not published: the trip reaches Explore only through its sharing link.
        Trip shared = submitTrip("Shared walk", ZaldeDor.currentAbscissa() - 7200, 2);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(TripUtils.getTripSharingUrl(shared))).addCategory(Intent.CATEGORY_BROWSABLE);
        anotherDevice();
        // The link is a browsable VIEW intent that the manifest routes to LauncherActivity.
        assertEquals(LauncherActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);

        // The first intent the launcher starts is the main screen's.
        TKMainActivity tk = Robolectric.buildActivity(TKMainActivity.class, launch(link).get(0)).setup().get();
        ListView list = tk.findViewById(R.id.listPublishedTrip);
        // One row, from the link alone, though nothing is published.
        Fixtures.waitFor(() -> list.getChildCount() == 1);
        PublishedTrip trip = PublishedTripsManager.getTrip(PublishedTrip.SHARED_TRIP, shared.getTripId());
        assertEquals("Shared walk", text(list.getChildAt(0), R.id.tripAlias));
        assertEquals("grid1", trip.getGridAlias());
        list.getChildAt(0).findViewById(R.id.tripStatusBtn).findViewById(R.id.img_background).performClick();
        Fixtures.waitFor(() -> trip.getDownloadStatus() == PublishedTrip.FULLY_DOWNLOADED);
        assertTrue(trip.getCover().exists());
        // Two pictures, one per point.
        assertEquals(2, new File(PublishedTripDataManager.getDirFor(trip), "Picture").list().length);

        List<Intent> again = launch(link);
        // Once the trip is downloaded, the same link starts the viewer first and then the main
        // screen.
        assertEquals(Arrays.asList(PublishedTripViewerActivity.class.getName(), TKMainActivity.class.getName()), names(again));
        Intent viewer = again.get(0);
        PublishedTripViewerActivity v = Robolectric.buildActivity(PublishedTripViewerActivity.class, viewer).setup().get();
        MapComponent map = (MapComponent) v.getSupportFragmentManager().findFragmentById(R.id.tripmap);
        Fixtures.waitFor(() -> map.getGpsPoints() != null && map.getGpsPoints().getPointsCount() == 2);
        // The chat is visible for a trip opened from a link.
        assertEquals(View.VISIBLE, v.findViewById(R.id.container_chat).getVisibility());
        v.findViewById(R.id.closeview).performClick();
    }

    @Test
    public void aLiveTripOpensInTheRealTimeViewerFollowsTheServerAndEnds() throws Exception {
        Fixtures.loggedInUser();
        // A refresh delay of 1 lets the real-time viewer pick up server changes within the waits.
        SettingsUtils.setRTRefreshDelay(1);
        Trip live = submitTrip("Live hike", ZaldeDor.currentAbscissa() - 600, 2);
        // The trip started 10 minutes ago and now ends an hour ahead, so it is live and its row
        // shows the live label.
        resubmit(live, ZaldeDor.currentAbscissa() + 3600);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(TripUtils.getTripSharingUrl(live)));
        TKMainActivity tk = Robolectric.buildActivity(TKMainActivity.class, launch(link).get(0)).setup().get();
        ListView list = tk.findViewById(R.id.listPublishedTrip);
        Fixtures.waitFor(() -> list.getChildCount() == 1);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.txtLive).getVisibility());

        list.getChildAt(0).findViewById(R.id.tripStatusBtn).findViewById(R.id.img_background).performClick();
        // A one-element array holds the intent because the lambda can only assign through an
        // effectively final reference.
        Intent[] started = new Intent[1];
        Fixtures.waitFor(() -> (started[0] = shadowOf(tk).getNextStartedActivity()) != null);
        assertEquals(RealTimeTripViewerActivity.class.getName(), started[0].getComponent().getClassName());
        RealTimeTripViewerActivity v = Robolectric.buildActivity(RealTimeTripViewerActivity.class, started[0]).setup().get();
        MapComponent map = (MapComponent) v.getSupportFragmentManager().findFragmentById(R.id.tripmap);
        Fixtures.waitFor(() -> map.getBlogs() != null && map.getBlogs().size() == 2);

        // One more point, 5 s ago: blogs go from 2 to 3 and GPS points to 3.
        sendPoints(ZaldeDor.currentAbscissa() - 5, 1);
        Fixtures.waitFor(() -> map.getBlogs().size() == 3 && map.getGpsPoints().getPointsCount() == 3);

        // Moving the end to 1 s ago ends the trip; the viewer reacts with an alert titled
        // RealTimeTripEnd.
        resubmit(live, ZaldeDor.currentAbscissa() - 1);
        Fixtures.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && v.getString(R.string.RealTimeTripEnd).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        v.findViewById(R.id.closeview).performClick();
    }

    @Test
    public void anEmptyCatalogueListsNothingAndIncompleteLinksAreIgnored() throws Exception {
        // Each link carries only one of the two query parameters; each must open the main screen
        // alone, with no viewer.
        for (String query : new String[] { "?id=1797000000", "?alias=grid1" }) {
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-server.example/MainWebApp/actions/SharedReadingSite" + query));
            assertEquals(Collections.singletonList(TKMainActivity.class.getName()), names(launch(link)));
        }
        TKMainActivity tk = Fixtures.mainActivity();
        // The refresh time is set once the catalogue load has run, here against an empty
        // catalogue.
        Fixtures.waitFor(() -> SettingsUtils.getLastPublishedTripsRefresh() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PublishedTripsManager.getAllTrips().isEmpty());
        assertEquals(0, ((ListView) tk.findViewById(R.id.listPublishedTrip)).getAdapter().getCount());
        // No dialog is left showing on an empty catalogue.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aFailedDownloadResumes() throws Exception {
        Fixtures.loggedInUser();
        Trip published = submitTrip("Loire by bike", ZaldeDor.currentAbscissa() - 7200, 2);
        LocalServer.publish(published.getTripId());
        TKMainActivity tk = Fixtures.mainActivity();
        ListView list = tk.findViewById(R.id.listPublishedTrip);
        Fixtures.waitFor(() -> list.getChildCount() == 1);
        PublishedTrip trip = PublishedTripsManager.getTrip(PublishedTrip.FEATURED_TRIP, published.getTripId());
        Fixtures.waitFor(() -> trip.getCover().exists());
        View status = list.getChildAt(0).findViewById(R.id.tripStatusBtn).findViewById(R.id.img_background);

        // The reading is removed from the server, so the download that follows cannot complete.
        assertTrue(ZaldeDor.deleteReading(published.getTripId(), null).startsWith("<success"));
        status.performClick();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        // After 1.5 s the trip is still DOWNLOADING and no GPS.ch was written.
        assertEquals(PublishedTrip.DOWNLOADING, trip.getDownloadStatus());
        assertFalse(PublishedTripDataManager.fileExist(trip, "GPS.ch"));

        ZaldeDor.submitReading(published.getReading(), null);
        LocalServer.publish(published.getTripId());
        // With the reading back on the server, this first click leaves the trip not downloading.
        status.performClick();
        assertFalse(trip.isDownloading());
        // The second click starts the download again, which now completes.
        status.performClick();
        Fixtures.waitFor(() -> trip.getDownloadStatus() == PublishedTrip.FULLY_DOWNLOADED);
        assertTrue(PublishedTripDataManager.fileExist(trip, "GPS.ch"));
    }

    // ---------------------------------------------------------------------------------------------

    /** Long press on a cell, then the delete dialog's choice (0 content, 1 everything) and OK. */
    private static void deleteFromList(View cell, int choice) {
        // A long press on the cell opens the delete dialog.
        cell.findViewById(R.id.background).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(choice);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the deletion's main-thread work before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View cellOf(ListView list, PublishedTrip trip) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches the alias shown in the row against the trip's title; only rows currently
            // laid out are searched.
            if (text(list.getChildAt(i), R.id.tripAlias).equals(trip.getTitle())) return list.getChildAt(i);
        }
        // Fails the test when no visible row shows the title.
        throw new AssertionError("no cell for " + trip);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Starts the launcher with a link as Android does (EULA accepted); returns the activities it starts. */
    private static List<Intent> launch(Intent link) {
        SettingsUtils.setEulaAccepted(true);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, link).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = new ArrayList<>();
        // Drains the launcher's queue of started intents in start order; an empty list means it
        // started nothing.
        for (Intent i; (i = shadowOf(launcher).getNextStartedActivity()) != null;) started.add(i);
        return started;
    }

    private static List<String> names(List<Intent> intents) {
        List<String> res = new ArrayList<>();
        for (Intent i : intents) res.add(i.getComponent().getClassName());
        return res;
    }

    /** What a new device holds: no account (the trips were put on the server by another user). */
    static void anotherDevice() {
        // Both the stored account and the connection state are reset, so the app holds no login.
        SettingsUtils.resetAccount();
        ConnectionManager.resetConnection();
    }

    /**
     * A trip of the logged-in user on the server, as the app sends it: one GPS point a minute from
     * {@code from}, each with a blog (comment and picture), then the reading over them. Returns the
     * trip.
     */
    static Trip submitTrip(String alias, double from, int points) throws Exception {
        // The points are sent first, so the reading submitted next covers them.
        sendPoints(from, points);
        Trip trip = Trip.emptyTrip();
        trip.setAlias(alias);
        trip.setFrom(from);
        // One minute past the last point: from 3 points at t0, the points sit at t0, t0+60 and
        // t0+120 and the end is t0+180.
        trip.setTo(from + 60 * points);
        trip.getReading().setComment("Along the river");
        trip.getReading().setCategory("Bike");
        TripSyncer.validateReading(trip.getReading());
        // A fresh reading id is fetched first; the id returned by the submission then replaces it.
        trip.getReading().setReadingId(ZaldeDor.retrieveReadingId(null).trim());
        trip.getReading().setReadingId(ZaldeDor.submitReading(trip.getReading(), null).trim());
        return trip;
    }

    /** The trip's reading sent again with a new end, as the app does once the trip is changed. */
    static void resubmit(Trip trip, double to) {
        trip.setTo(to);
        // The server's reply is not checked here.
        ZaldeDor.submitReading(trip.getReading(), null);
    }

    /** GPS points a minute apart from {@code from}, each with a blog: a comment and a picture. */
    static void sendPoints(double from, int points) throws Exception {
        TKValuesMessage msg = TKValuesMessage.emptyMessage();
        TKValueOperation gps = TKValueOperation.buildAppendOperationForChannel("GPS");
        TKValueOperation meta = TKValueOperation.buildAppendOperationForChannel("MetaBlog");
        TKValueOperation comment = TKValueOperation.buildAppendOperationForChannel("Comment");
        for (int i = 0; i < points; i++) {
            // Each point is 60 s and 0.0001 degrees in each axis after the previous one.
            double abs = from + 60 * i, lon = 0.0410 + i * 0.0001, lat = 0.8527 + i * 0.0001;
            // Five values: abscissa, longitude, latitude, then 35 and 2, the same altitude and
            // speed as in the blog's location element.
            gps.addNumericalValues(new double[] { abs, lon, lat, 35, 2 });
            meta.addTextualPointAtAbscissa("<blog manufacturer=\"x\" model=\"y\" os=\"android 35\"><comment/><pix w=\"8\" h=\"8\"/><location longitude=\""
                    + lon + "\" latitude=\"" + lat + "\" altitude=\"35\" speed=\"2\"/></blog>", abs);
            comment.addTextualPointAtAbscissa("Blog " + i, abs);
        }
        msg.addOperation(gps);
        msg.addOperation(meta);
        msg.addOperation(comment);
        // One reply per operation, in the order they were added: GPS, MetaBlog, Comment.
        assertEquals("success|success|success", ZaldeDor.sendValues(msg, null).trim());
        // A blank 8×8 JPEG, the size declared in each blog's pix element.
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", jpeg);
        for (int i = 0; i < points; i++) {
            // The same image goes to ThPicture and Picture at each point's abscissa, giving one of
            // each per point.
            assertEquals("success", ZaldeDor.appendBinary(jpeg.toByteArray(), from + 60 * i, "ThPicture", "jpg#image/jpeg", null).trim());
            assertEquals("success", ZaldeDor.appendBinary(jpeg.toByteArray(), from + 60 * i, "Picture", "jpg#image/jpeg", null).trim());
        }
    }
}
