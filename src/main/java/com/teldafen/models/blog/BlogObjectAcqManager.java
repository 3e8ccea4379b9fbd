/*
 * Keeps one blog entry in progress as static state. The comment, picture, video and audio setters
 * build it up, and each setter also writes its piece to SettingsUtils so the static initializer
 * can rebuild the entry the next time the class loads. The first piece creates the entry, which
 * starts location acquisition and notifies AutoTripManager. Saving waits until the entry is ready,
 * adds its location to the GPS channel, hands a clone to BlogObjectManager and may set the trip
 * cover, then clears the entry. Listeners hear of each creation and each clearing.
 */
package com.teldafen.models.blog;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.Log;

import com.teldafen.activities.extern.CaptureActivity;
import com.teldafen.models.DB.FileManager;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.TKLogger;
import com.teldafen.models.acq.ChannelManager;
import com.teldafen.models.acq.LocationManager;
import com.teldafen.models.trip.AutoTripManager;
import com.teldafen.models.trip.CurrentTripManager;
import com.teldafen.models.trip.Trip;
import com.teldafen.models.trip.TripManager;
import com.teldafen.service.LocationService;
import com.teldafen.ui.blog.BlogObjectLocator;
import com.teldafen.utils.ImageHelper;
import com.zaldedor.library.ZaldeDor;

import java.io.File;
import java.util.ArrayList;

public class BlogObjectAcqManager {
    private static final String TAG = BlogObjectAcqManager.class.getSimpleName();

    /**
     * Makes LocationManager start and stop run once per change of state, however often the
     * wrappers are called.
     */
    private static boolean isAcquiringLocations = false;

    /**
     * An ArrayList, so a listener added twice is told twice, and remove drops only one of its
     * copies.
     */
    private static ArrayList<Listener> listeners = new ArrayList();

    public static void addListener(Listener l) {
        listeners.add(l);
    }

    public static void removeListener(Listener l) {
        listeners.remove(l);
    }

    private static TKBlogObject currentBlog = null;

    /**
     * setCurrentPicture stores this path, and loadCurrentBlog later reopens the picture's EXIF
     * from it.
     */
    public static String getPictureTempFileName() {
        return FileManager.getFileNameForValueAt(-1, "Picture", true);
    }

    public static String getVideoTempFileName() {
        return FileManager.getFileNameForValueAt(-1, "Video", true);
    }

    public static String getAudioTempFileName() {
        return FileManager.getFileNameForValueAt(-1, "Audio", true);
    }

    public static double getCurrentJPEGCompression() {
        return ImageHelper.getJPEGCompression();
    }


    /**
     * Only event code 0, which means currentBlogChanged, is handled; any other code calls nothing.
     */
    private static void fireEvent(final int event) {
        for (Listener l : listeners) {
            switch (event) {
                case 0:
                    l.currentBlogChanged();
                    break;
            }
        }
    }

    private static void startAcquiringLocations() {
        if (!isAcquiringLocations) {
            isAcquiringLocations = true;
            LocationManager.startAcquiringLocations();
        }
    }

    private static void stopAcquiringLocations() {
        if (isAcquiringLocations) {
            isAcquiringLocations = false;
            LocationManager.stopAcquiringLocations();
        }
    }

    /**
     * startBlogAcquisition runs before currentBlog is assigned because it only acts while
     * currentBlog is still null.
     */
    private static void ensureCurrentBlog() {
        if (currentBlog == null) {
            startBlogAcquisition();
            currentBlog = new TKBlogObject();
            fireEvent(0);
        }
    }

    /**
     * Runs at the end of every setter and drops an entry left without data; it tells
     * AutoTripManager that acquisition ended even when the entry is kept.
     */
    public static void ensureNotEmptyBlog() {
        if (currentBlog != null && !currentBlog.hasData()) {
            clearCurrentBlog();
        }
        AutoTripManager.onAcquisitionEnded();
    }

    /**
     * Does nothing once an entry exists, so locations and AutoTripManager start only for the first
     * piece.
     */
    public static void startBlogAcquisition() {
        if (currentBlog == null) {
            startAcquiringLocations();
            AutoTripManager.onAcquisitionStarted();
        }
    }

    /**
     * Also acts only while no entry exists; once an entry is started, locations keep running until
     * clearCurrentBlog.
     */
    public static void stopBlogAcquisition() {
        if (currentBlog == null) {
            stopAcquiringLocations();
            AutoTripManager.onAcquisitionEnded();
        }
    }

    public static void clearCurrentBlog() {
        clearCurrentBlog(false);
    }

    /**
     * fromSave skips onBlogCleared, since saveCurrentBlog has already reported onBlogSaved.
     */
    private static void clearCurrentBlog(boolean fromSave) {
        if (currentBlog != null) {
            stopAcquiringLocations();
            currentBlog.dispose();
            currentBlog = null;
            SettingsUtils.clearCurrentBlog();
            fireEvent(0);

            if (!fromSave) AutoTripManager.onBlogCleared();
        }
    }

