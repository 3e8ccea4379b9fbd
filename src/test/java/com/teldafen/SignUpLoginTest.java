/*
 * Robolectric tests that drive the setup wizard the way a user reaches it, against a LocalServer
 * started before and stopped after each test. The helper wizard() opens the wizard from the main
 * activity, and fillSignUp, logIn and click type into and press its views. Each click idles the
 * main looper so posted work has run before the next assertion, and page() idles before reading
 * the ViewPager. Outcomes are checked on screen, in ConnectionManager's static state and on the
 * server through its outbox, metadata and channels. One test instead parses server answers on four
 * threads at once.
 */
package com.teldafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.teldafen.activities.SettingsAdapter;
import com.teldafen.models.ConnectionManager;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.blog.TKBlogObject;
import com.teldafen.ui.activities.TKMainActivity;
import com.teldafen.ui.activities.setupwizard.SetupWizardActivity;
import com.trekea.androidapp.R;
import com.zaldedor.library.ZaldeDor;
import com.zaldedor.library.data.TKAccountStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import localserver.LocalServer;

/** Sign up (J2) and log in (J3) through the setup wizard the app opens, their checks, and Setup's Connection switch. */
@RunWith(RobolectricTestRunner.class)
public class SignUpLoginTest {
    /**
     * Used as both password and confirmation; a mismatch is made by appending "x" to the
     * confirmation.
     */
    private static final String MAIL = "new.user@example.org";
    private static final String PWD = "pass-1";

