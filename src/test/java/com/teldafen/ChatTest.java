/*
 * Robolectric tests that drive a trip viewer's chat panel against a local server started for each
 * test. Each test builds a trip, injects messages as a second user through the library's chat
 * call, then clicks views and answers dialogs, polling with Fixtures.waitFor wherever the panel
 * updates asynchronously. The helpers post such messages, find a message once the server has it,
 * and count chat sounds by reading SoundManager's static pool through reflection. The first test
 * runs through the notification badge, muting, the nickname prompt, sending and deleting; the
 * second loads the trip as shared and checks that sending is refused in favour of the setup
 * wizard.
 */
package com.teldafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.teldafen.models.SettingsUtils;
import com.teldafen.models.roulette.PublishedTrip;
import com.teldafen.models.roulette.PublishedTripsManager;
import com.teldafen.models.roulette.SharedTripLoader;
import com.teldafen.models.rtchat.ChatEntry;
import com.teldafen.models.trip.Trip;
import com.teldafen.models.trip.TripManager;
import com.teldafen.ui.activities.setupwizard.SetupWizardActivity;
import com.teldafen.ui.activities.trip.BrowserTripViewerActivity;
import com.teldafen.ui.activities.trip.NewTripViewerActivity;
import com.teldafen.ui.activities.trip.PublishedTripViewerActivity;
import com.teldafen.ui.widgets.ChatPanel;
import com.teldafen.utils.SoundManager;
import com.trekea.androidapp.R;
import com.zaldedor.library.ZaldeDor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import localserver.LocalServer;

