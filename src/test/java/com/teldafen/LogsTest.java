/*
 * Drives the logging console, log upload, system-log row, database export, upgrade notice, ad
 * view, analytics hits and crash reports through the real main activity under Robolectric. Most
 * tests log a user in through Fixtures and reach the Setup rows through SettingsTest's setupTab
 * and click, so taps go through the same list a user sees. Checks read app state directly:
 * SettingsUtils values, the analytics tracker's last hit read by reflection, and the crash
 * reporter's custom data and reports. Static state that would outlive a test, such as log upload
 * or an added report sender, is put back in finally blocks.
 */
package com.teldafen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.ads.AdView;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.teldafen.activities.DebugActivity;
import com.teldafen.activities.SetupActivity;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.TKConstants;
import com.teldafen.models.TKLogger;
import com.teldafen.ui.activities.TKMainActivity;
import com.teldafen.utils.GAHelper;
import com.trekea.androidapp.R;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.sender.ReportSender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import localserver.LocalServer;

/** Logs and reports (J19) and the passive jobs (J20): version notice, ads, analytics, crash reports. */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    /**
     * Each test gets a local server started here and stopped after it, as in the other test
     * classes.
     */
    @Before
    public void startServer() throws Exception {
        LocalServer.start();
    }

    @After
    public void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void consoleShowsTheLinesOfEnabledLogTypesClearsAndSendsThemByMail() throws Exception {
        TKMainActivity tk = Fixtures.mainActivity();
        Fixtures.loggedInUser();
        SetupActivity setup = SettingsTest.setupTab(tk);

        // Map lines are off by default; the options dialog turns them on.
        TKLogger.logMsg("map line before", TKLogger.kTRACEMAP);
        // A line logged before map logging is enabled must never reach the console. The options
        // dialog's entries are matched by label rather than by a fixed index, so the loop below
        // finds the map entry wherever it sits.
        SettingsTest.click(setup, tk.getString(R.string.setup_logging_options));
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        int map = 0;
        while (!tk.getString(R.string.log_map).equals(options.getListView().getAdapter().getItem(map).toString())) map++;
        // Clicking the entry turns map logging on, and the setting is read back right away through
        // SettingsUtils.
        shadowOf(options).clickOnItem(map);
        assertTrue(SettingsUtils.isLogEnabledForType(TKLogger.kTRACEMAP));
        TKLogger.logMsg("map line after", TKLogger.kTRACEMAP);

        // Opening the console shows the Setup tab's ltSetupView, with a trace text and clear and
        // send buttons.
        SettingsTest.click(setup, tk.getString(R.string.setup_logging_console));
        View console = setup.getView().findViewById(R.id.ltSetupView);
        TextView trace = console.findViewById(R.id.trace);
        // Lines reach the trace view after logMsg returns, so the test waits for the later line
        // and only then checks that the earlier one is absent. The type was enabled before the
        // console opened, so that line was dropped when it was logged, not hidden when drawn.
        Fixtures.waitFor(() -> trace.getText().toString().contains("map line after"));
        assertFalse(trace.getText().toString().contains("map line before"));

        // Clear empties the trace, and with nothing left to send the send button is disabled.
        console.findViewById(R.id.clear).performClick();
        Fixtures.waitFor(() -> trace.length() == 0);
        assertFalse(console.findViewById(R.id.send).isEnabled());

        // A single new error line is enough to enable send again.
        TKLogger.logMsg("an error line", TKLogger.kTRACEERRORS);
        Fixtures.waitFor(() -> console.findViewById(R.id.send).isEnabled());
        console.findViewById(R.id.send).performClick();
        // The started activity carries the mail inside EXTRA_INTENT. The mail holds only lines
        // logged since the clear, each prefixed by "> ", so the cleared map line is gone.
        Intent mail = shadowOf(tk.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {tk.getString(R.string.send_logs_to)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("> an error line"));
        assertFalse(mail.getStringExtra(Intent.EXTRA_TEXT).contains("map line after"));

        // The console keeps the newest 1000 lines, newest on top.
        for (int i = 0; i < 1000; i++) TKLogger.logMsg("line " + i, TKLogger.kTRACEERRORS);
        Fixtures.waitFor(() -> trace.getText().toString().contains("> line 999\n"));
        for (int i = 1000; i < 1005; i++) TKLogger.logMsg("line " + i, TKLogger.kTRACEERRORS);
        Fixtures.waitFor(() -> trace.getText().toString().contains("> line 1004\n"));
        assertEquals(1000, trace.getText().toString().split("\n").length);
    }

    @Test
    public void sendLogPutsLogLinesIntoTheLogChannelWhichTheSyncerSends() throws Exception {
        TKMainActivity tk = Fixtures.mainActivity();
        String user = Fixtures.loggedInUser();
        SetupActivity setup = SettingsTest.setupTab(tk);
        try {
            // Tapping the row turns log upload on, and the setting is read back at once.
            SettingsTest.click(setup, tk.getString(R.string.setup_SendLog));
            assertTrue(SettingsUtils.getSendLog());
            // The first batch goes into the LOG channel after 10 s; the idle channel syncer then sends it.
            long end = System.currentTimeMillis() + 40000;
            // Polls the server's LOG channel for this user until a batch with an APPSTATE line
            // arrives, failing once 40 s pass. Idling the main looper each round lets the app's
            // posted timers run, and the short sleep gives its background work time.
            String log;
            while ((log = LocalServer.channel(user, "LOG")) == null || !log.contains("APPSTATE")) {
                assertTrue("no log line reached the server", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
        } finally {
            // Upload is turned off in finally, pass or fail, so later tests in the same sandbox do
            // not keep sending logs.
            com.teldafen.utils.TKLog.willSendLog(false);
        }
    }

    @Test
    public void systemLogRowTellsWhenTheLogCannotBeRead() throws Exception {
        TKMainActivity tk = Fixtures.mainActivity();
        Fixtures.loggedInUser();
        SetupActivity setup = SettingsTest.setupTab(tk);
        // This host has no logcat program, so the row takes its error path instead of the mail.
        SettingsTest.click(setup, tk.getString(R.string.setup_logcat));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tk.getString(R.string.error), shadowOf(alert).getTitle().toString());
        assertTrue(shadowOf(alert).getMessage().toString().startsWith(tk.getString(R.string.send_logcat_error)));
        // No activity was started, so no mail was offered.
        assertNull(shadowOf(tk.getApplication()).getNextStartedActivity());
    }

    @Test
    public void debugScreenExportsEveryTableOfTheDatabase() throws Exception {
        // The debug screen is built on its own, with no main activity and no login.
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        debug.findViewById(R.id.exportDB).performClick();
        // The export is written under the documents folder, and the toast shows its full path.
        File file = new File(TKConstants.DOCS_FOLDER + "/TeldaFen/database_export.txt");
        assertEquals(file.getPath(), ShadowToast.getTextOfLatestToast());
        String export = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Each table starts with a "== " header and the file begins with one. The export itself is
        // the failure message, so a failing run prints it.
        assertTrue(export, export.startsWith("== "));
        assertTrue(export, export.contains("== PublishedTrips ("));
    }

    @Test
    public void anUpgradeTurnsTheSystemRecorderOffAndSaysSoOnce() throws Exception {
        // The native recorder is on before the first start. That start records version code 1,
        // shows no notice and leaves the recorder on.
        SettingsUtils.setUseNativeVideoRecorder(true);
        Fixtures.mainActivity();
        assertEquals(1, SettingsUtils.getAppVersionCode());
        // With no notice expected, the helper waits 3.5 s, longer than the 3 s timer, before
        // checking.
        assertNull(alertAfterTheNotice(false));
        assertTrue(SettingsUtils.useNativeVideoRecorder());

        // Raising the installed package's versionCode to 2 makes the next start an upgrade: it
        // shows the camera-switch notice, turns the recorder off and stores 2.
        shadowOf(TKApp.getCtx().getPackageManager()).getInternalMutablePackageInfo("com.teldafen").versionCode = 2;
        Fixtures.mainActivity();
        AlertDialog notice = alertAfterTheNotice(true);
        assertNotNull(notice);
        assertEquals(TKApp.getStr(R.string.new_version_title), shadowOf(notice).getTitle().toString());
        assertTrue(shadowOf(notice).getMessage().toString().contains(TKApp.getStr(R.string.new_version_camera_switch)));
        assertFalse(SettingsUtils.useNativeVideoRecorder());
        assertEquals(2, SettingsUtils.getAppVersionCode());

        // After dismissal, a further start at the same version code shows nothing, so the notice
        // appears once per upgrade.
        notice.dismiss();
        Fixtures.mainActivity();
        assertNull(alertAfterTheNotice(false));
    }

    @Test
    public void theAdShowsInPlaceOfItsReplacementOnceItArrives() {
        TKMainActivity tk = Fixtures.mainActivity();
        AdView ad = tk.findViewById(R.id.advertising);
        // The ad view becomes visible some time after start, and by then its replacement view is
        // gone.
        Fixtures.waitFor(() -> ad.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, tk.findViewById(R.id.replacement).getVisibility());
    }

    @Test
    public void analyticsGetsScreensAndEventsOnlyWhileUsageIsTracked() throws Exception {
        // signedIn lives for the process; this sandbox may have run another login before.
        ReflectionHelpers.setStaticField(GAHelper.class, "signedIn", false);
        TKMainActivity tk = Fixtures.mainActivity();
        // The hit keys are the tracker's measurement parameters: &t is the hit type, &cd the
        // screen name and &ea the event action. Starting sends the Explore screen, and logging in
        // sends a sign_in event.
        assertEquals("appview", lastHit().get("&t"));
        assertEquals("Explore", lastHit().get("&cd"));
        Fixtures.loggedInUser();
        assertEquals("sign_in", lastHit().get("&ea"));

        SetupActivity setup = SettingsTest.setupTab(tk);
        assertEquals("Settings", lastHit().get("&cd"));
        // Turning usage tracking off is itself reported as a ga_opt_out event before tracking
        // stops.
        SettingsTest.click(setup, tk.getString(R.string.setup_anonymous_usage_enabled));
        assertFalse(SettingsUtils.usageTracked());
        assertEquals("ga_opt_out", lastHit().get("&ea"));

        // Tapping the connection row signs out. The Trips tab is then shown and the looper idled,
        // so any screen hit would already have been sent.
        SettingsTest.click(setup, tk.getString(R.string.setup_connection_title));
        TabHost tabs = tk.findViewById(android.R.id.tabhost);
        tabs.setCurrentTabByTag("Trip");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Trip", tabs.getCurrentTabTag());
        // Neither the sign-out nor the Trips screen went out.
        assertEquals("ga_opt_out", lastHit().get("&ea"));
    }

    @Test
    public void handledExceptionsReachTheCrashReporterOnlyWhileOnline() throws Exception {
        // The sender may be called from another thread, so a copy-on-write list lets the test
        // stream it while reports arrive.
        List<String> traces = new CopyOnWriteArrayList<>();
        ReportSender sender = report -> traces.add(report.getProperty(ReportField.STACK_TRACE));
        // The sender is added for this test only and removed in finally, so reports from other
        // tests are not collected.
        ACRA.getErrorReporter().addReportSender(sender);
        try {
            // A tab stored by a debug build (Trace) is unknown here: the app reports it and falls back.
            SettingsUtils.setCurrentTabIndex("Trace");
            Fixtures.mainActivity();
            // The unknown tag falls back to the Tracker tab, and the stored value is overwritten.
            assertEquals("Tracker", SettingsUtils.getCurrentTabIndex());

            String user = Fixtures.loggedInUser();
            // After login, the crash reporter carries the user id as custom data.
            assertEquals(user, ACRA.getErrorReporter().getCustomData("userId"));
            SettingsUtils.setCurrentTabIndex("Trace");
            Fixtures.mainActivity();
            String unknownTab = "Attempted to change to an unknown tab Trace";
            // Online, the same unknown tab produces a report whose stack trace holds this message.
            Fixtures.waitFor(() -> traces.stream().anyMatch(t -> t.contains(unknownTab)));
            // A report made offline would have been sent with this one or before it.
            assertEquals(1, traces.stream().filter(t -> t.contains(unknownTab)).count());
        } finally {
            ACRA.getErrorReporter().removeReportSender(sender);
        }
    }

    /** The notice comes 3 s after the start, from a timer: waits for it, or that long when none is expected. */
    private static AlertDialog alertAfterTheNotice(boolean expected) throws InterruptedException {
        // Recorded dialogs are cleared first, so a dialog from an earlier start is not taken for
        // the notice.
        ShadowAlertDialog.reset();
        if (expected) {
            Fixtures.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        } else {
            // The 3.5 s sleep outlasts the 3 s timer, and idling the main looper then runs
            // anything the timer posted, so a late notice would still be seen.
            Thread.sleep(3500);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static Map<String, String> lastHit() {
        // The tracker keeps only its most recent hit, in a private field named lastHit, read here
        // by reflection. Each call reads it anew, so only the last hit sent can be checked.
        return ReflectionHelpers.getField(GoogleAnalytics.getInstance(null).getTracker(TKApp.getGATrackerID()), "lastHit");
    }
}
