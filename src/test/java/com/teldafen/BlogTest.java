/*
 * Robolectric tests that drive the main activity through blog capture. Each test opens the Blog
 * tab as a logged-in user and clicks a capture button. It then builds the CaptureActivity that the
 * click started and answers its requests with files and shadow state, playing the device's camera
 * app, in-app camera, audio recorder and compass. A local server runs for each test, and the
 * MediaStoreApp provider, registered under the "media" authority, plays the media store. Teardown
 * clears any current blog and stops a running trip, so state held in the static managers does not
 * reach the next test. The helpers idle the main looper or wait through Fixtures.waitFor before
 * asserting, so posted work and dialogs have appeared.
 */
package com.teldafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.teldafen.activities.extern.CameraActivity;
import com.teldafen.activities.extern.CaptureActivity;
import com.teldafen.models.DataBuffer;
import com.teldafen.models.DataPoint;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.TKConstants;
import com.teldafen.models.acq.ChannelManager;
import com.teldafen.models.blog.BlogObjectAcqManager;
import com.teldafen.models.blog.TKBlogObject;
import com.teldafen.models.trip.CurrentTripManager;
import com.teldafen.service.HeadingService;
import com.teldafen.ui.activities.TKMainActivity;
import com.teldafen.ui.activities.blog.AudioRecordingActivity;
import com.teldafen.ui.activities.blog.BlogCell;
import com.trekea.androidapp.R;
import com.zaldedor.library.ZaldeDor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import localserver.LocalServer;