    /**
     * Does nothing when there is no entry or it holds no data.
     */
    public static void saveCurrentBlog() {
        if (currentBlog != null && currentBlog.hasData()) {
            if (!currentBlog.hasAbscissa()) {
                currentBlog.setAbs(ZaldeDor.currentAbscissa());
            }
            if (!currentBlog.hasLocation()) {
                BlogObjectLocator.locate(currentBlog);
            }

            // Blocks the calling thread in 10 ms steps until the entry is ready; any throwable
            // from sleep is swallowed and the loop goes on.
            while (!currentBlog.isReady()) {
                try {
                    Thread.sleep(10);
                } catch (Throwable e1) {
                }
            }
            // Also store the location in the GPS channel
            if (currentBlog.hasLocation()) {
                if (LocationService.verbose()) TKLogger.logMsg("BlogObjectAcqManager  - will add location in channel", TKLogger.kTRACELOCATIONMANAGER);
                BlogObjectHelper.addPointInChannel(LocationManager.pointForLocation(currentBlog.getLocation()), ChannelManager.getChannel("GPS"));
            }

            // A clone is stored because clearCurrentBlog(true) below disposes the original.
            BlogObjectManager.addNewBlogObject(currentBlog.clone(), true);
            Log.d(TAG, "Saved a blog at location " + currentBlog.getLocation());

            AutoTripManager.onBlogSaved();

            Trip currentTrip = CurrentTripManager.get().getCurrentTrip();
            // A cover abscissa of 0 counts as unset. For example, with a cover of 0 and a picture
            // entry at abscissa 1234, the cover becomes 1234 and the trip is saved.
            if (currentTrip.getCoverAbscissa() == 0 && currentBlog.hasPicture()) {
                currentTrip.setCoverAbscissa(currentBlog.getAbscissa());
                TripManager.saveTrip(currentTrip);
            }

            clearCurrentBlog(true);
        }
    }

    public static void setCurrentComment(final String comment) {
        ensureCurrentBlog();
        currentBlog.setAcquiredComment(comment);
        SettingsUtils.setCurrentBlogText(comment);
        ensureNotEmptyBlog();
    }

    public static void setCurrentPicture(final Bitmap picture, final ExifInterface exif) {
        ensureCurrentBlog();
        int maxSize = ImageHelper.getMaxDimension();
        // crop stays null, so the stored crop is null as well.
        Rect crop = null;

        currentBlog.setAcquiredPicture(picture, maxSize, crop, exif);

        // The temporary file path is saved rather than the bitmap, so a reload rebuilds the
        // picture from that file.
        SettingsUtils.setCurrentBlogPicture(getPictureTempFileName());
        SettingsUtils.setCurrentBlogPictureCrop(crop);
        SettingsUtils.setCurrentBlogPictureMaxSize(maxSize);
        ensureNotEmptyBlog();
    }

    public static void setCurrentVideo(final File video, CaptureActivity.VideoProperties vp) {
        ensureCurrentBlog();
        currentBlog.setAcquiredVideo(video, vp);
        SettingsUtils.setCurrentBlogVideoProperties(vp.toString());
        SettingsUtils.setCurrentBlogVideo(video.getAbsolutePath());
        ensureNotEmptyBlog();
    }

    public static void setCurrentAudio(final File audio, final int length) {
        ensureCurrentBlog();
        currentBlog.setAcquiredAudio(audio, length);
        SettingsUtils.setCurrentBlogAudioLength(length);
        SettingsUtils.setCurrentBlogAudio(audio.getAbsolutePath());
        ensureNotEmptyBlog();
    }

    public static TKBlogObject getCurrentBlog() {
        return currentBlog;
    }

    public interface Listener {
        void currentBlogChanged();
    }

    static {
        // Runs on first use of the class, after the field initializers above, so no listener is
        // registered yet when ensureCurrentBlog fires its event. Each stored piece that is not
        // null creates the entry and starts location acquisition.
        loadCurrentBlog();
    }

    /**
     * Unlike the setters, loading never calls ensureNotEmptyBlog, and a restored entry is not
     * cleared here.
     */
    private static void loadCurrentBlog() {
        String tmp = SettingsUtils.getCurrentBlogText();
        if (tmp != null) {
            ensureCurrentBlog();
            currentBlog.setAcquiredComment(tmp);
        }

        tmp = SettingsUtils.getCurrentBlogPicture();
        if (tmp != null) {
            ensureCurrentBlog();
            try {
                int maxSize = SettingsUtils.getCurrentBlogPictureMaxSize();
                Rect crop = SettingsUtils.getCurrentBlogPictureCrop();
                // The EXIF is read from the stored path, and the bitmap is passed as null. A
                // failure is logged and skips only the picture, so the video and audio still load.
                ExifInterface exif = new ExifInterface(tmp);

                currentBlog.setAcquiredPicture(null, maxSize, crop, exif);
            } catch (Throwable t) {
                Log.e("BLOG", "Error loading current blog", t);
            }
        }

        tmp = SettingsUtils.getCurrentBlogVideo();
        if (tmp != null) {
            ensureCurrentBlog();
            // The properties are parsed back from the string that setCurrentVideo stored with
            // vp.toString().
            currentBlog.setAcquiredVideo(new File(tmp), CaptureActivity.VideoProperties.fromString(SettingsUtils.getCurrentBlogVideoProperties()));
        }

        tmp = SettingsUtils.getCurrentBlogAudio();
        if (tmp != null) {
            ensureCurrentBlog();
            currentBlog.setAcquiredAudio(new File(tmp), SettingsUtils.getCurrentBlogAudioLength());
        }
    }

}
