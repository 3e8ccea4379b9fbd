/*
 * Robolectric tests of the app's start as a user meets it, each run against a LocalServer started
 * before and stopped after it. launch() builds the launcher activity and returns the intent it
 * started next, which tells where the app went. The first launch leads to the agreement page,
 * agreeing opens the main screen on the Public tab, and a later launch goes straight to the main
 * screen. Without an account, choosing the Tracker tab returns to Public and shows the
 * account-required dialog. Native graphics mode lets screenshot() draw real pixels into PNG files
 * under target/screens.
 */
package com.teldafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;

import com.teldafen.activities.LauncherActivity;
import com.teldafen.activities.WebviewHandlerActivity;
import com.teldafen.ui.activities.TKMainActivity;
import com.trekea.androidapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The app's start as a user meets it: the agreement, the main screen, and the account gate. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Before
    public void startServer() throws Exception {
        localserver.LocalServer.start();
    }

    @After
    public void stopServer() {
        localserver.LocalServer.stop();
    }

    @Test
    public void firstLaunchShowsTheAgreementThenExploreAndLaterLaunchesSkipIt() throws Exception {
        // The first launch goes to the web view page with the extra "ressource" set to
        // "agreement".
        Intent next = launch();
        assertEquals(WebviewHandlerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("agreement", next.getStringExtra("ressource"));

        ActivityController<WebviewHandlerActivity> eula = Robolectric.buildActivity(WebviewHandlerActivity.class, next).setup();
        screenshot(eula.get().getWindow().getDecorView(), "agreement.png");
        // Agreeing finishes the agreement page and starts the main activity.
        eula.get().findViewById(R.id.button_agree).performClick();
        assertTrue(eula.get().isFinishing());
        Intent main = shadowOf(eula.get().getApplication()).getNextStartedActivity();
        assertEquals(TKMainActivity.class.getName(), main.getComponent().getClassName());

        TKMainActivity tk = Robolectric.buildActivity(TKMainActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TabHost tabs = tk.findViewById(android.R.id.tabhost);
        assertEquals("Public", tabs.getCurrentTabTag());
        screenshot(tk.getWindow().getDecorView(), "explore.png");

        // A second launch in the same test skips the agreement because the earlier agreement is
        // still stored.
        Intent again = launch();
        assertEquals(TKMainActivity.class.getName(), again.getComponent().getClassName());
    }

    @Test
    public void trackerTabWithoutAnAccountGoesBackToExploreAndAsksForOne() {
        launch();
        // Marks the agreement as accepted directly so the main activity can be built without going
        // through that page.
        com.teldafen.models.SettingsUtils.setEulaAccepted(true);
        TKMainActivity tk = Robolectric.buildActivity(TKMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TabHost tabs = tk.findViewById(android.R.id.tabhost);

        tabs.setCurrentTabByTag("Tracker");
        shadowOf(Looper.getMainLooper()).idle();

        // The tab switch is refused: the current tab is still Public and the latest dialog carries
        // the AccountRequired title.
        assertEquals("Public", tabs.getCurrentTabTag());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(tk.getString(R.string.AccountRequired), shadowOf(dialog).getTitle().toString());
    }

    private static Intent launch() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(launcher.getApplication()).getNextStartedActivity();
    }

    static void screenshot(View root, String name) throws Exception {
        // Idles first so pending layout and drawing work has run and the view has its final size.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
