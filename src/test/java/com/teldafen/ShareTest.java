/*
 * Exercises trip sharing against LocalServer. A trip is recorded and synced by logging a user in,
 * then shared by mail, by the Discover mail, through the Facebook dialog and through the Twitter
 * dialog. Each is reached by tapping the Tracker's share panel or the trip editor opened from the
 * Trips tab. Mail is checked through the chooser intent the app starts, Facebook posts through
 * FacebookTestHooks, and tweets and short links through the local server. Each test starts a
 * server and stops leftover syncers. Afterwards the server is stopped and the Facebook session
 * signed out. A nested shadow rebuilds httpclient's default scheme registry so its connections can
 * be made under Robolectric.
 */
package com.teldafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import com.facebook.FacebookTestHooks;
import com.facebook.HttpMethod;
import com.facebook.Session;
import com.facebook.widget.LoginButton;
import com.teldafen.activities.extern.social.UniqueWebPageViewActivity;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.trip.CurrentTripManager;
import com.teldafen.models.trip.Trip;
import com.teldafen.share.EmailSharer;
import com.teldafen.syncer.SyncerManager;
import com.teldafen.ui.activities.TKMainActivity;
import com.teldafen.ui.views.trip.TripCell;
import com.teldafen.ui.views.trip.TripEditView;
import com.teldafen.ui.views.trip.TripList;
import com.trekea.androidapp.R;
import com.zaldedor.library.ZaldeDor;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;

import localserver.LocalServer;