    /**
     * Every test talks to this server, so start and stop bracket each test rather than the class.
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
    public void signUpShowsAccountCreatedAndTheMailLinkActivatesTheAccount() throws Exception {
        SetupWizardActivity w = wizard(Fixtures.mainActivity());
        // Row 2 of the region dialog is expected to show Tokyo in editRegion and to be stored on
        // the server as Region ap-northeast-1.
        fillSignUp(w, MAIL, PWD, PWD, 2);
        assertEquals("Tokyo", text(w, R.id.editRegion));
        click(w, R.id.button_signup_login);
        // waitFor re-checks the condition, and page() idles the looper on every check, so the
        // sign-up answer gets its turn to move the pager.
        Fixtures.waitFor(() -> page(w) == SetupWizardActivity.PAGE_ACCOUNT_CREATED);
        assertEquals("ap-northeast-1", LocalServer.metadata(MAIL, "Region"));

        // Credentials are valid but the account is not yet usable; the single mail's link,
        // answered with HTTP 200, activates it.
        assertEquals(ConnectionManager.CON_STATE_CRED_VALID, ConnectionManager.getCurrentState());
        assertTrue(text(w, R.id.txt_account_created).contains(MAIL));
        List<LocalServer.Mail> mails = LocalServer.outbox();
        assertEquals(1, mails.size());
        assertEquals(MAIL, mails.get(0).to);
        assertEquals(200, Fixtures.open(mails.get(0).link));

        // Only after activation does the start button leave a usable account, a finishing wizard
        // and a GPS channel for MAIL on the server.
        Fixtures.awaitConnection(() -> click(w, R.id.button_suceed_start));
        assertTrue(ConnectionManager.isUserAccountAvailable());
        assertTrue(w.isFinishing());
        assertNotNull(LocalServer.channel(MAIL, "GPS"));
    }

    @Test
    public void logInShowsTheDonePageThenTheAccountTabsOpen() throws Exception {
        String user = Fixtures.activatedUser();
        // The fixture user leaves an account stored locally; clearing it is what makes the Tracker
        // tab ask for one and open the wizard.
        SettingsUtils.resetAccount();
        TKMainActivity tk = Fixtures.mainActivity();
        SetupWizardActivity w = wizard(tk);
        // Switches the wizard from its sign-up page to its login page.
        click(w, R.id.signup_login);
        logIn(w, user, Fixtures.PASSWORD);

        assertEquals(SetupWizardActivity.PAGE_ACCOUNT_CREATED, page(w));
        assertTrue(ConnectionManager.isUserAccountAvailable());
        // A successful login is expected to leave every one of these channels on the server for
        // the user.
        for (String ch : new String[] { "GPS", "RAWGPS", "RAWGPSEXTRA", "MetaBlog", "Comment", "Picture", "Audio", "Video",
                "ThPicture", "ThVideo", "Headings", "LOG" })
            assertNotNull(ch, LocalServer.channel(user, ch));
        click(w, R.id.button_suceed_start);
        assertTrue(w.isFinishing());

        // Once the wizard is done, each tab is selected in turn and its fragment, found by the
        // same tag, must be visible after idling.
        TabHost tabs = tk.findViewById(android.R.id.tabhost);
        for (String tab : new String[] { "Tracker", "Blog", "Trip", "Setup" }) {
            tabs.setCurrentTabByTag(tab);
            idle();
            assertEquals(tab, tabs.getCurrentTabTag());
            assertTrue(tab, tk.getSupportFragmentManager().findFragmentByTag(tab).isVisible());
        }
    }

    @Test
    public void wrongPasswordUnknownUserAndInactiveAccountGetTheCodesAnswers() throws Exception {
        // Each fixture account puts one mail in the outbox, so the resent activation mail further
        // down is the third, at index 2.
        String user = Fixtures.activatedUser();
        String inactive = Fixtures.signedUpUser();
        SettingsUtils.resetAccount();
        SetupWizardActivity w = wizard(Fixtures.mainActivity());
        click(w, R.id.signup_login);

        logIn(w, user, "wrong");
        // A wrong password and an unknown user both end in an alert but with different titles,
        // messages and error codes.
        assertAlert(w.getString(R.string.error_configuring_user), "Invalid Credentials");
        // The login button stays disabled while the last request is handled, so the next attempt
        // waits until it is enabled again.
        Fixtures.waitFor(() -> w.findViewById(R.id.button_loginIn).isEnabled()); // the user may try again at once
        logIn(w, "nobody@example.org", PWD);
        assertAlert(w.getString(R.string.error_invalid_credentials), "");
        assertEquals(ConnectionManager.ConnectionError.USER_UNKNOWN, ConnectionManager.getConnectionError());
        assertFalse(ConnectionManager.isUserAccountAvailable());
        assertEquals(SetupWizardActivity.PAGE_LOGIN, page(w));

        logIn(w, inactive, Fixtures.PASSWORD);
        // For an account not yet activated the wizard offers to resend the mail; its message has
        // __MAIL__ replaced by the address.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(w.getString(R.string.signup_msg__account_created_not_activated).replace("__MAIL__", inactive),
                shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3, LocalServer.outbox().size());
        assertEquals(inactive, LocalServer.outbox().get(2).to);
        assertEquals(200, Fixtures.open(LocalServer.outbox().get(2).link));
        // After the link from the resent mail is opened, the same login succeeds and reaches the
        // done page.
        logIn(w, inactive, Fixtures.PASSWORD);
        assertTrue(ConnectionManager.isUserAccountAvailable());
        assertEquals(SetupWizardActivity.PAGE_ACCOUNT_CREATED, page(w));
    }

    @Test
    public void answersParsedOnSeveralThreadsAtOnceAllReadBack() throws Exception {
        // The sign-up's status check runs while the syncers and the trip downloads parse their own answers.
        AtomicInteger misread = new AtomicInteger();
        // Four threads each run 200 rounds, 800 in all, and every round makes two checks; any
        // wrong result or RuntimeException adds to misread.
        Thread[] threads = new Thread[4];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread(() -> {
                for (int k = 0; k < 200; k++) {
                    try {
                        // The test expects this status answer to read back as ACTIVATED on every
                        // thread.
                        if (TKAccountStatus.fromXml("<success message=\"2\"/>") != TKAccountStatus.ACTIVATED) misread.incrementAndGet();
                        TKBlogObject blog = new TKBlogObject(); // a downloaded blog's metadata
                        blog.setMetaData("<blog><comment/></blog>");
                        if (!blog.hasText()) misread.incrementAndGet();
                    } catch (RuntimeException e) {
                        misread.incrementAndGet();
                    }
                }
            });
            threads[i].start();
        }
        // Joining every thread before reading the counter makes all their increments visible to
        // this thread.
        for (Thread t : threads) t.join();
        assertEquals(0, misread.get());
    }

    @Test
    public void emptyOrMalformedFieldsShowTheirMessageAndSendNothing() {
        SetupWizardActivity w = wizard(Fixtures.mainActivity());
        // Each row holds mail, password, confirmation and the expected message id as a string,
        // which Integer.parseInt turns back into the id; the last row is valid except that no
        // region is picked.
        String[][] signUp = { { "", PWD, PWD, "" + R.string.error_invalid_email }, { "user@", PWD, PWD, "" + R.string.error_invalid_email },
                { MAIL, "", "", "" + R.string.error_invalid_password }, { MAIL, PWD, PWD + "x", "" + R.string.password_not_match },
                { MAIL, PWD, PWD, "" + R.string.error_select_region } };
        for (String[] c : signUp) {
            // Passing -1 skips the region dialog, so the last row can fail only on the region.
            fillSignUp(w, c[0], c[1], c[2], -1);
            // Each bad field must show its message in the error panel and leave the sign-up button
            // disabled, so no request can go out.
            assertFormError(w, R.id.signup_error, R.id.errorTopPanelSignup, R.id.button_signup_login, Integer.parseInt(c[3]));
        }

        // The same checks on the login form: an empty login gives error_invalid_alias and an empty
        // password error_invalid_password.
        click(w, R.id.signup_login);
        type(w, R.id.editlogin, "");
        type(w, R.id.editpassword, PWD);
        assertFormError(w, R.id.login_error, R.id.errorPanelLogin, R.id.button_loginIn, R.string.error_invalid_alias);
        type(w, R.id.editlogin, MAIL);
        type(w, R.id.editpassword, "");
        assertFormError(w, R.id.login_error, R.id.errorPanelLogin, R.id.button_loginIn, R.string.error_invalid_password);
        // Nothing reached the server: no mail was sent and no account was created for MAIL.
        assertTrue(LocalServer.outbox().isEmpty());
        assertNull(LocalServer.metadata(MAIL, "Email"));
    }

    @Test
    public void signUpWithATakenAddressGetsTheCodesError() throws Exception {
        String user = Fixtures.activatedUser();
        String inactive = Fixtures.signedUpUser();
        SettingsUtils.resetAccount();
        SetupWizardActivity w = wizard(Fixtures.mainActivity());

        // Signing up with the activated address and then with the not yet activated one gives two
        // different error messages from the server's codes.
        fillSignUp(w, user, PWD, PWD, 0);
        signUpFails(w, R.string.step_user_already_exists);
        fillSignUp(w, inactive, PWD, PWD, 0);
        signUpFails(w, R.string.signup_msg__user_name_not_available);
        // Two mails, both from the fixture accounts, so the failed sign-ups sent none.
        assertEquals(2, LocalServer.outbox().size());
    }

    @Test
    public void anOfflineStartConnectsWhenTheNetworkIsBackAndTheSetupSwitchDisconnectsAndConnectsAgain() throws Exception {
        TKMainActivity tk = Fixtures.mainActivity();
        Fixtures.loggedInUser();
        // networkDown returns what is needed to restore the network, which networkBack takes
        // later.
        NetworkInfo[] up = TrackerTest.networkDown(tk);
        idle();
        ConnectionManager.initManager(); // the app's start-up check of the stored account
        Fixtures.waitFor(() -> ConnectionManager.getCurrentState() == ConnectionManager.CON_STATE_CRED_PROVIDED);
        // The static instance field is read by reflection; entering its monitor can only succeed
        // once any thread holding that lock has let it go.
        synchronized (ReflectionHelpers.getStaticField(ConnectionManager.class, "instance")) {
            // the check is over: it waits for the network
        }
        Fixtures.awaitConnection(() -> TrackerTest.networkBack(tk, up));
        assertTrue(ConnectionManager.isUserAccountAvailable());

        TabHost tabs = tk.findViewById(android.R.id.tabhost);
        tabs.setCurrentTabByTag("Setup");
        idle();
        ListView list = tk.getSupportFragmentManager().findFragmentByTag("Setup").getView().findViewById(android.R.id.list);
        // Walks the Setup list until a row's text equals the connection title.
        int pos = 0;
        while (!tk.getString(R.string.setup_connection_title).equals(((SettingsAdapter.SettingsCellDef) list.getAdapter().getItem(pos)).text))
            pos++;

        // The first click takes the app offline: the state drops back to CRED_PROVIDED and both
        // online flags turn false.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        assertEquals(ConnectionManager.CON_STATE_CRED_PROVIDED, ConnectionManager.getCurrentState());
        assertFalse(SettingsUtils.isOnlineMode());
        assertFalse(ZaldeDor.isOnline());

        // pos changes in the loop and so cannot be captured by the lambda; p is its final copy.
        final int p = pos;
        Fixtures.awaitConnection(() -> list.performItemClick(list.getAdapter().getView(p, null, list), p, p));
        assertTrue(ConnectionManager.isUserAccountAvailable());
        assertTrue(SettingsUtils.isOnlineMode());
    }

    /** Tracker tab without an account, then OK in the "Account required" dialog: the wizard the app starts. */
    private static SetupWizardActivity wizard(TKMainActivity tk) {
        // Drains the activities already started so the next one read is the wizard's intent.
        Application app = tk.getApplication();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        ((TabHost) tk.findViewById(android.R.id.tabhost)).setCurrentTabByTag("Tracker");
        idle();
        // The latest alert is the account-required dialog; its positive button starts the wizard.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // setup() takes the activity through create, start and resume.
        SetupWizardActivity w = Robolectric.buildActivity(SetupWizardActivity.class, intent).setup().get();
        idle();
        return w;
    }