/** The live chat of a trip viewer: listening, sending, deleting, the nickname and the sound; posting needs an account. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Before
    public void startServer() throws Exception {
        // The server has to be up before any fixture or test talks to it, and the sandbox reset
        // keeps state from leaking between tests.
        LocalServer.start();
        Fixtures.resetSandbox();
    }

    @After
    public void stopServer() {
        // Screens are closed while the server is still reachable, then the server is stopped.
        Fixtures.closeScreens();
        LocalServer.stop();
    }

    @Test
    public void chatOnASyncedTrip() throws Exception {
        String user = Fixtures.loggedInUser();
        // The trip starts 600 units of abscissa before now, the same scale post uses for its
        // seconds-ago offset.
        Trip trip = ExploreTest.submitTrip("Chat walk", ZaldeDor.currentAbscissa() - 600, 1);
        // Registering the trip locally lets the viewer resolve the id passed in the intent extra.
        TripManager.addNewTrip(trip);
        BrowserTripViewerActivity v = Robolectric.buildActivity(NewTripViewerActivity.class,
                new Intent().putExtra("trip", trip.getTripId())).setup().get();
        ChatPanel panel = v.findViewById(R.id.chatPanel);
        ListView entries = panel.findViewById(R.id.list_chat_entries);

        // Posted while the panel is still closed, so the badge counts it as unread and the sound
        // plays once.
        post(trip, "Have a nice walk", 10);
        Fixtures.waitFor(() -> entries.getAdapter().getCount() == 1);
        assertEquals("1", ((TextView) v.findViewById(R.id.txt_chatnotif)).getText().toString());
        assertEquals(1, sounds(v));

        v.findViewById(R.id.btn_chat).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Turning the sound off is persisted in settings, so the next incoming message leaves the
        // playback count at one.
        panel.findViewById(R.id.btn_sound).performClick();
        assertFalse(SettingsUtils.getChatSoundOn());
        post(trip, "Still there?", 5);
        Fixtures.waitFor(() -> entries.getAdapter().getCount() == 2);
        assertEquals(1, sounds(v));

        ((EditText) panel.findViewById(R.id.edit_msg)).setText("On my way");
        // With no nickname set, send opens the nickname prompt instead of sending.
        panel.findViewById(R.id.btn_send).performClick();
        AlertDialog nickname = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(v.getString(R.string.PleaseEnterANickname), shadowOf(nickname).getTitle().toString());
        ((EditText) nickname.findViewById(R.id.edit)).setText("Walker");
        nickname.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView nick = panel.findViewById(R.id.nickname).findViewById(R.id.txt_nickname);
        Fixtures.waitFor(() -> "Walker".equals(nick.getText().toString()));
        // The nickname is also stored on the server under the user's NICKNAME metadata.
        assertEquals("Walker", LocalServer.metadata(user, "NICKNAME"));

        // The second click actually sends, because the nickname now exists.
        panel.findViewById(R.id.btn_send).performClick();
        EditText edit = panel.findViewById(R.id.edit_msg);
        // All three conditions are awaited so the test continues only after the server copy has
        // arrived, the field has been cleared and it accepts input again.
        Fixtures.waitFor(() -> synced(entries, "On my way") >= 0 && edit.getText().length() == 0 && edit.isEnabled());
        int mine = synced(entries, "On my way");
        assertEquals("Walker", ((ChatEntry) entries.getAdapter().getItem(mine)).getNickname());

        // The listener is called directly; a ListView only has children for visible rows, so the
        // child index is the position minus the first visible position.
        entries.getOnItemLongClickListener().onItemLongClick(entries, entries.getChildAt(mine - entries.getFirstVisiblePosition()), mine, mine);
        AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(v.getString(R.string.DoYouWantToDeleteTheMessage), shadowOf(delete).getTitle().toString());
        delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The list drops from three entries back to two, leaving the other user's messages ordered
        // oldest first, so index 1 is the one posted 5 seconds ago.
        Fixtures.waitFor(() -> entries.getAdapter().getCount() == 2);
        assertEquals("Still there?", ((ChatEntry) entries.getAdapter().getItem(1)).getMessage());
        v.findViewById(R.id.closeview).performClick();
    }

    @Test
    public void postingWithoutAnAccountOffersTheSetupWizard() throws Exception {
        Fixtures.loggedInUser();
        Trip trip = ExploreTest.submitTrip("Chat walk", ZaldeDor.currentAbscissa() - 600, 1);
        // Posted before the trip is loaded on the other device, so the viewer there starts with
        // exactly one entry.
        post(trip, "Follow me!", 10);
        ExploreTest.anotherDevice();
        SharedTripLoader.loadShared(trip.getTripId(), LocalServer.ALIAS, null);
        Fixtures.waitFor(() -> PublishedTripsManager.getTrip(PublishedTrip.SHARED_TRIP, trip.getTripId()) != null);

        PublishedTripViewerActivity v = Robolectric.buildActivity(PublishedTripViewerActivity.class,
                new Intent().putExtra("trip", trip.getTripId())).setup().get();
        ChatPanel panel = v.findViewById(R.id.chatPanel);
        ListView entries = panel.findViewById(R.id.list_chat_entries);
        Fixtures.waitFor(() -> entries.getAdapter().getCount() == 1);
        v.findViewById(R.id.btn_chat).performClick();
        ((EditText) panel.findViewById(R.id.edit_msg)).setText("Hello");
        panel.findViewById(R.id.btn_send).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(v.getString(R.string.AccountRequired), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The activity start triggered by the dialog button is only recorded once queued
        // main-thread work has run.
        shadowOf(Looper.getMainLooper()).idle();
        Intent wizard = shadowOf(v).getNextStartedActivity();
        assertEquals(SetupWizardActivity.class.getName(), wizard.getComponent().getClassName());
        assertTrue(wizard.getBooleanExtra("skip", false));
        // The refused message is never added to the list.
        assertEquals(1, entries.getAdapter().getCount());
        v.findViewById(R.id.closeview).performClick();
    }

    /** A message from another viewer, sent to the trip's chat as the app sends one ({@code ago} seconds ago). */
    private static void post(Trip trip, String text, double ago) {
        ChatEntry entry = new ChatEntry();
        // Abscissa and timestamp are both set back by ago, for example ago 10 puts the message ten
        // units before the current abscissa.
        double abs = ZaldeDor.currentAbscissa() - ago;
        entry.setAbscissa(abs);
        entry.setTimestamp(abs);
        entry.setUserId("friend@example.org");
        entry.setNickname("Friend");
        entry.setMessage(text);
        // The library reports failure through its return value, so an error result fails the test
        // here.
        assertFalse(ZaldeDor.isErrorMessage(ZaldeDor.sendChatMessage(LocalServer.ALIAS, trip.getReading(), entry.toDataPoint(), null)));
    }

    /** The position of the message once the server has it (the list shows the sent one meanwhile), or -1. */
    private static int synced(ListView entries, String text) {
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            ChatEntry e = (ChatEntry) entries.getAdapter().getItem(i);
            // Only the synced state counts, so the local copy shown while sending is skipped.
            if (text.equals(e.getMessage()) && e.getState() == ChatEntry.STATE__SYNCED) return i;
        }
        return -1;
    }

    /** How many times the viewer played the new-message sound. */
    private static int sounds(BrowserTripViewerActivity v) throws Exception {
        // Idling first lets queued playbacks run before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        // The field is private and static, hence setAccessible and get(null); only playbacks of
        // the chat sound are counted, cumulatively for the test.
        Field pool = SoundManager.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        return shadowOf((SoundPool) pool.get(null)).getResourcePlaybacks(R.raw.sound__chat_new_msg).size();
    }
}