/**
 * Blog items (J6): photo, video, audio and comment from the Blog tab and the Tracker's capture buttons, then save,
 * clear and delete. The camera app, the camera, the microphone and the compass are the device's: the tests answer
 * their intents with files they write and drive Robolectric's camera, recorder, player and sensor shadows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlogTest {
    /**
     * Set by blogTab. It is null when a test fails before that, which teardown checks before
     * touching views.
     */
    private TKMainActivity tk;

    @Before
    public void startServer() throws Exception {
        LocalServer.start();
        // Makes insert and query on MediaStore URIs reach MediaStoreApp. Its maps are static, so
        // they are cleared here for each test.
        Robolectric.setupContentProvider(MediaStoreApp.class, "media");
        MediaStoreApp.files.clear();
        MediaStoreApp.rows.clear();
    }

    @After
    public void stopServer() {
        // A blog left mid-capture would otherwise still be the current blog when the next test
        // starts.
        if (BlogObjectAcqManager.getCurrentBlog() != null) BlogObjectAcqManager.clearCurrentBlog();
        // A saved blog can start a trip; it is stopped from the Tracker's start button and
        // confirmed with the dialog's positive button.
        if (tk != null && CurrentTripManager.hasCurrentTrip()) {
            tab("Tracker");
            tk.findViewById(R.id.startButtonMap).performClick();
            idle();
            click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        }
        // Leaves the main activity on the Public tab before the server stops.
        if (tk != null) tab("Public");
        LocalServer.stop();
    }

    @Test
    public void aPhotoAfterASoundIsTurnedByItsExifKeepsTheCompassHeadingAndClearingAsksFirst() throws Exception {
        blogTab();
        // The audio notice dialog is accepted, which lets the capture activity ask for the
        // recorder.
        CaptureActivity capture = start(R.id.mic);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        recordAudio(capture); // its result also stops the compass, which this recording never started
        SensorManager sm = (SensorManager) TKApp.getCtx().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager compass = shadowOf(sm);
        // Both an accelerometer and a magnetometer are added before the camera button is clicked,
        // so the compass that this capture starts finds them.
        compass.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        compass.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        capture = start(R.id.camera);
        // The events below are sent only once HeadingService listens; sent earlier, they would
        // reach no listener.
        Fixtures.waitFor(() -> compass.hasListener(HeadingService.get()));
        // held upright, its back turned west, then east
        for (float[] values : new float[][] { {0, 9.81f, 0}, {20, -40, 0}, {-20, -40, 0} }) {
            // A first value of 0 marks the gravity reading. The other two rows are magnetic
            // readings sent in turn, so the last one sets the heading that is current when the
            // picture is taken.
            compass.sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                    sm.getDefaultSensor(values[0] == 0 ? Sensor.TYPE_ACCELEROMETER : Sensor.TYPE_MAGNETIC_FIELD), values).build());
        }
        // ROTATE_90 in the EXIF turns the 40x30 JPEG, which is why the resolution checked below is
        // 30 by 40.
        double shot = takePicture(capture, ExifInterface.ORIENTATION_ROTATE_90);

        // Reading from shot to shot returns only the heading point stamped at the picture's
        // abscissa.
        DataBuffer headings = ChannelManager.getChannel("Headings").readPointsFromTo(shot, shot);
        assertEquals(1, headings.getPointsCount());
        // Value index 1 holds the direction, and east is pi/2.
        assertEquals("east", Math.PI / 2, headings.getPoint(0).getValues()[1], 1e-3);
        TKBlogObject blog = BlogObjectAcqManager.getCurrentBlog();
        assertEquals(new Rect(0, 0, 30, 40), blog.getPicture().getResolution());
        assertEquals(View.VISIBLE, tk.findViewById(R.id.saveBlogRelative).getVisibility());
        assertEquals(View.VISIBLE, tk.findViewById(R.id.currentPictureResolution).getVisibility());
        assertTrue(((ImageView) tk.findViewById(R.id.currentPicture)).getDrawable() instanceof BitmapDrawable);

        tk.findViewById(R.id.clear).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tk.getString(R.string.blog_delete_confirmation_title), shadowOf(ask).getTitle().toString());
        // The negative button keeps the very same blog object as the current blog.
        click(ask, DialogInterface.BUTTON_NEGATIVE);
        assertSame(blog, BlogObjectAcqManager.getCurrentBlog());
        tk.findViewById(R.id.clear).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(BlogObjectAcqManager.getCurrentBlog());
        // The stored picture setting is emptied too, so a restart does not bring the blog back.
        assertNull("not restored at the next start", SettingsUtils.getCurrentBlogPicture());
        // With no current blog, the capture menu shows again and the save bar is hidden.
        assertEquals(View.VISIBLE, tk.findViewById(R.id.menuBlog).getVisibility());
        assertEquals(View.INVISIBLE, tk.findViewById(R.id.saveBlogRelative).getVisibility());
    }

    @Test
    public void aBlogOfEveryKindIsSavedAsPointsAndFilesIsListedAndStartsATrip() throws Exception {
        // The abscissa before any capture, so newest() can tell the blog saved here from older
        // items in the list.
        double since = ZaldeDor.currentAbscissa();
        blogTab();
        CaptureActivity capture = start(R.id.camera);
        // A GPS fix during the photo gives the saved blog a location, checked later through the
        // GPS channel and the location element.
        fix();
        takePicture(capture, ExifInterface.ORIENTATION_NORMAL);
        // With the system recorder chosen, the video button leads to
        // MediaStore.ACTION_VIDEO_CAPTURE after the size notice.
        SettingsUtils.setUseNativeVideoRecorder(true);
        capture = start(R.id.video);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tk.getString(R.string.max_video_size_title), shadowOf(notice).getTitle().toString());
        // The notice names the 30 of the size limit, the same figure as the 30 * 1024 * 1024 byte
        // EXTRA_MAX_SIZE in the in-app camera test.
        assertTrue(shadowOf(notice).getMessage().toString().contains("30"));
        click(notice, DialogInterface.BUTTON_POSITIVE);
        recordVideoNatively(capture, "320x240");
        capture = start(R.id.mic);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        recordAudio(capture);
        tab("Tracker");
        // The comment is taken from the Tracker tab's button and read back on the Blog tab, so
        // both entry points fill the same current blog.
        capture = start(R.id.butCaptureComment);
        ((EditText) capture.findViewById(R.id.commentCaptureEditText)).setText("At the top of the pass");
        capture.findViewById(R.id.saveComment).performClick();
        tab("Blog");
        assertEquals("At the top of the pass", ((TextView) tk.findViewById(R.id.currentCommentText)).getText().toString());
        // Lengths show as m:ss: the 2000 ms recording gives 0:02 and the 5000 ms clip gives 0:05.
        assertEquals("0:02", ((TextView) tk.findViewById(R.id.currentAudioLength)).getText().toString());
        assertEquals("0:05", ((TextView) tk.findViewById(R.id.currentVideoLength)).getText().toString());

        tk.findViewById(R.id.save).performClick();
        ListView list = tk.findViewById(R.id.listBlog);
        // The blog's abscissa is the key for every channel read below.
        double abs = newest(list, since).getAbscissa();
        assertEquals("located", 1, points("GPS", abs).length);
        String xml = points("MetaBlog", abs)[0].getText();
        // The unrotated picture keeps w=40 and h=30, the clip has a length of 5, and the sound has
        // 3000 bytes and a length of 2.
        for (String part : new String[] { "<comment ", "<pix w=\"40\" h=\"30\"", " length=\"5\"", "<sound size=\"3000\" length=\"2\"", "<location longitude=" }) {
            assertTrue(xml, xml.contains(part));
        }
        assertEquals("At the top of the pass", points("Comment", abs)[0].getText());
        File binaries = new File(TKConstants.DOCS_FOLDER, "TeldaFen/binaries"); // under the external storage
        for (String file : new String[] { "Picture/%s.jpg", "ThPicture/%s.jpg", "Audio/%s.caf", "Video/%s.mp4", "ThVideo/%s.jpg" }) {
            // The first path segment is also the channel name, and each such channel must hold
            // exactly one point at the blog's abscissa.
            String channel = file.substring(0, file.indexOf('/'));
            assertEquals(channel, 1, points(channel, abs).length);
            // String.format puts the blog's abscissa in the file name, under a folder per channel.
            assertTrue(file, new File(binaries, String.format(file, abs)).length() > 0);
        }
        // The stored audio and video keep the byte counts written by recordAudio and
        // recordVideoNatively.
        assertEquals(3000, new File(binaries, "Audio/" + abs + ".caf").length());
        assertEquals(5000, new File(binaries, "Video/" + abs + ".mp4").length());
        View cell = list.getChildAt(0);
        assertEquals(View.GONE, cell.findViewById(R.id.blogNoGPS).getVisibility());
        assertEquals("At the top of the pass", ((TextView) cell.findViewById(R.id.blogComment)).getText().toString());
        // assertSame needs getCircle to return the very bitmap the cell displays for the yellow
        // state.
        assertSame("waiting", BlogCell.getCircle(R.drawable.object_status_yellow), status(cell));

        // Saving a blog while no trip runs shows the automatic trip dialog and starts a trip.
        assertEquals(tk.getString(R.string.autotrip_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue("the trip records", CurrentTripManager.hasCurrentTrip());
        // The trip begins at the earliest capture, before the blog's own abscissa.
        assertTrue("from the first capture", CurrentTripManager.get().getCurrentTrip().getFrom() < abs);
    }

    @Test
    public void theInAppCameraRecordsAfterTheSizeNoticeAndItsFatalErrorSwitchesToTheSystemRecorder() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // A back camera with a 90 degree sensor orientation and a single 480P profile give the
        // in-app recorder something to configure from.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                2000000, 30, 720, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        blogTab();
        CaptureActivity capture = start(R.id.video);
        // The neutral button turns the notice off for good, which the setting then shows.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertFalse("not shown anymore", SettingsUtils.showVideoSizeLimit());
        ShadowActivity.IntentForResult rec = shadowOf(capture).getNextStartedActivityForResult();
        String file = BlogObjectAcqManager.getVideoTempFileName();
        assertEquals(file, rec.intent.getStringExtra(CameraActivity.EXTRA_FILE_NAME));
        // The 30 MiB cap goes to the in-app camera, which passes it on to the recorder, as checked
        // after recording starts.
        assertEquals(30 * 1024 * 1024, rec.intent.getIntExtra(CameraActivity.EXTRA_MAX_SIZE, 0));
        CameraActivity camera = openCamera(rec.intent);
        // The recorder comes from the private field, since only its shadow exposes state, output
        // path, size limit and video size.
        MediaRecorder recorder = ReflectionHelpers.getField(camera, "mRecorder");
        camera.findViewById(R.id.buttonRecord).performClick();
        Fixtures.waitFor(() -> shadowOf(recorder).getState() == ShadowMediaRecorder.STATE_RECORDING);
        assertEquals(file, shadowOf(recorder).getOutputPath());
        assertEquals(30 * 1024 * 1024, shadowOf(recorder).getMaxFileSize());
        assertEquals("closest size the camera has", 640, shadowOf(recorder).getVideoWidth());
        TextView time = camera.findViewById(R.id.rec_status_time);
        // The recording runs until its on-screen timer shows one second.
        Fixtures.waitFor(() -> time.getText().toString().equals("0:01"));
        camera.findViewById(R.id.buttonRecord).performClick();
        Fixtures.waitFor(() -> shadowOf(recorder).getState() != ShadowMediaRecorder.STATE_RECORDING);
        // The file's bytes, its 3000 ms duration and its frames are put in place after the stop,
        // as the recorder's output, before Validate reads them.
        write(file, 4000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(3000, 0));
        videoFrames(file, 3000);
        camera.findViewById(R.id.buttonValidate).performClick();
        Intent result = shadowOf(camera).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // The camera's own result intent is fed back to CaptureActivity, which builds the blog's
        // video from it.
        shadowOf(capture).receiveResult(rec.intent, Activity.RESULT_OK, result);
        ready();
        TKBlogObject.Video video = BlogObjectAcqManager.getCurrentBlog().getVideo();
        assertEquals(3000, video.getLength());
        assertEquals(result.getDoubleExtra(CameraActivity.EXTRA_START_DATE, 0), video.getStartAbs(), 0);
        // 4000 is the byte size written, while 3000 above is the duration.
        assertEquals(4000, video.getVideoSize());

        // A second video is refused: the new CaptureActivity is already finishing.
        assertTrue("one video a blog", start(R.id.video).isFinishing());
        clear();
        capture = start(R.id.video);
        rec = shadowOf(capture).getNextStartedActivityForResult();
        camera = openCamera(rec.intent);
        MediaRecorder failing = ReflectionHelpers.getField(camera, "mRecorder");
        camera.findViewById(R.id.buttonRecord).performClick();
        Fixtures.waitFor(() -> shadowOf(failing).getState() == ShadowMediaRecorder.STATE_RECORDING);
        // An unknown recorder error ends the recording: the camera finishes with RESULT_CANCELED
        // and the app switches to the system recorder.
        shadowOf(failing).getErrorListener().onError(failing, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        shadowOf(capture).receiveResult(rec.intent, Activity.RESULT_CANCELED, shadowOf(camera).getResultIntent());
        idle();
        assertNull(BlogObjectAcqManager.getCurrentBlog());
        // The setting is now on, and the dialog message joins the error and the switch with a
        // blank line.
        assertTrue(SettingsUtils.useNativeVideoRecorder());
        assertEquals(tk.getString(R.string.error_recording_video) + "\n\n" + tk.getString(R.string.video_switch_to_native),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        capture = start(R.id.video);
        rec = shadowOf(capture).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, rec.intent.getAction());
        // The capture start turns the compass on, so the test waits for it before answering.
        compassOn();
        // Cancelling the system capture leaves no blog, so the next video button starts over.
        shadowOf(capture).receiveResult(rec.intent, Activity.RESULT_CANCELED, null);
        recordVideoNatively(start(R.id.video), null); // a media store row with no resolution
        // The duration stored with the blog is read back through VideoProperties as 5000 ms.
        assertEquals("read back at the next start", 5000,
                CaptureActivity.VideoProperties.fromString(SettingsUtils.getCurrentBlogVideoProperties()).getDuration());
    }

    @Test
    public void theAudioRecorderShowsItsTimeAgainstTheMaximumAndCancelDropsTheRecording() throws Exception {
        blogTab();
        CaptureActivity capture = start(R.id.mic);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tk.getString(R.string.max_audio_size_title), shadowOf(notice).getTitle().toString());
        click(notice, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult rec = shadowOf(capture).getNextStartedActivityForResult();
        AudioRecordingActivity recorder = Robolectric.buildActivity(AudioRecordingActivity.class, rec.intent).setup().get();
        // The maximum recording time shows as 04:00 minutes.
        assertEquals(tk.getString(R.string.maxTimeRecord) + " 04:00 min", ((TextView) recorder.findViewById(R.id.timeMaxRecord)).getText().toString());
        recorder.findViewById(R.id.btnStart).performClick();
        MediaRecorder mic = ReflectionHelpers.getField(recorder, "recorder");
        // The microphone records to a 3GPP file.
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(mic).getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, shadowOf(mic).getOutputFormat());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(mic).getState());
        // Start is disabled while recording.
        assertFalse(recorder.findViewById(R.id.btnStart).isEnabled());
        TextView time = recorder.findViewById(R.id.timeRecord);
        Fixtures.waitFor(() -> time.getText().toString().equals("00:01"));
        String file = rec.intent.getStringExtra("filename");
        // A file is written before Cancel so the test can see Cancel delete it.
        write(file, 3000);
        recorder.findViewById(R.id.btnCancel).performClick();
        assertFalse("deleted", new File(file).exists());
        // Cancel releases the recorder and answers RESULT_CANCELED, which leaves no blog.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mic).getState());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(recorder).getResultCode());
        shadowOf(capture).receiveResult(rec.intent, Activity.RESULT_CANCELED, shadowOf(recorder).getResultIntent());
        assertNull(BlogObjectAcqManager.getCurrentBlog());

        capture = start(R.id.mic);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        recordAudio(capture);
        TKBlogObject.Audio audio = BlogObjectAcqManager.getCurrentBlog().getAudio();
        // 2000 ms is the duration that recordAudio registers for the player, and 3000 is the bytes
        // it writes.
        assertEquals(2000, audio.getLength());
        assertEquals(3000, audio.getAudioSize());
        assertEquals("0:02", ((TextView) tk.findViewById(R.id.currentAudioLength)).getText().toString());
    }

    @Test
    public void aCommentIsCutAtTheLimitOneIsKeptABlogAndABlankOneMakesNoBlog() throws Exception {
        blogTab();
        CaptureActivity capture = start(R.id.comment);
        EditText edit = capture.findViewById(R.id.commentCaptureEditText);
        // 2100 characters, 100 more than the edit text keeps.
        char[] text = new char[2100];
        Arrays.fill(text, 'a');
        edit.setText(new String(text));
        assertEquals(2000, edit.getText().length());
        // The counter shows the kept length.
        assertEquals("2000", ((TextView) capture.findViewById(R.id.commentCaptureTextlength)).getText().toString());
        capture.findViewById(R.id.saveComment).performClick();
        idle();
        assertTrue(capture.isFinishing());
        assertEquals(2000, BlogObjectAcqManager.getCurrentBlog().getComment().getText().length());
        // The current-blog summary shows the first 27 characters followed by three dots.
        assertEquals(new String(text, 0, 27) + "...", ((TextView) tk.findViewById(R.id.currentCommentText)).getText().toString());
        // A second comment is refused: the new CaptureActivity finishes at once.
        assertTrue("one comment a blog", start(R.id.comment).isFinishing());

        clear();
        capture = start(R.id.comment);
        ((EditText) capture.findViewById(R.id.commentCaptureEditText)).setText("   ");
        // A comment of spaces only makes no blog and leaves the capture menu visible.
        capture.findViewById(R.id.saveComment).performClick();
        assertNull(BlogObjectAcqManager.getCurrentBlog());
        assertEquals(View.VISIBLE, tk.findViewById(R.id.menuBlog).getVisibility());
    }

    @Test
    public void theCellsSwipeButtonMarksASentBlogForDeletionButRefusesOneNotSent() throws Exception {
        double since = ZaldeDor.currentAbscissa();
        SettingsUtils.setSyncerDelay(1000); // the syncers look for new points every second
        blogTab();
        CaptureActivity capture = start(R.id.comment);
        // A fix makes the saved comment blog located.
        fix();
        ((EditText) capture.findViewById(R.id.commentCaptureEditText)).setText("Lunch");
        capture.findViewById(R.id.saveComment).performClick();
        tk.findViewById(R.id.save).performClick();
        ListView list = tk.findViewById(R.id.listBlog);
        TKBlogObject blog = newest(list, since);
        View cell = list.getChildAt(0);

        // The swipe reveals the cell's delete button.
        swipeLeft(list, cell);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.deleteBlogImg).getVisibility());
        cell.findViewById(R.id.deleteBlogImg).performClick();
        idle();
        // Before its syncer has sent it, deletion is refused with this message, the blog stays
        // unmarked and the button hides again.
        assertEquals(tk.getString(R.string.blog_deletion_unsynced), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(blog.isMarkedForDelete());
        assertEquals(View.GONE, cell.findViewById(R.id.deleteBlogImg).getVisibility());
        capture = start(R.id.comment); // a draft, cleared: the status polling goes on
        ((EditText) capture.findViewById(R.id.commentCaptureEditText)).setText("Draft");
        capture.findViewById(R.id.saveComment).performClick();
        clear();

        // The green circle means the blog was sent, so deletion is now accepted.
        Fixtures.waitFor(() -> status(list.getChildAt(0)) == BlogCell.getCircle(R.drawable.object_status_green));
        swipeLeft(list, list.getChildAt(0));
        list.getChildAt(0).findViewById(R.id.deleteBlogImg).performClick();
        idle();
        assertTrue(blog.isMarkedForDelete());
        // Once marked, the blog leaves the list: either the list empties or its first cell holds
        // another blog.
        Fixtures.waitFor(() -> list.getChildCount() == 0 || blog(list.getChildAt(0)) != blog); // then removed by its syncer
        // The comment point is gone from its channel as well.
        assertEquals(0, points("Comment", blog.getAbscissa()).length);
    }

    // ---- the user's steps

    /** The app started with a logged-in user, on the Blog tab once its list is loaded. */
    private void blogTab() throws Exception {
        // The main activity comes from Fixtures and the user is logged in before the tab switch.
        tk = Fixtures.mainActivity();
        Fixtures.loggedInUser();
        tab("Blog");
        // Waiting for the list's adapter means the tab's content exists before any click.
        Fixtures.waitFor(() -> ((ListView) tk.findViewById(R.id.listBlog)).getAdapter() != null);
    }

    /**
     * Switches by tab tag and then runs the main looper so the tab's content is built.
     */
    private void tab(String tag) {
        ((TabHost) tk.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        idle();
    }

    /** Clicks a capture button and starts the CaptureActivity it asks for. */
    private CaptureActivity start(int button) {
        tk.findViewById(button).performClick();
        // The click's intent is taken from the application's started activities and built through
        // a full setup, as the system would start it.
        Intent intent = shadowOf(tk.getApplication()).getNextStartedActivity();
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        idle();
        return capture;
    }

    private void clear() {
        tk.findViewById(R.id.clear).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    /** A GPS fix once the app listens for them. */
    private static void fix() {
        // The fix is sent only once a location update PendingIntent is registered; sent earlier,
        // nothing would receive it.
        Fixtures.waitFor(() -> !TrackerTest.device().getLocationUpdatePendingIntents().isEmpty());
        TrackerTest.fix(LocationManager.GPS_PROVIDER, 1, 5);
    }

    /** A quick swipe to the left starting on the cell's date, once the list has settled. */
    private static void swipeLeft(ListView list, View cell) {
        TrackerTest.pause(300);
        View date = cell.findViewById(R.id.blogDate);
        int[] at = new int[2], origin = new int[2];
        date.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // The date view's centre relative to the list, since the list receives the events.
        float x = at[0] - origin[0] + date.getWidth() / 2f, y = at[1] - origin[1] + date.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down, a move 150 px left at 20 ms and up 300 px left at 40 ms: a fast horizontal
        // gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x - 150, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x - 300, y, 0));
        idle();
    }

    // ---- the device: camera app, camera, microphone

    /**
     * The camera app: writes a 40x30 JPEG at EXTRA_OUTPUT, shot at the next whole second with the given EXIF
     * orientation, and answers; waits for the picture's processing. Returns the shot's abscissa.
     */
    private double takePicture(CaptureActivity capture, int orientation) throws Exception {
        ShadowActivity.IntentForResult camera = shadowOf(capture).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        compassOn();
        // EXTRA_OUTPUT holds a URI made by MediaStoreApp.insert, so its file is looked up in the
        // provider's map.
        File jpeg = MediaStoreApp.files.get((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // EXIF dates have no fraction of a second, so the time is rounded up to the next whole
        // second: 1000400 ms gives (1000 + 1) * 1000 = 1001000.
        long shot = (System.currentTimeMillis() / 1000 + 1) * 1000;
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.setAttribute(ExifInterface.TAG_DATETIME, new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(new Date(shot)));
        exif.saveAttributes();
        // The camera app answers with an empty intent, because the picture is already at
        // EXTRA_OUTPUT.
        shadowOf(capture).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        ready();
        // Abscissae are in seconds.
        return shot / 1000.0;
    }

    /** The system video recorder: a 5 s, 5000-byte clip saved to the media store, whose address it answers. */
    private void recordVideoNatively(CaptureActivity capture, String resolution) throws Exception {
        ShadowActivity.IntentForResult rec = shadowOf(capture).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, rec.intent.getAction());
        compassOn();
        // 300 is the duration limit, in seconds, that the app asks of the system recorder.
        assertEquals(300, rec.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        // The insert reaches MediaStoreApp, which creates the item's file and its content URI.
        Uri clip = tk.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        write(MediaStoreApp.files.get(clip).getPath(), 5000);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Video.VideoColumns.DURATION, "5000");
        // DATE_TAKEN is 5 s before now, when the 5 s clip began.
        row.put(MediaStore.Video.VideoColumns.DATE_TAKEN, String.valueOf(System.currentTimeMillis() - 5000));
        if (resolution != null) row.put(MediaStore.Video.VideoColumns.RESOLUTION, resolution);
        MediaStoreApp.rows.put(clip, row);
        // Frames are registered under the app's temp video file name, the path the test expects
        // the app to read them from.
        videoFrames(BlogObjectAcqManager.getVideoTempFileName(), 5000);
        shadowOf(capture).receiveResult(rec.intent, Activity.RESULT_OK, new Intent().setData(clip));
        ready();
    }

    /** Opens the in-app recorder as the system does, with its preview surface made. */
    private static CameraActivity openCamera(Intent intent) {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) camera.findViewById(R.id.surface)).getFakeSurfaceHolder();
        // The fake holder never calls its callbacks by itself, so they get surfaceCreated and a
        // 720x480 surfaceChanged here.
        for (SurfaceHolder.Callback c : holder.getCallbacks()) {
            c.surfaceCreated(holder);
            c.surfaceChanged(holder, 0, 720, 480);
        }
        return camera;
    }

    /** What the device's media framework finds in a clip: 320x240, a frame in its middle. */
    private static void videoFrames(String file, int ms) {
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        // The frame time is in microseconds: 3000 ms gives 3000 * 1000 / 2 = 1500000, the clip's
        // middle.
        ShadowMediaMetadataRetriever.addFrame(file, ms * 1000L / 2, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
    }

    /** The audio recorder (already asked for): start, the microphone's 2 s, 3000 bytes, stop. */
    private void recordAudio(CaptureActivity capture) throws Exception {
        ShadowActivity.IntentForResult rec = shadowOf(capture).getNextStartedActivityForResult();
        AudioRecordingActivity recorder = Robolectric.buildActivity(AudioRecordingActivity.class, rec.intent).setup().get();
        recorder.findViewById(R.id.btnStart).performClick();
        String file = rec.intent.getStringExtra("filename");
        write(file, 3000);
        // The player reports 2000 ms as this file's duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(2000, 0));
        recorder.findViewById(R.id.btnStop).performClick();
        assertTrue(recorder.isFinishing());
        // The recorder's own result code and intent are passed back, whatever Stop produced.
        shadowOf(capture).receiveResult(rec.intent, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
        ready();
    }

    // ---- small helpers

    /** The camera app opens while the app starts its compass (on a pool thread). */
    private static void compassOn() {
        // Done once the app's location manager reports heading management started.
        Fixtures.waitFor(com.teldafen.models.acq.LocationManager::isHeadingManagementStarted);
    }

    private static void ready() {
        // Done when no blog is left or the current one has finished processing; idle then runs
        // what it posted.
        Fixtures.waitFor(() -> BlogObjectAcqManager.getCurrentBlog() == null || BlogObjectAcqManager.getCurrentBlog().isReady());
        idle();
    }

    private static DataPoint[] points(String channel, double abs) {
        DataBuffer b = ChannelManager.getChannel(channel).readPointsFromTo(abs, abs);
        // The channel read may give null, which becomes an empty array so callers can check the
        // length.
        return b == null ? new DataPoint[0] : b.getPoints().toArray(new DataPoint[0]);
    }

    /** Waits until the list's first cell, the newest, shows a blog located after {@code since}; returns that blog. */
    private static TKBlogObject newest(ListView list, double since) {
        Fixtures.waitFor(() -> list.getChildCount() > 0 && blog(list.getChildAt(0)).getAbscissa() > since);
        return blog(list.getChildAt(0));
    }

    private static TKBlogObject blog(View cell) {
        // The BlogCell inside a list item holds the blog it shows.
        return ((BlogCell) cell.findViewById(R.id.blog_cell)).getBlog();
    }

    /** The transfer state's circle a cell shows. */
    private static Bitmap status(View cell) {
        // The bitmap behind the status image, compared by identity with BlogCell.getCircle.
        return ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.blogStatus)).getDrawable()).getBitmap();
    }

    private static void write(String file, int bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Zero bytes, since only the file size matters to the assertions.
            out.write(new byte[bytes]);
        }
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper, including dialogs and posted UI updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone's media store, where the camera app saves what it records: one file per new item, and its columns. */
    public static class MediaStoreApp extends ContentProvider {
        /**
         * Static so the test can read what the provider instance, created by Robolectric, has
         * stored.
         */
        static final Map<Uri, File> files = new HashMap<>();
        static final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids start at 1: the first item is uri/1 and its file is media0.
            Uri item = ContentUris.withAppendedId(uri, files.size() + 1);
            File file = new File(getContext().getCacheDir(), "media" + files.size());
            files.put(item, file);
            // Opening the item's URI through the content resolver reads its file.
            shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(item, () -> {
                try {
                    return new FileInputStream(file);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            return item;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            ContentValues row = rows.get(uri);
            // Values come in the projection's order, null for a column the row lacks. A URI with
            // no row gives an empty cursor.
            if (row != null) c.addRow(Arrays.stream(projection).map(row::get).toArray());
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deleting changes nothing and reports no rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updating changes nothing and reports no rows.
            return 0;
        }
    }
}