    /** Fills the sign-up form; region is the row picked in the region dialog, -1 for none. */
    private static void fillSignUp(SetupWizardActivity w, String mail, String pwd, String confirm, int region) {
        type(w, R.id.editEmail, mail);
        type(w, R.id.editPasswordSignup, pwd);
        type(w, R.id.editConfirm, confirm);
        if (region < 0) return;
        // Giving editRegion focus opens the region dialog, whose first ListView holds the rows.
        w.findViewById(R.id.editRegion).requestFocus();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        ListView rows = find(d.getWindow().getDecorView(), ListView.class);
        rows.performItemClick(rows.getAdapter().getView(region, null, rows), region, region);
        idle();
        w.findViewById(R.id.editEmail).requestFocus();
    }

    /**
     * The click runs inside awaitConnection; the failure must come as an error alert and keep the
     * wizard on the sign-up page.
     */
    private static void signUpFails(SetupWizardActivity w, int message) {
        Fixtures.awaitConnection(() -> click(w, R.id.button_signup_login));
        assertAlert(w.getString(R.string.error_title), w.getString(message));
        assertEquals(SetupWizardActivity.PAGE_SIGN_UP, page(w));
    }

    private static void logIn(SetupWizardActivity w, String login, String pwd) {
        type(w, R.id.editlogin, login);
        type(w, R.id.editpassword, pwd);
        Fixtures.awaitConnection(() -> click(w, R.id.button_loginIn));
    }