/** Sharing a trip: e-mail, Discover, Facebook and Twitter, from the Tracker's share panel and the trip editor. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Short links from the local server are this prefix plus a number, and each test here expects
     * its first link to end in 1.
     */
    private static final String SHORT = "https://www.googleapis.com/urlshortener/s/";

    @Before
    public void startServer() throws Exception {
        LocalServer.start();
        SyncerManager.stop(); // the syncers a previous test in this sandbox left running
    }

    @After
    public void stopServer() {
        LocalServer.stop();
        // The Facebook session is closed after each test so the next one starts signed out.
        FacebookTestHooks.signOut();
    }

    @Test
    public void emailFromTheTrackerSendsTheTripsShortLinkAndKeepsIt() throws Exception {
        TKMainActivity tk = Fixtures.mainActivity();
        // The trip stays current, so the Tracker's share panel offers it.
        Trip trip = syncedTrip(true);
        // Without an app for ACTION_SEND, the share would be refused with an alert.
        installMailApp(tk);
        showTab(tk, "Tracker");

        trackerAction(tk, R.string.SendTrip);
        // Tapping an action hides the panel.
        assertEquals(View.GONE, tk.findViewById(R.id.actions).getVisibility());
        Intent mail = mailSent();
        // The first share makes short link 1, keeps it on the trip and makes the trip public.
        assertEquals(SHORT + "1", trip.getShortUrl());
        assertTrue(trip.isPublic());
        assertEquals("text/plain", mail.getType());
        assertEquals("My trip: " + trip.getAlias(), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT)
                .startsWith("Hello,\n\nHave a look at my trip " + trip.getAlias() + ":\n" + SHORT + "1\n"));
        // Redirects are not followed, so the Location header shows where the short link leads: the
        // shared reading page with the trip id, the server's alias and the app id.
        HttpURLConnection c = (HttpURLConnection) new URL(SHORT + "1").openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals("https://www.app-server.example/MainWebApp/actions/SharedReadingSite?id=" + trip.getTripId()
                + "&alias=" + LocalServer.ALIAS + "&appId=teldafen", c.getHeaderField("Location"));

        // The alias changes after the first share. The subject follows the new alias, while the
        // text reuses the kept link 1.
        trip.setAlias("Ride for $5");
        trackerAction(tk, R.string.SendTrip); // the kept short link is sent again, no new one is made
        mail = mailSent();
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("\n" + SHORT + "1\n"));
        assertEquals("My trip: Ride for $5", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void emailIsRefusedWithoutAMailAppAndForATripNeverSynced() throws Exception {
        TKMainActivity tk = Fixtures.mainActivity();
        // The trip is started but no one logs in, so it is never synced.
        CurrentTripManager.get().clear();
        CurrentTripManager.get().start(ZaldeDor.currentAbscissa());
        Trip trip = CurrentTripManager.get().getCurrentTrip();

        // Without a mail app, the no-email alert shows even though the trip is unsynced, so the
        // mail-app check comes first. Once an app is installed, the unsynced trip is refused next.
        EmailSharer.sendShareMail(tk, trip, null);
        assertAlert(tk.getString(R.string.error_no_email_app));
        installMailApp(tk);
        EmailSharer.sendShareMail(tk, trip, null);
        assertAlert(tk.getString(R.string.CantBeSharedWhileNotSynced));
        // Neither attempt started an activity or made a short link.
        assertNull(shadowOf(tk).getNextStartedActivity());
        assertNull(trip.getShortUrl());
    }

    @Test
    public void discoverFromTheTripEditorMailsTheTripsDetails() throws Exception {
        TKMainActivity tk = Fixtures.mainActivity();
        // This trip is ended and saved, so it is reached from the Trips tab.
        Trip trip = syncedTrip(false);
        String user = SettingsUtils.getUserId();
        installMailApp(tk);

        openInEditor(tk, trip).findViewById(R.id.btn_Discover).performClick();
        Intent mail = mailSent();
        // The Discover mail is HTML, addressed to EmailSharer.EMAIL_DISCOVER, and its body is read
        // through getCharSequenceExtra.
        assertEquals("text/html", mail.getType());
        assertArrayEquals(new String[] { EmailSharer.EMAIL_DISCOVER }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(tk.getString(R.string.DiscoverTripSubmission), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // Each expected line pairs a label with a value. The user id appears both as user and as
        // e-mail address, and the trip URL joins the trip id and the alias.
        for (String line : new String[] { "User = " + user, "E-mail address = " + user, "Trip name = " + trip.getAlias(),
                "User alias = " + LocalServer.ALIAS, "Trip id = " + trip.getTripId(),
                "Trip URL = https://www.app-server.example/TeldaFen/resources/content/english/static/teldafen/main/goto.html?id="
                        + trip.getTripId() + "&alias=" + LocalServer.ALIAS }) {
            assertTrue(body, body.contains(line));
        }
    }

    @Test
    public void facebookSignsInAsksToPublishThenPostsTheTripAndMakesItPublic() throws Exception {
        TKMainActivity tk = Fixtures.mainActivity();
        Trip trip = syncedTrip(false);
        TripEditView editor = openInEditor(tk, trip);
        // The first tap, while signed out, opens a login dialog whose LoginButton signs in through
        // the test hooks. The login dialog then closes and the sharing dialog opens.
        editor.findViewById(R.id.buttonFacebook).performClick();
        idle();
        Dialog login = ShadowDialog.getLatestDialog();
        find(login.getWindow().getDecorView(), LoginButton.class).performClick();
        idle();
        assertFalse(login.isShowing());
        Dialog sharing = ShadowDialog.getLatestDialog();
        assertTrue(sharing.isShowing());
        sharing.findViewById(R.id.button_share).performClick(); // the session may not post yet: the user grants it
        assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
        // The publish permission is now granted, but nothing was posted to the feed.
        assertNull(FacebookTestHooks.lastSent("me/feed", HttpMethod.POST));
        sharing.cancel();
        idle();

        // Now signed in, the next tap opens the sharing dialog directly.
        editor.findViewById(R.id.buttonFacebook).performClick();
        idle();
        sharing = ShadowDialog.getLatestDialog();
        ((EditText) sharing.findViewById(R.id.edit_description)).setText("Great ride");
        View share = sharing.findViewById(R.id.button_share);
        LocalServer.stop(); // no link to the trip can be made
        share.performClick();
        // The failure shows the generic error alert and leaves share enabled for another try.
        assertAlert(tk.getString(R.string.something_wrong));
        assertTrue(share.isEnabled());
        LocalServer.start(); // a new server: the user signs up again
        Fixtures.loggedInUser();
        share.performClick();
        // Field by field, the link is short link 1 from the new server. Picture, caption and
        // description come from app resources, name is the alias, and message is the typed text.
        Fixtures.waitFor(() -> FacebookTestHooks.lastSent("me/feed", HttpMethod.POST) != null);
        idle();
        Bundle post = FacebookTestHooks.lastSent("me/feed", HttpMethod.POST);
        assertEquals(SHORT + "1", post.getString("link"));
        assertEquals(tk.getString(R.string.quickLogoURL), post.getString("picture"));
        assertEquals(trip.getAlias(), post.getString("name"));
        assertEquals(tk.getString(R.string.webAddress), post.getString("caption"));
        assertEquals(tk.getString(R.string.user_default_share_message), post.getString("description"));
        assertEquals("Great ride", post.getString("message"));
        // Success shows a toast, closes the dialog and stores the trip as public.
        assertEquals(tk.getString(R.string.SharingDone), ShadowToast.getTextOfLatestToast());
        assertFalse(sharing.isShowing());
        assertTrue(TrackerTest.stored(trip).isPublic());
    }

    @Test
    public void twitterAuthorizesThenTweetsTheTextAndTheShortLink() throws Exception {
        TKMainActivity tk = Fixtures.mainActivity();
        syncedTrip(true);
        showTab(tk, "Tracker");

        trackerAction(tk, R.string.SendToTwitter);
        // The tweet dialog opens at once, but the authorization page activity is started later,
        // hence the wait.
        Dialog tweet = ShadowDialog.getLatestDialog();
        Fixtures.waitFor(() -> shadowOf(tk).peekNextStartedActivity() != null);
        Intent auth = shadowOf(tk).getNextStartedActivity();
        assertEquals(UniqueWebPageViewActivity.class.getName(), auth.getComponent().getClassName());
        String page = auth.getStringExtra("url");
        assertTrue(page, page.startsWith("https://api.twitter-service.example/oauth/authorize?oauth_token="));

        // The page activity loads the URL it was given in its WebView.
        UniqueWebPageViewActivity web = Robolectric.buildActivity(UniqueWebPageViewActivity.class, auth).setup().get();
        WebView view = find(web.getWindow().getDecorView(), WebView.class);
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
        // Fetching the page with a screen name stands in for the user's sign-in, and the local
        // server answers with a redirect to the app's callback scheme.
        HttpURLConnection c = (HttpURLConnection) new URL(page + "&screen_name=rider").openConnection(); // the user signs in
        c.setInstanceFollowRedirects(false);
        String callback = c.getHeaderField("Location");
        assertTrue(callback, callback.startsWith("teldafen://oauthcallback/"));
        // Reporting the callback URL as a started page makes the activity finish. Its result is
        // handed back to the main activity, which then stores an access token.
        shadowOf(view).getWebViewClient().onPageStarted(view, callback, null);
        assertTrue(web.isFinishing());
        shadowOf(tk).receiveResult(auth, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        Fixtures.waitFor(() -> SettingsUtils.getTwitterAccessToken() != null);

        // 150 characters are typed. The server records two tweets: the text cut to its first 140
        // characters, then the line with short link 1, each prefixed by the screen name.
        char[] text = new char[150];
        Arrays.fill(text, 'a');
        ((EditText) tweet.findViewById(R.id.edit_message)).setText(new String(text));
        tweet.findViewById(R.id.button_share).performClick();
        Fixtures.waitFor(() -> LocalServer.tweets().size() == 2);
        assertEquals(Arrays.asList("rider: " + new String(text, 0, 140), "rider: Have a look at my trip: " + SHORT + "1"), LocalServer.tweets());
        // A success toast follows, and the dialog closes.
        Fixtures.waitFor(() -> tk.getString(R.string.twitter_success).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(tweet.isShowing());
    }

    /**
     * Robolectric reads org.apache.http.conn.ssl.SSLSocketFactory from android-all (the platform's legacy copy) ahead of
     * httpclient's, so httpclient's default registry, which hands it over as a SchemeSocketFactory, fails with
     * IncompatibleClassChangeError. The same registry is built here through the constructor that adapts the legacy
     * socket factories, as the platform's own client did. Registered in robolectric.properties: any test may share.
     */
    @Implements(className = "org.apache.http.impl.conn.SchemeRegistryFactory", isInAndroidSdk = false)
    public static class ShadowSchemeRegistryFactory {
        @Implementation
        protected static SchemeRegistry createDefault() {
            // The two schemes are the usual defaults: plain sockets on port 80 and the legacy SSL
            // factory on port 443.
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            return registry;
        }
    }

    /**
     * Records a trip (kept current, or ended and saved), then logs a new user in: the app's syncers send the trip at
     * the start of their first round.
     */
    private static Trip syncedTrip(boolean current) throws Exception {
        CurrentTripManager m = CurrentTripManager.get();
        m.clear();
        // The trip starts 600 before the current abscissa. When ended, it spans 60 from its start.
        double t0 = ZaldeDor.currentAbscissa() - 600;
        m.start(t0);
        idle(); // the start's listeners run, as they would before a user's next tap
        Trip trip = m.getCurrentTrip();
        // When not kept current, the trip is ended, saved and cleared, so no current trip remains.
        if (!current) {
            m.end(t0 + 60);
            m.save();
            m.clear();
        }
        Fixtures.loggedInUser();
        // Logging in starts the sync. The wait ends once the server holds readings under the trip
        // id and the trip reports itself synced.
        Fixtures.waitFor(() -> LocalServer.readings().containsKey(trip.getTripId()) && trip.isSynced());
        return trip;
    }

    private static void installMailApp(Activity a) throws Exception {
        // A made-up mail component with a filter for ACTION_SEND, the default category and
        // text/plain is enough for the app to find a mail handler.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        pm.addActivityIfNotPresent(mail);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        pm.addIntentFilterForActivity(mail, send);
    }

    /** The mail handed to the chooser. */
    private static Intent mailSent() {
        // Each call consumes one started intent, which must be a chooser titled "Share trip". The
        // mail is the chooser's EXTRA_INTENT, so successive calls return successive mails.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Fixtures.waitFor(() -> app.peekNextStartedActivity() != null);
        Intent chooser = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share trip", chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static void assertAlert(String message) {
        Fixtures.waitFor(() -> {
            // Every shown dialog is scanned, not just the latest, since another may have opened
            // since. Only a still-showing alert with exactly this message counts.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing() && message.equals(shadowOf((AlertDialog) d).getMessage().toString())) return true;
            }
            return false;
        });
    }

    private static void showTab(TKMainActivity tk, String tag) {
        ((TabHost) tk.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        idle();
        assertEquals(tag, ((TabHost) tk.findViewById(android.R.id.tabhost)).getCurrentTabTag());
    }

    /** Opens the share panel and taps the action with this label. */
    private static void trackerAction(TKMainActivity tk, int label) {
        // Grid children are searched by their label text. A grid holds children only for laid-out
        // items, so the action must be on screen.
        tk.findViewById(R.id.btnShare).performClick();
        idle();
        assertEquals(View.VISIBLE, tk.findViewById(R.id.actions).getVisibility());
        GridView grid = tk.findViewById(R.id.grid_actions);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((TextView) grid.getChildAt(i).findViewById(R.id.txt)).getText().toString().equals(tk.getString(label))) {
                grid.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        fail("no action " + tk.getString(label));
    }

    /** Taps the trip's cell on its right half in the Trips tab, which opens the trip editor. */
    private static TripEditView openInEditor(TKMainActivity tk, Trip trip) {
        showTab(tk, "Trip");
        TripList list = tk.findViewById(R.id.listTrip);
        for (int i = 0; i < list.getChildCount(); i++) {
            View cell = list.getChildAt(i);
            if (((TripCell) cell).getTrip().getTripId().equals(trip.getTripId())) {
                // A point 10 pixels inside the right edge at mid-height, with down and up 50 ms
                // apart, makes a tap on the cell's right half.
                float x = cell.getRight() - 10, y = (cell.getTop() + cell.getBottom()) / 2f;
                long t = SystemClock.uptimeMillis();
                list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                idle();
                // The editor is the first shown TripEditView in the window.
                return find(tk.getWindow().getDecorView(), TripEditView.class);
            }
        }
        throw new AssertionError("trip not listed");
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // The search is depth-first. A match must be shown, meaning it and its ancestors are
        // visible and attached, and the method returns null when none is found.
        if (type.isInstance(root) && root.isShown()) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs what is due on the main looper and a frame, so new views are laid out. */
    private static void idle() {
        // Advancing the looper by 100 ms also runs messages posted with short delays, not only
        // those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
