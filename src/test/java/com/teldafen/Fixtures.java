package com.teldafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.teldafen.activities.LauncherActivity;
import com.teldafen.db.DatabaseHandler;
import com.teldafen.models.ConnectionManager;
import com.teldafen.models.ServerHelper;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.roulette.PublishedTripsLoader;
import com.teldafen.models.roulette.PublishedTripsManager;
import com.teldafen.models.roulette.SharedStackManager;
import com.teldafen.ui.activities.LTActivityManager;
import com.teldafen.ui.activities.TKMainActivity;
import com.zaldedor.library.data.TKAccountStatus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import localserver.LocalServer;

/**
 * Set-ups shared by the tests, made through the app's own code. The test starts LocalServer first.
 * Usual order: {@code mainActivity()}, then {@code loggedInUser()}.
 */
public final class Fixtures {
    public static final String PASSWORD = "secret-1";
    private static int users;
    private static TKMainActivity launched;

    private Fixtures() {
    }

    /**
     * A new user signed up, activated through its mail's link, then logged in, with the calls of
     * SetupWizardActivity's doCreateAccount and doLogin. Returns its login (= its e-mail); the state is then 4 or 5.
     */
    public static String loggedInUser() throws Exception {
        String user = activatedUser();
        login(user, PASSWORD);
        assertTrue("logged in", ConnectionManager.isUserAccountAvailable());
        return user;
    }

    /** A new user (password PASSWORD) signed up as doCreateAccount does and activated by its mail's link; not logged in. */
    public static String activatedUser() throws Exception {
        String user = signedUpUser();
        List<LocalServer.Mail> mails = LocalServer.outbox();
        assertEquals(200, open(mails.get(mails.size() - 1).link));
        return user;
    }

    /** A new user (password PASSWORD) signed up as doCreateAccount does, its activation mail unopened. */
    public static String signedUpUser() {
        inFront();
        SettingsUtils.setEulaAccepted(true);
        String user = "user" + (++users) + "@example.org";
        store(user, PASSWORD);
        SettingsUtils.setUserRegion(0);
        SettingsUtils.setAccountValidationStatus(TKAccountStatus.UNKNOWN);
        ConnectionManager.resetConnection();
        assertTrue("sign up", ConnectionManager.createUser());
        return user;
    }

    /** What doLogin stores and starts, then waits for the attempt's end (CONNECTION_FINISHED). */
    public static void login(String user, String pwd) {
        store(user, pwd);
        awaitConnection(() -> {
            ConnectionManager.resetConnection();
            ConnectionManager.connect();
        });
    }

    /** The app as the launcher starts it (EULA accepted); waits for the start-up connect of a stored account. */
    public static TKMainActivity mainActivity() {
        inFront();
        SettingsUtils.setEulaAccepted(true);
        Runnable launch = () -> {
            LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            Intent main = shadowOf(launcher.getApplication()).getNextStartedActivity();
            launched = Robolectric.buildActivity(TKMainActivity.class, main).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        };
        if (SettingsUtils.isMainConfigDone() && SettingsUtils.isOnlineMode()) {
            awaitConnection(launch);
        } else {
            launch.run(); // the start-up check drops a state left by an earlier test in this sandbox
            waitFor(() -> ConnectionManager.getCurrentState() == ConnectionManager.CON_STATE_NOTHING);
        }
        return launched;
    }

    /** Runs the action and waits (idling the main looper, up to 20 s) until ConnectionManager reports step 7. */
    public static void awaitConnection(Runnable action) {
        final boolean[] done = new boolean[1];
        ConnectionManager.ConnectionProcessListener l = step -> {
            if (step == ConnectionManager.CONNECTION_FINISHED) done[0] = true;
        };
        ConnectionManager.addProcessListener(l);
        try {
            action.run();
            waitFor(() -> done[0]);
        } finally {
            ConnectionManager.removeProcessListener(l);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds; fails after 20 s. */
    public static void waitFor(java.util.function.BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Robolectric lists no running task, which LTActivityManager reads at each screen change to know the app is in
     * front: its check then fails on a pool thread, and once online ACRA reports that failure beside the app's own.
     */
    public static void inFront() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.teldafen", TKMainActivity.class.getName());
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    /**
     * Robolectric keeps the app's statics from one test to the next: the screens earlier tests left
     * open stay among its listeners, and its database keeps their data, which the syncers would send
     * for the next user.
     */
    public static void resetSandbox() {
        closeScreens();
        inFront();
        SQLiteDatabase db = DatabaseHandler.getDB();
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'android%' AND name NOT LIKE 'sqlite%'", null)) {
            while (c.moveToNext()) db.delete(c.getString(0), null, null);
        }
        PublishedTripsLoader.dispose();
        SharedStackManager.dispose();
        SharedStackManager.resetCache();
        PublishedTripsManager.reload();
    }

    /** Destroys the screens still open, as Android does when their task goes. */
    public static void closeScreens() {
        for (Activity a; (a = LTActivityManager.getCurrentActivity(false)) != null;) {
            try {
                new Instrumentation().callActivityOnDestroy(a);
            } catch (Throwable t) {
                // a screen of an earlier test may not survive in this one's environment
            }
            LTActivityManager.finish(a);
        }
    }

    /** Opens a link (an activation mail's) as a mail reader would; returns the HTTP status. */
    public static int open(String link) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
        try {
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    private static void store(String user, String pwd) {
        SettingsUtils.resetAccount();
        SettingsUtils.setUserId(user);
        SettingsUtils.setEmail(user);
        SettingsUtils.setPwd(pwd);
        SettingsUtils.setTKServer(ServerHelper.getDefaultPlatform());
    }
}