    /**
     * Dismissing the dialog means a later call that gets no new dialog finds this one not showing
     * and fails.
     */
    private static void assertAlert(String title, String message) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(title, shadowOf(d).getTitle().toString());
        assertEquals(message, shadowOf(d).getMessage().toString());
        d.dismiss();
    }

    private static void assertFormError(SetupWizardActivity w, int text, int panel, int button, int message) {
        assertEquals(w.getString(message), text(w, text));
        assertEquals(View.VISIBLE, w.findViewById(panel).getVisibility());
        assertFalse(w.findViewById(button).isEnabled());
    }

    private static int page(SetupWizardActivity w) {
        idle();
        return ((ViewPager) w.findViewById(R.id.fragment_content)).getCurrentItem();
    }

    private static void type(SetupWizardActivity w, int id, String s) {
        ((EditText) w.findViewById(id)).setText(s);
    }

    private static String text(SetupWizardActivity w, int id) {
        return ((TextView) w.findViewById(id)).getText().toString();
    }

    /**
     * Asserting enabled first keeps clicks to buttons a user could actually press.
     */
    private static void click(SetupWizardActivity w, int id) {
        assertTrue(w.findViewById(id).isEnabled());
        w.findViewById(id).performClick();
        idle();
    }

    /**
     * Depth-first search that returns the first view of the type, or null when none is found.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T t = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static void idle() {
        // Runs every task already queued on the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
