/*
 * Walks the Setup tab's rows through the main activity: each test taps rows by their shown text,
 * answers choice dialogs, and checks what SettingsUtils stored, what the app reads back and what
 * the row shows. The static helpers setupTab, click, position and rowView are also used by other
 * test classes, so their behaviour is part of those tests too. This behaviour covers selecting the
 * tab by tag, finding a row by its cell definition's text and building a fresh row view.
 * Debug-only rows are reached by faking a debuggable flag and an older SDK while the tab is built.
 * Further tests follow the connection cell, the support rows' intents, the tutorial's paging, and
 * the About and Legal panes.
 */
package com.teldafen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.teldafen.activities.SettingsAdapter;
import com.teldafen.activities.SetupActivity;
import com.teldafen.activities.WebviewHandlerActivity;
import com.teldafen.models.ConnectionManager;
import com.teldafen.models.SettingsUtils;
import com.teldafen.ui.activities.TKMainActivity;
import com.teldafen.ui.activities.setupwizard.SetupWizardActivity;
import com.teldafen.ui.activities.tutorial.TutorialActivity;
import com.teldafen.utils.UnitUtils;
import com.trekea.androidapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.Supplier;

import localserver.LocalServer;

/** The Setup tab (J16), its connection cell, the support rows, the tutorial and About/Legal (J17, J18). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void startServer() throws Exception {
        LocalServer.start();
    }

    @After
    public void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void everySettingRowStoresItsValueAndTheAppReadsItBack() throws Exception {
        TKMainActivity tk = Fixtures.mainActivity();
        Fixtures.loggedInUser();
        SetupActivity setup = setupTab(tk);
        // Before any row changes, the window has the keep-screen-on flag set. The SleepMode switch
        // toggled below must clear it.
        assertTrue((tk.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // row, choice picked (null: a switch, toggled), key, value stored, the app's reading, what it reads
        Object[][] rows = {
                {R.string.setup_units_title, R.string.setup_units_us, "UnitsType", "2", (Supplier<Object>) UnitUtils::usesMetricsSystem, false},
                {R.string.setup_picture_quality_title, R.string.setup_picture_quality_lowest, "PictureQuality", "0", (Supplier<Object>) SettingsUtils::getPictureQuality, 0},
                {R.string.setup_audio_quality_title, R.string.setup_audio_quality_low, "AudioQuality", "0", (Supplier<Object>) SettingsUtils::getAudioQuality, 0},
                {R.string.setup_video_quality_title, R.string.setup_video_quality_high, "VideoQuality", "2", (Supplier<Object>) SettingsUtils::getVideoQuality, 2},
                {R.string.setup_history_title, R.string.setup_history_7_days, "BlogHistoryLength", "7", (Supplier<Object>) SettingsUtils::getBlogHistoryLength, 7},
                {R.string.setup_north_title, R.string.setup_north_magnetic, "UseMagneticNorth", "true", (Supplier<Object>) SettingsUtils::useMagneticNorth, true},
                {R.string.setup_gps_heuristic, null, "GPSFilteringHeuristic", "false", (Supplier<Object>) SettingsUtils::useGPSFilteringHeuristics, false},
                {R.string.setup_sleep_mode_enabled, null, "SleepMode", "false", (Supplier<Object>) SettingsUtils::getSleepMode, false},
                {R.string.setup_anonymous_usage_enabled, null, "UsageTracked", "false", (Supplier<Object>) SettingsUtils::usageTracked, false},
        };
        // For example, the first row taps Units and picks the US choice. It then expects "2"
        // stored under UnitsType, usesMetricsSystem() to return false, and the row's subtext to
        // start with the US label. Switch rows have no choice and are toggled by the tap alone.
        checkRows(setup, rows);
        // Sleep mode off lets the screen sleep, now and at the next resume.
        assertEquals(0, tk.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void debugRowsOfADebuggableBuildBelowSdk17StoreTheirValues() throws Exception {
        TKMainActivity tk = Fixtures.mainActivity();
        Fixtures.loggedInUser();
        // The package's mutable info lets the test mark the app debuggable. The original flags and
        // SDK level are saved so they can be restored.
        ApplicationInfo info = shadowOf(tk.getPackageManager()).getInternalMutablePackageInfo(tk.getPackageName()).applicationInfo;
        int flags = info.flags, sdk = Build.VERSION.SDK_INT;
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // SDK_INT is a static final field, set by reflection to 16 so the SDK-below-17 condition
        // holds while the tab builds.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
        SetupActivity setup;
        try {
            // Only the tab's first build needs the faked values. They are restored in finally,
            // even if building fails, so nothing else runs as a debuggable SDK 16 build.
            setup = setupTab(tk);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            info.flags = flags;
        }
        // Literal choices such as "15" and "30" are matched as they stand rather than looked up as
        // resources. Picking 30 stores "30000", and getSyncerDelay returns 30000L. Expected
        // readings are typed to the getters' results, 15L rather than 15, because assertEquals
        // treats a boxed Long and Integer as unequal.
        Object[][] rows = {
                {R.string.setup_map_rotation_title, R.string.setup_map_rotation_with_course, "MapRotationMode", "2", (Supplier<Object>) SettingsUtils::getMapRotationMode, 2},
                {R.string.setup_autozoom_title, null, "MapAutoZoom", "true", (Supplier<Object>) SettingsUtils::isMapAutoZoom, true},
                {R.string.setup_show_heading_title, null, "ShowMapUserHeading", "true", (Supplier<Object>) SettingsUtils::showHeading, true},
                {R.string.setup_nativeVideoRecorder, null, "UseNativeVideoRecorde", "true", (Supplier<Object>) SettingsUtils::useNativeVideoRecorder, true},
                {R.string.setup_autosave, null, "AutoSavePicture", "false", (Supplier<Object>) SettingsUtils::autoSavePicture, false},
                {R.string.setup_picture_cropping, null, "PictureEdition", "false", (Supplier<Object>) SettingsUtils::allowPictureEdition, false},
                {R.string.setup_gps_background, null, "BackgroundAcquisition", "false", (Supplier<Object>) SettingsUtils::acqInBackground, false},
                {R.string.setup_gps_interval, "15", "AcquisitionDelay", "15", (Supplier<Object>) SettingsUtils::getAcquisitionDelay, 15L},
                {R.string.setup_cloud_interval, "30", "TKSyncerDelay", "30000", (Supplier<Object>) SettingsUtils::getSyncerDelay, 30000L},
        };
        try {
            checkRows(setup, rows);
        } finally {
            // Row positions are static in SetupActivity; the debug-only ones must not outlive this build.
            for (String f : new String[] {"CONSUMPTION", "GPS_TIME_INTERVAL", "CLOUD_TIME_INTERVAL", "DEBUG"}) {
                ReflectionHelpers.setStaticField(SetupActivity.class, f, -1);
            }
        }
    }

    @Test
    public void connectionCellShowsTheAccountGoesOfflineRetriesAndOpensTheLoginPage() throws Exception {
        TKMainActivity tk = Fixtures.mainActivity();
        String user = Fixtures.loggedInUser();
        SetupActivity setup = setupTab(tk);
        // The connection details are in the row just after the connection title row, hence
        // position plus one. The view is built fresh from the adapter.
        View cell = rowView(setup, position(setup, tk.getString(R.string.setup_connection_title)) + 1);
        assertEquals(user, ((TextView) cell.findViewById(R.id.userValue)).getText().toString());
        // The password field shows six stars rather than a value, and retry is invisible while
        // logged in.
        assertEquals("******", ((TextView) cell.findViewById(R.id.pwdValue)).getText().toString());
        assertEquals(user, ((TextView) cell.findViewById(R.id.emailValue)).getText().toString());
        Button retry = cell.findViewById(R.id.retryConnectionBtn);
        assertEquals(View.INVISIBLE, retry.getVisibility());

        // Tapping the title goes offline: online mode is off, the connection state is below logged
        // in, and retry is shown.
        click(setup, tk.getString(R.string.setup_connection_title));
        assertFalse(SettingsUtils.isOnlineMode());
        assertTrue(ConnectionManager.getCurrentState() < ConnectionManager.CON_STATE_LOGGED_IN);
        assertEquals(View.VISIBLE, retry.getVisibility());

        // Retry is clicked inside Fixtures.awaitConnection. Afterwards the state is logged in
        // again, online mode is back on and retry is hidden.
        Fixtures.awaitConnection(retry::performClick);
        assertTrue(ConnectionManager.getCurrentState() >= ConnectionManager.CON_STATE_LOGGED_IN);
        assertTrue(SettingsUtils.isOnlineMode());
        assertEquals(View.INVISIBLE, retry.getVisibility());

        long now = SystemClock.uptimeMillis();
        // The change button is driven by a raw ACTION_UP touch event rather than performClick. It
        // starts the setup wizard with the skip extra, and the wizard opens on page index 1.
        cell.findViewById(R.id.changeConnectionBtn).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        Intent wizard = shadowOf(tk.getApplication()).getNextStartedActivity();
        assertEquals(SetupWizardActivity.class.getName(), wizard.getComponent().getClassName());
        assertTrue(wizard.getBooleanExtra("skip", false));
        SetupWizardActivity login = Robolectric.buildActivity(SetupWizardActivity.class, wizard).setup().get();
        assertEquals(1, ((android.support.v4.view.ViewPager) login.findViewById(R.id.fragment_content)).getCurrentItem());
    }

    @Test
    public void supportRowsOpenHelpMailTutorialWizardAboutAndLegalNotices() throws Exception {
        TKMainActivity tk = Fixtures.mainActivity();
        Fixtures.loggedInUser();
        SetupActivity setup = setupTab(tk);

        // Help opens the help URL with ACTION_VIEW.
        click(setup, tk.getString(R.string.setup_title_help_faq));
        Intent help = shadowOf(tk.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(tk.getString(R.string.url_help), help.getDataString());

        click(setup, tk.getString(R.string.setup_contact_us));
        // Contact us, like the console's send, wraps a plain-text mail in the started intent's
        // EXTRA_INTENT.
        Intent mail = shadowOf(tk.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/plain", mail.getType());
        assertArrayEquals(new String[] {tk.getString(R.string.contact_us_to)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(tk.getString(R.string.contact_us_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        click(setup, tk.getString(R.string.setup_setup_wizard));
        Intent wizard = shadowOf(tk.getApplication()).getNextStartedActivity();
        assertEquals(SetupWizardActivity.class.getName(), wizard.getComponent().getClassName());
        assertTrue(wizard.getBooleanExtra("skip", false));

        click(setup, tk.getString(R.string.setup_tutorial));
        Intent tutorial = shadowOf(tk.getApplication()).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        TutorialActivity tuto = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
        // The tutorial has six pages: page 1 hides previous, pages 2 to 5 show next, and page 6
        // shows done.
        assertTutorialPage(tuto, 1, false, R.string.next);
        for (int page = 2; page <= 6; page++) {
            tuto.findViewById(R.id.tutorial_button_next).performClick();
            assertTutorialPage(tuto, page, true, page < 6 ? R.string.next : R.string.done);
        }
        // Going back from page 6 lands on page 5. The next tap reaches page 6, and done then
        // finishes the activity.
        tuto.findViewById(R.id.tutorial_button_previous).performClick();
        assertTutorialPage(tuto, 5, true, R.string.next);
        tuto.findViewById(R.id.tutorial_button_next).performClick();
        tuto.findViewById(R.id.tutorial_button_next).performClick();
        assertTrue(tuto.isFinishing());

        click(setup, tk.getString(R.string.setup_about));
        View about = setup.getView().findViewById(R.id.ltSetupView);
        // The About pane shows the version line and disables the settings list while it is open.
        assertEquals("Version 1.0.1 (store)", ((TextView) about.findViewById(R.id.version)).getText().toString());
        assertFalse(setup.getListView().isEnabled());
        about.findViewById(R.id.privacyButton).performClick();
        Intent policy = shadowOf(tk.getApplication()).getNextStartedActivity();
        assertEquals("policy", policy.getStringExtra("ressource"));
        // The privacy button starts the web view activity with the "policy" resource name, which
        // loads the English privacy page from the app's assets.
        WebviewHandlerActivity web = Robolectric.buildActivity(WebviewHandlerActivity.class, policy).setup().get();
        assertEquals("file:///android_asset/HTML/legal/privacy_policy_en.html",
                shadowOf((android.webkit.WebView) web.findViewById(R.id.helpwebview)).getLastLoadedUrl());
        // Popping the back stack closes About, and after idling the list is enabled again.
        tk.getSupportFragmentManager().popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(setup.getListView().isEnabled());

        click(setup, tk.getString(R.string.setup_legal));
        TextView legal = setup.getView().findViewById(R.id.legal);
        // Legal shows the open-source license text from Play services unchanged.
        assertEquals(GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(tk), legal.getText().toString());
    }

    @Test
    public void tutorialOpensAtThePageExtraKeptWithinItsPagesAndSkipCloses() {
        // The Page extra counts from 0 while the display counts from 1, so extra 3 opens page 4.
        // Skip finishes the activity at once.
        TutorialActivity sharing = Robolectric.buildActivity(TutorialActivity.class,
                new Intent().putExtra("Page", 3)).setup().get();
        assertTutorialPage(sharing, 4, true, R.string.next);
        sharing.findViewById(R.id.tutorial_button_skip).performClick();
        assertTrue(sharing.isFinishing());

        // An extra past the last page, 9, is clamped to page 6, which shows done.
        TutorialActivity beyond = Robolectric.buildActivity(TutorialActivity.class,
                new Intent().putExtra("Page", 9)).setup().get();
        assertTutorialPage(beyond, 6, true, R.string.done);
    }

    /** Picks each row's choice (or toggles its switch), then checks the stored value, the row and the app's reading. */
    private static void checkRows(SetupActivity setup, Object[][] rows) {
        for (Object[] row : rows) {
            String text = setup.getString((Integer) row[0]);
            // Column 1 is a string resource id, a literal string or null. Null marks a switch row,
            // which the tap itself toggles.
            String choice = row[1] instanceof Integer ? setup.getString((Integer) row[1]) : (String) row[1];
            int pos = click(setup, text);
            if (choice != null) {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                ListView items = dialog.getListView();
                int index = 0;
                while (!choice.equals(items.getAdapter().getItem(index).toString())) index++;
                shadowOf(dialog).clickOnItem(index);
                // Idling runs what the dialog click posted, so the new value is stored before it
                // is read.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Each assert carries the row's text as its message, so a failure names the row. The
            // value is read first as a raw string by key, then through the app's own getter.
            assertEquals(text, row[3], SettingsUtils.getValue((String) row[2]));
            assertEquals(text, row[5], ((Supplier<?>) row[4]).get());
            // The row view is rebuilt after the change, so it shows the stored value.
            View view = rowView(setup, pos);
            if (choice == null) {
                // A switch's checked state must equal the stored "true" or "false". A choice row's
                // subtext must begin with the picked label.
                assertEquals(text, Boolean.valueOf((String) row[3]), ((Checkable) view.findViewById(R.id.switcher)).isChecked());
            } else {
                assertTrue(text, ((TextView) view.findViewById(R.id.subText)).getText().toString().startsWith(choice));
            }
        }
    }

    private static void assertTutorialPage(TutorialActivity tuto, int page, boolean previous, int next) {
        // Idles first so a page change posted by a tap has been shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.valueOf(page), ((TextView) tuto.findViewById(R.id.tutorial_current_page)).getText().toString());
        // The total is a separate view holding " / 6". On the first page, previous is invisible
        // rather than gone.
        assertEquals(" / 6", ((TextView) tuto.findViewById(R.id.tutorial_nb_page_total)).getText().toString());
        assertEquals(previous ? View.VISIBLE : View.INVISIBLE, tuto.findViewById(R.id.tutorial_button_previous).getVisibility());
        assertEquals(tuto.getString(next), ((Button) tuto.findViewById(R.id.tutorial_button_next)).getText().toString());
    }

    static SetupActivity setupTab(TKMainActivity tk) {
        TabHost tabs = tk.findViewById(android.R.id.tabhost);
        // Tab selection is by tag. The Setup fragment is then found by the same tag once the
        // looper has run the switch.
        tabs.setCurrentTabByTag("Setup");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Setup", tabs.getCurrentTabTag());
        return (SetupActivity) tk.getSupportFragmentManager().findFragmentByTag("Setup");
    }

    /** Taps the row showing this text, as a user does; returns its position. */
    static int click(SetupActivity setup, String text) {
        int i = position(setup, text);
        // A freshly built row view is passed, and the id argument is the position too, so a
        // listener reading either one sees i.
        setup.getListView().performItemClick(rowView(setup, i), i, i);
        shadowOf(Looper.getMainLooper()).idle();
        return i;
    }

    static int position(SetupActivity setup, String text) {
        ListView list = setup.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are found by their cell definition's text, not by what a row view shows. The
            // first match wins, and no match fails the test with the text.
            if (text.equals(((SettingsAdapter.SettingsCellDef) list.getAdapter().getItem(i)).text)) return i;
        }
        throw new AssertionError("no row " + text);
    }

    static View rowView(SetupActivity setup, int position) {
        ListView list = setup.getListView();
        // No view is given to recycle, so the adapter builds one from its current data. That view
        // is not the one on screen.
        View view = list.getAdapter().getView(position, null, list);
        assertNotNull(view);
        return view;
    }
}
