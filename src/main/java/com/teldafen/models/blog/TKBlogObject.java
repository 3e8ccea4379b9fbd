/*
 * Models one blog entry recorded along a track: an optional comment, picture, video and audio
 * part, plus a location, an abscissa and a transfer state shared by all of them. The UI feeds
 * captured media through the setAcquired methods. Each one replaces the previous part of that kind
 * and may move the blog's location through a priority rule fed by getCurrentLocation. Downloads
 * instead call setMetaData, which only marks parts as present and fills their metadata. Pictures
 * and videos are processed on the thread pool behind a shared placeholder thumbnail, and binaries
 * not held in memory are loaded lazily from FileManager, keyed by the abscissa.
 */
package com.teldafen.models.blog;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.teldafen.TKApp;
import com.teldafen.activities.UIHelper;
import com.teldafen.activities.extern.CaptureActivity;
import com.teldafen.init.AppState;
import com.teldafen.models.DB.FileManager;
import com.teldafen.models.DB.MetaDataBlogManager;
import com.teldafen.models.DataBuffer;
import com.teldafen.models.TKLogger;
import com.teldafen.models.acq.ChannelManager;
import com.teldafen.models.acq.LocationManager;
import com.teldafen.ui.activities.map.MapHelper;
import com.teldafen.utils.ApplicationHelper;
import com.teldafen.utils.BitmapLoader;
import com.teldafen.utils.ImageHelper;
import com.teldafen.utils.LocationUtils;
import com.zaldedor.library.ZaldeDor;
import com.zaldedor.library.utils.ThreadPool;
import com.trekea.androidapp.R;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The inner part classes are non-static: they read the enclosing blog's abs and call its fireEvent
 * and load methods, so each part belongs to exactly one blog.
 */
public class TKBlogObject {


    /*
    * Member variables
    */
    private static final String TAG = TKBlogObject.class.getSimpleName();
    //Transfer states
    public static final int UNKNOWN_STATE = -1;
    /**
     * setLocation moves a blog from UNKNOWN to NO_GPS or WAITING. Nothing in this class sets
     * SENDING, SENT or FAILED; those values arrive only through setTransferState.
     */
    public static final int NO_GPS_STATE = 0;
    public static final int WAITING_STATE = 1;
    public static final int SENDING_STATE = 2;
    public static final int SENT_STATE = 3;
    public static final int FAILED_STATE = 4;
    //Download events
    public static final int EVENT_DL__NEW_BINARY = 1;
    /**
     * fireDownloadEvent maps 1 to newBinary, this value 2 to newVideoThumbnail and 3 to
     * newPictureThumbnail; any other value notifies nobody.
     */
    public static final int EVENT_DL__NEW_TH_VID = 2;
    public static final int EVENT_DL__NEW_TH_PIC = 3;
    //Location info
    public static final int UNSET = 0;
    /**
     * Compared with locationInfoCurrentPriority: UNSET is 0, so the first source of any kind may
     * set the location.
     */
    public static final int SET_BY_COMMENT = 1;
    public static final int SET_BY_AUDIO = 2;
    public static final int SET_BY_PHOTO = 3;
    public static final int SET_BY_VIDEO = 4;
    //Blog type
    public static final int BLOG_TYPE_UNKNOWN = -1;
    /**
     * getType returns one of these. MULTI also covers a blog with no part at all, because that
     * case falls through every single-type test.
     */
    public static final int BLOG_TYPE_TEXT = 0;
    public static final int BLOG_TYPE_AUDIO = 1;
    public static final int BLOG_TYPE_PICTURE = 2;
    public static final int BLOG_TYPE_VIDEO = 3;
    public static final int BLOG_TYPE_MULTI = 4;
    /**
     * Placeholder thumbnail shared by all blogs and built lazily from a drawable on first use. It
     * is shown while a picture or video is still being processed.
     */
    private static Bitmap loadingImage = null;
    /**
     * Built lazily on the first setMetaData call and reused. Parsing is serialized on the class
     * lock because one builder serves every instance.
     */
    private static DocumentBuilder docBuilder = null;
    private Comment comment = null;
    private Picture picture = null;
    private Audio sound = null;
    private Video video = null;
    /**
     * Blog abscissa. A value above 0 means it is set. It is also the key FileManager uses to find
     * thumbnails and binaries, so every lazy loader returns null while it is 0.
     */
    private double abs = 0.0;
    private int pointIndex;
    private Location location = null;
    /**
     * Each list also serves as its own lock for add and fire.
     */
    private ArrayList<Listener> listeners = new ArrayList<Listener>();
    private ArrayList<DownloadListener> dlListeners = new ArrayList<DownloadListener>();
    private boolean markedForDelete = false;
    private int transferState = UNKNOWN_STATE;
    /**
     * Highest location source applied so far, from UNSET up to SET_BY_VIDEO.
     */
    private int locationInfoCurrentPriority = UNSET;

    /**
     * Ages are in milliseconds, and -1 marks a missing fix; every test uses "> 0", so a missing
     * fix never passes. During acquisition this returns null rather than a stale fix. Outside
     * acquisition it falls back to the raw fix, which may itself be null.
     */
    public static Location getCurrentLocation() {
        // On doit choisir entre trois positions possible :
        // - La dernière position acquise (latestLoc)
        // - La dernière position "bonne" (latestGoodLoc), qui peut dater si le GPS a été perdu
        // - La dernière position gardée en stock
        Location latestGoodLoc = LocationManager.getCurrentGoodLocation();
        Location latestLoc = LocationManager.getCurrentLocation();
        // Stored as double so the age differences below need no cast.
        double now = new Date().getTime();

        double currentAge = -1;
        if (latestLoc != null) {
            currentAge = Math.abs(now - latestLoc.getTime());
        }

        double latestGoodAge = -1;
        if (latestGoodLoc != null) {
            latestGoodAge = Math.abs(now - latestGoodLoc.getTime());
        }

        // Gap between the raw fix and the last good fix. A small gap means the good fix was still
        // valid shortly before the raw one.
        double timeBetweenLatestGoodAndCurrent = -1;
        if (latestLoc != null && latestGoodLoc != null) {
            timeBetweenLatestGoodAndCurrent = Math.abs(latestLoc.getTime() - latestGoodLoc.getTime());
        }


        // Si le GPS fonctionne bien, est-il préférable d'utiliser le dernier point mesuré...
        if (AppState.isAcqStarted()) {

            // (A) ...ou d'utiliser un ancien point acquis par le GPS,
            // mais qui a une altitude, afin d'être cohérent avec les
            // courbes de profil, si on a réussi à le mesurer assez
            // souvent ?
            Location loc = LocationManager.getLatestAcquiredLocation(true);

            // Case (A): e.g. a GPS point with an altitude taken 15 s ago is returned. At 25 s old,
            // or with the altitude sentinel -1000000, the code falls through to (B).
            if (!LocationUtils.isNullLocation(loc)) {
                // J'ai trouvé un point acquis par le GPS dont :
                // - j'ai l'altitude
                // - l'instant est proche de maintenant
                long age = System.currentTimeMillis() - loc.getTime();
                if (age <= 20000 && loc.getAltitude() != -1000000) {
                    //  pas d'altitude inconnu
                    return loc;
                }
            }

            // (B) ...ou d'utiliser le dernier point acquis par le GPS,
            // afin d'avoir le réactivité la plus immédiate possible ?
            if (latestGoodAge > 0 && latestGoodAge <= 10000) {
                // e.g. a good fix 8 s old is returned directly.
                return latestGoodLoc;
            } else {
                // e.g. a good fix 30 s old, with the raw fix taken 5 s after it and the raw fix
                // itself 15 s old: the good fix is still used.
                if (timeBetweenLatestGoodAndCurrent > 0
                        && timeBetweenLatestGoodAndCurrent <= 10000
                        && currentAge > 0
                        && currentAge <= 20000)
                    return latestGoodLoc;
            }

            // During acquisition, a fix that fails every test above leaves the caller without a
            // location instead of giving it an old one.
            return null;
        } else if (LocationUtils.isNullLocation(latestGoodLoc)) {
            // Pas de bonne localisation prise, mais une localisation Réseau
            return latestLoc;
        } else {
            // e.g. a good fix 8 s old is returned directly.
            if (latestGoodAge > 0 && latestGoodAge <= 10000) {
                return latestGoodLoc;
            } else {
                // Same rule as during acquisition, but the raw fix may be up to 60 instead of 20
                // seconds old before the good fix is rejected.
                if (timeBetweenLatestGoodAndCurrent > 0
                        && timeBetweenLatestGoodAndCurrent <= 10000
                        && currentAge > 0
                        && currentAge <= 60000)
                    return latestGoodLoc;
            }

            // Neither good-fix rule matched, so the raw fix, possibly coarse, is used.
            return latestLoc;
        }
    }

    /**
     * Returns milliseconds, or -1 when both the MediaStore query and the MediaPlayer fallback
     * fail. Needs a current activity for its ContentResolver.
     */
    public static int getSoundDuration(File sound) {
        int duration = -1;
        Cursor cursor = UIHelper
                .getCurrentActivity()
                .getContentResolver()
                .query(Uri.fromFile(sound),
                        new String[] { MediaStore.Audio.Media.DURATION },
                        null, null, MediaStore.Audio.Media.DISPLAY_NAME);
        // The cursor is closed in finally even if the duration string cannot be parsed.
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                duration = Integer.parseInt(cursor.getString(0));
                Log.i("AUDIO", "Audio duration is " + duration);
            } finally {
                cursor.close();
            }
        } else {
            Log.i("AUDIO", "Could not get audio duration from file  "
                    + sound.getPath());
        }
        // Fallback used when MediaStore gave nothing. The player is released in finally so a
        // failed prepare does not leak it.
        if (duration < 0) {

            MediaPlayer mp = new MediaPlayer();
            try {
                mp.setDataSource(sound.getPath());
                mp.prepare();
                duration = mp.getDuration();
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                mp.release();
            }
            Log.i("AUDIO", "Audio duration is " + duration);

        }
        return duration;
    }

    /**
     * Unlike the other media helpers, this is an instance method; VideoProcessor calls it when
     * metadata gave no resolution.
     */
    public Rect getVideoResolution(File video) {
        Rect res = null;
        Cursor cursor = MediaStore.Video
                .query(UIHelper.getCurrentActivity().getContentResolver(),
                        Uri.fromFile(video),
                        new String[] { MediaStore.Video.VideoColumns.RESOLUTION });
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                String tmp = cursor.getString(0);
                if (tmp != null) {
                    // The RESOLUTION column holds "WxH": "1920x1080" gives Rect(0, 0, 1920, 1080).
                    // Any other shape, or a non-numeric part, leaves res null so the MediaPlayer
                    // fallback runs.
                    String[] dim = tmp.split("x");
                    if (dim.length == 2) {
                        try {
                            int w = Integer.parseInt(dim[0]);
                            int h = Integer.parseInt(dim[1]);
                            res = new Rect(0, 0, w, h);
                        } catch (NumberFormatException ignore) {
                            // Do nothing
                        }
                    }
                }
            } finally {
                cursor.close();
            }
            Log.i("VIDEO", "Video resolution is " + res);
        } else {
            Log.i("VIDEO", "Could not get video resolution from file  "
                    + video.getPath());
        }
        // Returns null only when both MediaStore and MediaPlayer fail.
        if (res == null) {

            MediaPlayer mp = new MediaPlayer();
            try {
                mp.setDataSource(video.getPath());
                mp.prepare();
                res = new Rect(0, 0, mp.getVideoWidth(), mp.getVideoHeight());
            } catch (Throwable e1) {
                e1.printStackTrace();
            } finally {
                mp.release();
            }
            Log.i("VIDEO", "Video duration is " + res);

        }
        return res;
    }

    /**
     * Returns DATE_TAKEN in epoch milliseconds, or -1 when the query returns no cursor. Unlike
     * duration and resolution, there is no MediaPlayer fallback.
     */
    public static long getVideoStart(File video) {
        long startDate = -1;
        Cursor cursor = MediaStore.Video
                .query(UIHelper.getCurrentActivity().getContentResolver(),
                        Uri.fromFile(video),
                        new String[] { MediaStore.Video.VideoColumns.DATE_TAKEN });
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                startDate = Long.parseLong(cursor.getString(0));
                Log.i("VIDEO", "Video start date is " + startDate);
            } finally {
                cursor.close();
            }
        } else {
            Log.i("VIDEO", "Could not get video start date from file  "
                    + video.getPath());
        }
        return startDate;
    }

    /**
     * Same two-step lookup as getSoundDuration: MediaStore first, then MediaPlayer; -1 when both
     * fail.
     */
    public static int getVideoDuration(File video) {
        int duration = -1;
        Cursor cursor = MediaStore.Video
                .query(UIHelper.getCurrentActivity().getContentResolver(),
                        Uri.fromFile(video),
                        new String[] { MediaStore.Video.VideoColumns.DURATION });
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                duration = Integer.parseInt(cursor.getString(0));
                Log.i("VIDEO", "Video duration is " + duration);
            } finally {
                cursor.close();
            }
        } else {
            Log.i("VIDEO", "Could not get video duration from file  "
                    + video.getPath());
        }
        if (duration < 0) {

            MediaPlayer mp = new MediaPlayer();
            try {
                mp.setDataSource(video.getPath());
                mp.prepare();
                duration = mp.getDuration();
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                mp.release();
            }
            Log.i("VIDEO", "Video duration is " + duration);

        }
        return duration;
    }

    /**
     * Priorities only ever rise: comment 1, audio 2, photo 3, video 4. A later, lower-priority
     * source never moves the blog. The priority is recorded even when no location is available, so
     * a lower source will not retry after a failed attempt. The abscissa is taken from the fix
     * time, not from the media time. Through setLocation, a located blog becomes WAITING to be sent.
     */
    private void updateBlogLocationIfNeeded(int priority) {
        // On met à jour les infos de localisation si on a une source
        // "plus prioritaire" (1 = Commentaire, 2 = Son, 3 = Photo)
        if (priority > locationInfoCurrentPriority) {
            // Called only when the priority rises. A null result still records the priority just
            // below.
            Location newLoc = getCurrentLocation();
            Log.d(TAG, "Updating blog location to " + newLoc);
            if (newLoc != null) {
                setLocation(new Location(newLoc));
                abs = ZaldeDor.dateToAbscissa(new Date(newLoc.getTime()));
            }
            locationInfoCurrentPriority = priority;
        }
    }

    /**
     * The copy gets fresh, empty listener lists, and its location priority stays UNSET, since copy
     * does not transfer it.
     */
    @Override
    public TKBlogObject clone() {
        TKBlogObject res = new TKBlogObject();
        res.copy(this);
        return res;
    }

    /**
     * The location is shared by reference, while the parts go through their copy constructors. A
     * part absent from obj is left as it is in this object, not cleared.
     */
    public void copy(TKBlogObject obj) {
        markedForDelete = obj.markedForDelete;
        transferState = obj.transferState;
        abs = obj.abs;
        location = obj.location;
        pointIndex = obj.pointIndex;

        if (obj.hasText()) {
            comment = new Comment(obj.getComment());
        }
        if (obj.hasPicture()) {
            picture = new Picture(obj.getPicture());
        }
        if (obj.hasVideo()) {
            video = new Video(obj.getVideo());
        }
        if (obj.hasSound()) {
            sound = new Audio(obj.getAudio());
        }
    }

    /**
     * Sets the listener lists to null, so after this call addListener, removeListener and
     * fireEvent on this object throw NullPointerException; the object must not be reused.
     */
    public void dispose() {
        listeners.clear();
        listeners = null;
        dlListeners.clear();
        dlListeners = null;
        if (comment != null) {
            comment.dispose();
        }
        comment = null;
        if (picture != null) {
            picture.dispose();
        }
        picture = null;
        if (video != null) {
            video.dispose();
        }
        video = null;
        if (sound != null) {
            sound.dispose();
        }
        sound = null;
        location = null;
    }

    public void addListener(Listener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    public void removeListener(Listener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    /**
     * Event codes: 0 thumbnailReady, 1 thumbnailVideoReady, 2 blogVoiceModification, 3
     * commentModified, 4 errorProcessingPicture, 5 errorProcessingVideo; other codes are ignored.
     * Called from the processors' worker threads as well as from setters, so listeners may run off
     * the UI thread.
     */
    void fireEvent(int event) {
        synchronized (listeners) {
            for (Listener l : listeners) {
                switch (event) {
                case 0:
                    l.thumbnailReady();
                    break;
                case 1:
                    l.thumbnailVideoReady();
                    break;
                case 2:
                    l.blogVoiceModification();
                    break;
                case 3:
                    l.commentModified();
                    break;
                case 4:
                    l.errorProcessingPicture();
                    break;
                case 5:
                    l.errorProcessingVideo();
                    break;
                }
            }
        }
    }

    public void addDownloadListener(DownloadListener l) {
        synchronized (dlListeners) {
            dlListeners.add(l);
        }
    }

    /**
     * Unlike addDownloadListener, this does not take the list lock.
     */
    public void removeDownloadListener(DownloadListener l) {
        dlListeners.remove(l);
    }

    public void fireDownloadEvent(int event) {
        synchronized (dlListeners) {
            switch (event) {
            case EVENT_DL__NEW_BINARY:
                for (DownloadListener dl : dlListeners) {
                    dl.newBinary();
                }
                break;
            case EVENT_DL__NEW_TH_VID:
                for (DownloadListener dl : dlListeners) {
                    dl.newVideoThumbnail();
                }
                break;
            case EVENT_DL__NEW_TH_PIC:
                for (DownloadListener dl : dlListeners) {
                    dl.newPictureThumbnail();
                }
                break;
            }
        }
    }

    /**
     * A missing part counts as ready, so a blog with no picture and no video is always ready.
     */
    public boolean isReady() {
        // Return true if we know that there is no picture or video anymore
        // being processed in background
        return (!hasPicture() || !getPicture().processingPicture)
                && (!hasVideo() || !getVideo().processingVideo);
    }

    // Check if the blog has data
    public boolean hasData() {
        // Based only on which parts exist, not on whether their content has been loaded.
        return hasPicture() || hasVideo() || hasSound() || hasText();
    }

    public boolean hasPicture() {
        return picture != null;
    }

    public boolean hasText() {
        return comment != null;
    }

    public boolean hasSound() {
        return sound != null;
    }

    public boolean hasVideo() {
        return video != null;
    }

    // Set text presence but do not load binaries
    public void setHasText(boolean val) {
        // No-op when presence already matches, so an existing comment keeps its content. Otherwise
        // the old comment is disposed and an empty one is created; setMetaData relies on this.
        if ((val && comment != null) || (!val && comment == null))
            return;

        if (comment != null) {
            comment.dispose();
        }

        comment = val ? new Comment() : null;
    }

    // Set picture presence but do not load binaries
    public void setHasPicture(boolean val) {
        // Same rule as setHasText: an existing picture survives setHasPicture(true) unchanged.
        if ((val && picture != null) || (!val && picture == null))
            return;

        if (picture != null) {
            picture.dispose();
        }

        picture = val ? new Picture() : null;
    }

    // Set video presence but do not load binaries
    public void setHasVideo(boolean val) {
        // Same rule as setHasText: an existing video survives setHasVideo(true) unchanged.
        if ((val && video != null) || (!val && video == null))
            return;

        if (video != null) {
            video.dispose();
        }

        video = val ? new Video() : null;
    }

    // Set audio presence but do not load binaries
    public void setHasAudio(boolean val) {
        // Same rule as setHasText: an existing audio part survives setHasAudio(true) unchanged.
        if ((val && sound != null) || (!val && sound == null))
            return;

        if (sound != null) {
            sound.dispose();
        }

        sound = val ? new Audio() : null;
    }

    // Retrieve a blog comment
    public Comment getComment() {
        return comment;
    }

    // Retrieve a blog picture
    public Picture getPicture() {
        return picture;
    }

    // Retrieve a blog video
    public Video getVideo() {
        return video;
    }

    // Retrieve a blog voice
    public Audio getAudio() {
        return sound;
    }

    public boolean isMarkedForDelete() {
        return markedForDelete;
    }

    /**
     * Marks the blog and records the mark through MetaDataBlogManager.
     */
    public void doMarkForDelete() {
        markForDelete(true, false);
    }

    /**
     * With fromLoad true only the in-memory flag changes and MetaDataBlogManager is not called;
     * with false the mark is also recorded there.
     */
    public void markForDelete(boolean val, boolean fromLoad) {
        markedForDelete = val;

        if (!fromLoad) {
            MetaDataBlogManager.markObjectForDelete(this);
        }
    }

    // Check if the blog has a date
    public boolean hasAbscissa() {
        // Zero or a negative value means no abscissa yet.
        return abs > 0.0;
    }

    // Get the blog date
    public double getAbscissa() {
        return abs;
    }

    // Set the blog abscissa
    public void setAbs(double val) {
        abs = val;
    }

    public int getPointIndex() {
        return pointIndex;
    }

    public void setPointIndex(int val) {
        pointIndex = val;
    }

    // Check if the blog has a location
    public boolean hasLocation() {
        return location != null;
    }

    // Get the position from where the blog was created
    public Location getLocation() {
        return location;
    }

    // Set the position from where the blog was created
    public void setLocation(Location val) {
        // Only UNKNOWN and NO_GPS react: from there a null location gives NO_GPS and any other
        // gives WAITING. A blog already WAITING, SENDING, SENT or FAILED keeps its state when the
        // location changes.
        location = val;

        switch (transferState) {
        case UNKNOWN_STATE:
        case NO_GPS_STATE:
            setTransferState(location == null ? NO_GPS_STATE : WAITING_STATE);
            break;
        }
    }

    public int getTransferState() {
        return transferState;
    }

    public void setTransferState(int val) {
        transferState = val;
    }

    // Compute blog type from object content
    public int getType() {
        // Only one type
        if (hasText() && !hasPicture() && !hasVideo() && !hasSound())
            return BLOG_TYPE_TEXT;
        else if (!hasText() && hasPicture() && !hasVideo() && !hasSound())
            return BLOG_TYPE_PICTURE;
        else if (!hasText() && !hasPicture() && hasVideo() && !hasSound())
            return BLOG_TYPE_VIDEO;
        else if (!hasText() && !hasPicture() && !hasVideo() && hasSound())
            return BLOG_TYPE_AUDIO;
        else
            return BLOG_TYPE_MULTI;
    }

    // Used by the UI to update blog comments (text)
    public void setAcquiredComment(String text) {

        // The previous comment is always discarded. A null text removes the comment, but
        // commentModified is still fired.
        if (comment != null) {
            comment.dispose();
        }

        if (text != null) {
            comment = new Comment();
            comment.text = text;
            if (text == null)
                comment.size = 0;

            else
                comment.size = text.length();

            // textAbs stamps the current abscissa. size here is the String length in characters,
            // so getTextSize returns that cached value rather than recomputing.
            comment.textAbs = ZaldeDor.currentAbscissa();
            updateBlogLocationIfNeeded(SET_BY_COMMENT);
        } else {
            comment = null;
        }
        fireEvent(3);
    }

    // Used by the UI to update blog pictures
    public void setAcquiredPicture(Bitmap image, int maxSize, Rect crop,
            ExifInterface exif) {
        // A null bitmap is accepted when EXIF data is given. PictureProcessor then decodes the
        // capture temp file itself.
        if (picture != null) {
            picture.dispose();
        }

        if (image != null || exif != null) {
            picture = new Picture();
            Log.e("BLOG", "Before Process");
            // Starts background processing and fires thumbnailReady with the placeholder before
            // the location update below runs.
            picture.setFullPicture(image, maxSize, crop, exif);
            updateBlogLocationIfNeeded(SET_BY_PHOTO);
        } else {
            picture = null;
            Log.e("BLOG", "image null");
        }
    }

    /**
     * Requires an existing picture. It drops the in-memory JPEG and thumbnail, so later reads of
     * the thumbnail go to disk through the abscissa.
     */
    public void clearTmpPicture() {
        picture.setPictureData(null);
        picture.setThumbnail(null);
    }

    // Used by the UI to update blog videos
    public void setAcquiredVideo(File videoFile, CaptureActivity.VideoProperties vp) {
        if (video != null) {
            video.dispose();
        }
        if (videoFile != null) {
            video = new Video();
            // vp must not be null. A negative duration from it triggers the MediaStore and
            // MediaPlayer lookup.
            int length = vp.getDuration();
            if (length < 0) {
                length = getVideoDuration(videoFile);
            }
            video.setLength(length);
            Rect res = vp.getResolution();
            if (res != null)
                video.resolution = res;
            double startDate = vp.getStartDate();
            // With no start date from vp, the MediaStore DATE_TAKEN time is converted to an
            // abscissa; a result of 0 or below leaves the video untimed.
            if (startDate < 0) {
                long takenMs = getVideoStart(videoFile);
                if (takenMs > 0)
                    startDate = ZaldeDor.dateToAbscissa(new Date(takenMs));
            }

            // The location is updated only for a timed video. endAbs adds length / 1000 with
            // integer division: a 12500 ms clip adds 12.
            if (startDate > 0) {
                video.startAbs = startDate;
                video.endAbs = startDate + (length / 1000);
                updateBlogLocationIfNeeded(SET_BY_VIDEO);
            }
            Log.e("BLOG", "Video time : " + video.startAbs + " ("
                    + ZaldeDor.abscissaToDate(video.startAbs) + ") ==> " + +video.endAbs + " ("
                    + ZaldeDor.abscissaToDate(video.endAbs) + ")");

            Log.e("BLOG", "Before video Process");
            // Hands the file to VideoProcessor on the thread pool; resolution and size are filled
            // in there.
            video.setFullVideo(videoFile);
        } else {
            video = null;
            Log.e("BLOG", "Error : video file is null");
        }

    }

    // Used by the UI to update blog audio sounds
    public void setAcquiredAudio(File audioFile, int length) {
        if (sound != null) {
            sound.dispose();
        }

        if (audioFile != null) {
            sound = new Audio();
            // setSound already fires event 2, so listeners are notified before size and length are
            // set.
            sound.setSound(audioFile);

            sound.size = sound.getSound().length();
            // A non-positive length triggers the MediaStore and MediaPlayer lookup, which may
            // leave -1.
            if (length <= 0) {
                length = getSoundDuration(audioFile);
            }
            sound.length = length;
            updateBlogLocationIfNeeded(SET_BY_AUDIO);

            fireEvent(2);
        } else {
            sound = null;
            Log.e("BLOG", "sound null");
        }
    }

    /**
     * Returns null when the attribute is absent, so callers test each value before parsing it.
     */
    private static String getStringValueOfAttribute(Node n, String name) {
        Node att = n.getAttributes().getNamedItem(name);
        return att == null ? null : att.getNodeValue();
    }

    // Used by downloads to update blog MetaData
    public void setMetaData(String xml) {
        try {
            if (docBuilder == null) {
                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
                        .newInstance();
                // Never resolve external entities from downloaded metadata
                try {
                    docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException ignore) {
                    // Parser does not support these features
                }
                docBuilder = docBuilderFactory.newDocumentBuilder();
            }

            InputSource src = new InputSource(new StringReader(xml));
            Document doc;
            synchronized (TKBlogObject.class) { // the shared builder parses for one caller at a time
                doc = docBuilder.parse(src);
            }
            // The document's first child is taken as the root, and only its direct children are
            // examined.
            Node root = doc.getFirstChild();
            NodeList nodes = root.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node n = nodes.item(i);
                if (n.getNodeName().equals("location")) {
                    String longitude = getStringValueOfAttribute(n, "longitude");
                    String latitude = getStringValueOfAttribute(n, "latitude");
                    Location coords = new Location("pt");
                    // Coordinates arrive in radians and are stored in degrees; setLocation may
                    // also move the transfer state to WAITING.
                    coords.setLatitude(MapHelper.radToDegree(Double
                            .parseDouble(latitude)));
                    coords.setLongitude(MapHelper.radToDegree(Double
                            .parseDouble(longitude)));
                    setLocation(coords);
                } else if (n.getNodeName().equals("comment")) {
                    setHasText(true);
                } else if (n.getNodeName().equals("pix")) {
                    setHasPicture(true);

                    String w = getStringValueOfAttribute(n, "w");
                    String h = getStringValueOfAttribute(n, "h");
                    // Both w and h must be present; one alone is ignored.
                    if (w != null && h != null) {
                        getPicture().setResolution(Integer.parseInt(w),
                                Integer.parseInt(h));
                    }
                    String size = getStringValueOfAttribute(n, "size");
                    if (size != null) {
                        getPicture().size = Long.parseLong(size);
                    }

                    String heading = getStringValueOfAttribute(n, "heading");
                    String cameraUsed = getStringValueOfAttribute(n, "cameraUsed");
                    // The heading is in degrees in the XML and stored in radians. With cameraUsed
                    // 1 it is shifted by 180 degrees: 200 becomes 380 and 90 becomes -90.
                    if (heading != null) {

                        double head = Double.parseDouble(heading);
                        if (cameraUsed != null && Integer.parseInt(cameraUsed) == 1) {
                            if (head >= 180) {
                                head += 180;
                            } else {
                                head -= 180;
                            }
                        }
                        getPicture().heading = MapHelper.degreeToRad(head);
                    }
                } else if (n.getNodeName().equals("video")) {
                    setHasVideo(true);

                    String w = getStringValueOfAttribute(n, "w");
                    String h = getStringValueOfAttribute(n, "h");
                    if (w != null && h != null) {
                        getVideo().setResolution(Integer.parseInt(w),
                                Integer.parseInt(h));
                    }
                    String size = getStringValueOfAttribute(n, "size");
                    if (size != null) {
                        getVideo().size = Long.parseLong(size);
                    }
                    // Video and sound length are stored as given; nothing here rescales them.
                    String length = getStringValueOfAttribute(n, "length");
                    if (length != null) {
                        getVideo().length = Integer.parseInt(length);
                    }
                    String start = getStringValueOfAttribute(n, "start");
                    if (start != null) {
                        getVideo().startAbs = Double.parseDouble(start);
                    }
                    String end = getStringValueOfAttribute(n, "end");
                    if (end != null) {
                        getVideo().endAbs = Double.parseDouble(end);
                    }
                } else if (n.getNodeName().equals("sound")) {
                    setHasAudio(true);

                    String size = getStringValueOfAttribute(n, "size");
                    if (size != null) {
                        getAudio().size = Long.parseLong(size);
                    }
                    String length = getStringValueOfAttribute(n, "length");
                    if (length != null) {
                        getAudio().length = Integer.parseInt(length);
                    }
                    String start = getStringValueOfAttribute(n, "start");
                    if (start != null) {
                        getAudio().startAbs = Double.parseDouble(start);
                    }
                    String end = getStringValueOfAttribute(n, "end");
                    if (end != null) {
                        getAudio().endAbs = Double.parseDouble(end);
                    }
                }
            }
        } catch (Throwable t) {
            Log.e("BLOG", "Error while Parsing xml: " + xml, t);
        }
    }

    /**
     * Each loader reads FileManager data keyed by this blog's abscissa and a kind name; the result
     * can be null or point to a missing file.
     */
    protected Bitmap loadPictureThumbnail() {
        return FileManager.loadImageForThumbnail(getAbscissa(), "ThPicture");
    }

    protected Bitmap loadVideoThumbnail() {
        return FileManager.loadImageForThumbnail(getAbscissa(), "ThVideo");
    }

    protected Bitmap loadPicture() {
        return FileManager.loadImageForScreen(getAbscissa(), "Picture");
    }

    protected File loadVideo() {
        return new File(FileManager.getFileNameForValueAt(getAbscissa(),
                "Video", false));
    }

    protected File loadAudio() {
        return new File(FileManager.getFileNameForValueAt(getAbscissa(),
                "Audio", false));
    }

    /**
     * Callbacks for local processing results, dispatched by fireEvent's integer codes.
     */
    public interface Listener {
        void thumbnailReady();

        void thumbnailVideoReady();

        void blogVoiceModification();

        void commentModified();

        void errorProcessingPicture();

        void errorProcessingVideo();
    }

    /**
     * Callbacks for downloaded data, dispatched by fireDownloadEvent.
     */
    public interface DownloadListener {
        void newBinary();

        void newPictureThumbnail();

        void newVideoThumbnail();
    }

    /**
     * No-op Listener, so a subclass overrides only the callbacks it needs.
     */
    public static class Adapter implements Listener {
        @Override
        public void thumbnailReady() {
        }

        @Override
        public void thumbnailVideoReady() {
        }

        @Override
        public void blogVoiceModification() {
        }

        @Override
        public void commentModified() {
        }

        @Override
        public void errorProcessingPicture() {
        }

        @Override
        public void errorProcessingVideo() {
        }
    }

    public class Audio {
        public int length;
        public long size;
        public double startAbs;
        public double endAbs;
        public String encoding;
        public int quality;
        public double sampleRate;
        public int bitRate;
        public int numberOfChannels;
        public String format;
        public Location startLocation;
        public Location endLocation;
        /**
         * Audio file. It stays null until set or lazily resolved from the abscissa.
         */
        private File sound;

        public Audio() {
            length = 0;
            size = 0;
            startAbs = 0;
            endAbs = 0;
            encoding = null;
            sound = null;
            quality = -1;
            format = null;
            sampleRate = 0;
            bitRate = 0;
            numberOfChannels = 0;
        }

        /**
         * Shares the same File but deep-copies both locations, so changing one copy's location
         * does not affect the other.
         */
        public Audio(Audio val) {
            sound = val.sound;
            length = val.length;
            size = val.size;
            startAbs = val.startAbs;
            endAbs = val.endAbs;
            encoding = val.encoding;
            quality = val.quality;
            sampleRate = val.sampleRate;
            bitRate = val.bitRate;
            numberOfChannels = val.numberOfChannels;
            format = val.format;

            if (val.startLocation != null)
                startLocation = new Location(val.startLocation);
            if (val.endLocation != null)
                endLocation = new Location(val.endLocation);
        }

        public void dispose() {
            sound = null;
            encoding = null;
            format = null;
        }

        /**
         * A cached size above 0 is returned directly. Otherwise the file is resolved and measured;
         * a missing file makes File.length give 0, and 0 is not cached, so the next call measures
         * again.
         */
        public long getAudioSize() {
            if (size > 0) {
                return size;
            } else {
                if (sound == null) {
                    getSound();
                }
                if (sound != null) {
                    size = sound.length();
                }
                return size;
            }
        }

        /**
         * Same caching rule as getAudioSize: 0 or a negative length triggers getSoundDuration,
         * which can store -1.
         */
        public int getLength() {
            if (length > 0) {
                return length;
            } else {
                if (sound == null) {
                    getSound();
                }
                if (sound != null) {
                    length = getSoundDuration(sound);
                }
                return length;
            }
        }

        public void setLength(int val) {
            length = val;
        }

        /**
         * Builds the File from FileManager's name for the abscissa; the File may not exist on
         * disk.
         */
        public File getSound() {
            if (sound == null && abs > 0) {
                sound = loadAudio();
            }
            return sound;
        }

        /**
         * Also notifies listeners with blogVoiceModification, event 2.
         */
        public void setSound(File f) {
            sound = f;
            fireEvent(2);
        }
    }

    public class Comment {
        public String text;
        public double textAbs;
        public int size;

        public Comment() {
            text = null;
            textAbs = 0;
            size = 0;
        }

        public Comment(Comment val) {
            text = val.text;
            textAbs = val.textAbs;
            size = val.size;
        }

        public void dispose() {
            text = null;
        }

        /**
         * A cached size above 0 wins. Otherwise it counts UTF-8 bytes: "café" gives 5, not 4. On
         * an encoding error the current size, usually 0, is returned.
         */
        public int getTextSize() {
            try {
                if (size > 0) {
                    return size;
                } else {
                    if (text == null) {
                        return 0;
                    }
                    size = text.getBytes("utf-8").length;
                    return size;
                }
            } catch (Throwable t) {
                Log.e("BlogObject", "Error getting Comment size", t);
            }
            return size;
        }

        public String getText() {
            return text;
        }

        /**
         * Cuts to the first 50 characters; shorter or null text is returned unchanged.
         */
        public String getShortText() {
            return text != null && text.length() > 50 ? text.substring(0, 50) : text;
        }
    }

    public class Picture {
        public Rect resolution;
        public byte[] pictureData;
        public double pictureAbs;
        public HashMap<String, Object> internalMetaData;
        public int cameraUsed;
        public double heading;
        public String encoding;
        public int withFlash;
        /**
         * Set by setFullPicture and cleared by PictureProcessor. It is volatile because getters on
         * other threads poll it.
         */
        volatile boolean processingPicture;
        private long size;
        private Bitmap thumbnail;

        public Picture() {
            thumbnail = null;
            pictureData = null;
            resolution = null;
            pictureAbs = 0;
            size = 0;
            cameraUsed = -1;
            heading = -1;
            encoding = null;
            withFlash = -1;
            processingPicture = false;
        }

        public Picture(Picture val) {
            thumbnail = val.thumbnail;
            pictureData = val.pictureData;
            resolution = val.resolution;
            pictureAbs = val.pictureAbs;
            size = val.size;
            cameraUsed = val.cameraUsed;
            heading = val.heading;
            encoding = val.encoding;
            withFlash = val.withFlash;
            processingPicture = val.processingPicture;
        }

        public void dispose() {
            thumbnail = null;
            pictureData = null;
            resolution = null;
            encoding = null;
            internalMetaData = null;
        }

        /**
         * While processing, this returns the placeholder. Without an in-memory thumbnail it reads
         * disk on every call, because the loaded bitmap is not stored.
         */
        public Bitmap getThumbnail() {
            if (thumbnail == null && abs > 0) {
                Log.e("BLOG", "Reading Thumbnail from disk");
                return loadPictureThumbnail();
            } else {
                return thumbnail;
            }
        }

        public void setThumbnail(Bitmap val) {
            thumbnail = val;
        }

        /**
         * Blocks the calling thread, polling every 100 ms, until processing ends. It then loads a
         * screen-sized image from disk by abscissa rather than decoding pictureData, and returns
         * null while the abscissa is unset.
         */
        public Bitmap getPicture() {
            while (processingPicture) {
                try {
                    Thread.sleep(100);
                } catch (Throwable ignore) {
                } // Wait for the thumbnail to be generated
            }
            if (abs > 0) {
                return loadPicture();
            } else {
                return null;
            }
        }

        /**
         * Blocks like getPicture, then returns the in-memory JPEG, which is null after
         * clearTmpPicture or dispose.
         */
        public byte[] getPictureData() {
            while (processingPicture) {
                try {
                    Thread.sleep(100);
                } catch (Throwable ignore) {
                }// Wait for the thumbnail to be generated
            }
            return pictureData;
        }

        public void setPictureData(byte[] val) {
            pictureData = val;
        }

        /**
         * Returns a zero Rect instead of waiting while processing, and does not cache it, so a
         * later call computes the real value. Otherwise the size is taken from the loaded bitmap
         * and cached.
         */
        public Rect getResolution() {
            if (resolution == null) {
                if (processingPicture) {
                    return new Rect(0, 0, 0, 0);
                }
                Bitmap bm = getPicture();
                if (bm == null) {
                    return new Rect(0, 0, 0, 0);
                }
                resolution = new Rect(0, 0, bm.getWidth(), bm.getHeight());
            }
            return resolution;
        }

        public void setResolution(int w, int h) {
            resolution = new Rect(0, 0, w, h);
        }

        /**
         * 0 and below mean unknown: the file named for the abscissa is measured and cached. A
         * missing file is logged and gives 0 without caching.
         */
        public long getPictureSize() {
            if (size > 0) {
                return size;
            } else {
                File f = new File(FileManager.getFileNameForValueAt(abs,
                        "Picture", false));
                if (!f.exists()) {
                    TKLogger.logMsg("Unexisting file " + f.getAbsolutePath(),
                            TKLogger.kTRACEBLOGS);
                    return 0;
                }
                return size = f.length();
            }
        }

        public void setPictureSize(long val) {
            size = val;
        }

        /**
         * The flag must be true before the task is queued, because PictureProcessor exits
         * immediately when it finds the flag false. resolution is cleared so getResolution reports
         * a zero Rect until processing sets it.
         */
        public void setFullPicture(final Bitmap imageTmp, final int maxSize, final Rect crop,
                final ExifInterface exif) {

            if (loadingImage == null) {
                loadingImage = ImageHelper.thumbnailFromImage(
                        BitmapFactory.decodeResource(TKApp.getCtx().getResources(),
                                R.drawable.image_missing), ImageHelper.getThumbnailMaxSize());
            }

            final TKBlogObject b = TKBlogObject.this;
            thumbnail = loadingImage;
            processingPicture = true;
            resolution = null;

            ThreadPool.execute(new PictureProcessor(this, imageTmp, crop, maxSize, exif));

            // Listeners learn right away that a placeholder thumbnail is available.
            b.fireEvent(0);
        }

        /**
         * A heading of exactly 0 is treated as unknown and read from the "Headings" channel at the
         * blog abscissa, taking value index 1 of the first point. The constructor default -1 is
         * returned as is.
         */
        public double getHeading() {
            if (heading == 0) {
                DataBuffer buf = ChannelManager.getChannel("Headings")
                        .readPointsFromTo(getAbscissa(), getAbscissa());
                if (buf != null && buf.getPointsCount() > 0) {
                    heading = buf.getPoint(0).getValues()[1];
                }
            }
            return heading;

        }
    }

    @SuppressLint("NewApi")
	class PictureProcessor implements Runnable {
        private Picture pix;
        private Bitmap tmpFullPicture;
        private Rect crop;
        private ExifInterface exif;
        private int maxSize;

        public PictureProcessor(Picture pix, Bitmap fullPix, Rect crop,
                int maxSize, ExifInterface exif) {
            this.pix = pix;
            tmpFullPicture = fullPix;
            this.crop = crop;
            this.exif = exif;
            this.maxSize = maxSize;
        }

        public void dispose() {
            if (tmpFullPicture != null) {
                tmpFullPicture.recycle();
            }
            exif = null;
            pix = null;
            tmpFullPicture = null;
            crop = null;
        }

        @Override
        public void run() {
            // A cleared flag means processing was stopped before the task ran; it releases its
            // bitmap and fires no event.
            if (!pix.processingPicture) {
                pix.processingPicture = false;
                dispose();
                return;
            }
            boolean success = true;
            try {
                Bitmap b;
                // No bitmap was passed in, so the capture temp file is decoded, downsampled to
                // maxSize when that is positive.
                if (tmpFullPicture == null) {
                    if (maxSize > 0) {
                        tmpFullPicture = BitmapLoader.doLoad(
                                BlogObjectAcqManager.getPictureTempFileName(), maxSize);

                    } else {
                        tmpFullPicture = BitmapFactory.decodeFile(BlogObjectAcqManager
                                .getPictureTempFileName());
                    }
                }

                // Bitmap.getByteCount needs API level 12.
                if (Build.VERSION.SDK_INT >= 12) {
                    Log.e("BLOG", "Processing picture " + tmpFullPicture.getWidth() + "x"
                            + tmpFullPicture.getHeight() + " size: "
                            + tmpFullPicture.getByteCount());
                }

                // Without supplied EXIF data, the orientation is read from the same temp file.
                if (exif == null) {
                    exif = new ExifInterface(BlogObjectAcqManager.getPictureTempFileName());
                }

                int orientation =
                        exif.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL);

                TKLogger.logMsg(" * Processing image "
                        + tmpFullPicture.getWidth()
                        + "x"
                        + tmpFullPicture.getHeight()
                        + " oriented:" + orientation,
                        TKLogger.kTRACEBLOGS);
                Log.e("BLOGS", " * Processing image "
                        + tmpFullPicture.getWidth()
                        + "x"
                        + tmpFullPicture.getHeight()
                        + " oriented:" + orientation);

                int rotation = 0;

                // Only the three pure rotations are handled; flipped or transposed orientations
                // leave rotation at 0.
                switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                }

                if (rotation > 0) {
                    b = tmpFullPicture;
                    // The rotated copy replaces the source, which is recycled at once to limit
                    // peak memory.
                    tmpFullPicture = ImageHelper.rotate(tmpFullPicture, rotation);
                    b.recycle();
                    Log.e("BLOGS", " * Rotating image of " + rotation + " degrees");
                }
                Bitmap processedPicture = tmpFullPicture;

                // The crop rectangle applies to the image after rotation.
                if (crop != null) {
                    b = processedPicture;
                    processedPicture = ImageHelper.cropImage(processedPicture, crop);
                    b.recycle();
                    TKLogger.logMsg(
                            " * Cropped Image " + processedPicture.getWidth() + "x"
                                    + processedPicture.getHeight(),
                            TKLogger.kTRACEBLOGS);
                    Log.e("BLOGS", " * Cropped Image " + processedPicture.getWidth() + "x"
                            + processedPicture.getHeight());
                }

                // The thumbnail is made before resizing, from the full rotated and cropped image.
                pix.setThumbnail(
                        ImageHelper.thumbnailFromImage(
                                processedPicture,
                                ImageHelper.getThumbnailMaxSize()));


                if (maxSize > 0) { // resize
                    Log.e("BLOGS", " * Resizing image to max size " + maxSize + "...");
                    b = processedPicture;
                    processedPicture = ImageHelper.scalePictureWithRatio(processedPicture, maxSize);
                    // scalePictureWithRatio may return the same bitmap when no scaling is needed;
                    // recycling it then would destroy the image still in use.
                    if (processedPicture != b) {
                        b.recycle();
                    }
                    Log.e("BLOGS", " * Picture is now " + processedPicture.getWidth() + "x"
                            + processedPicture.getHeight());

                }

                // The resolution recorded is that of the final stored image, after rotation, crop
                // and resize.
                pix.setResolution(processedPicture.getWidth(), processedPicture.getHeight());

                // Process pix
                pix.setPictureData(ImageHelper.imageToJPEG(processedPicture,
                        BlogObjectAcqManager.getCurrentJPEGCompression()));
                processedPicture.recycle();
                // The picture size is the JPEG byte count, not the pixel count.
                pix.setPictureSize(pix.pictureData.length);
                BlogObjectHelper.fillPictureMetadata(TKBlogObject.this);
            } catch (OutOfMemoryError e) {
                TKLogger.logMsg("Not enough memory to process picture",
                        TKLogger.kTRACEERRORS);
                success = false;
                Log.e("ERROR", "Not enough memory to process picture", e);
            } catch (Throwable t) {
                TKLogger.logMsg("Error Processing picture : " + t.getMessage(),
                        TKLogger.kTRACEERRORS);
                success = false;
                Log.e("ERROR", "Error Processing picture", t);
            }

            // Cleared on success and failure alike, so threads polling in getPicture and
            // getPictureData always stop waiting.
            pix.processingPicture = false;
            TKLogger.logMsg(" * Processing image finished", TKLogger.kTRACEBLOGS);
            Log.e("BLOGS", " * Processing image finished");

            dispose();

            System.gc(); // Force a GC
            // Event 0 is thumbnailReady; event 4 is errorProcessingPicture.
            if (success) {
                fireEvent(0);
            } else {
                fireEvent(4);
            }
        }
    }

    public class Video {
        public long size;
        public String encoding;
        public int cameraUsed;
        public int quality;
        public Location startLocation;
        public Location endLocation;
        /**
         * Set by setFullVideo and cleared by VideoProcessor; isReady reads it.
         */
        volatile boolean processingVideo;
        private int length;
        private Bitmap thumbnail;
        private File video;
        /**
         * Start and end abscissas of the clip. setAcquiredVideo fills them only when a start date
         * is known, and setMetaData from the XML.
         */
        private double startAbs;
        private double endAbs;
        private Rect resolution;

        public Video() {
            length = 0;
            thumbnail = null;
            video = null;
            size = 0;
            startAbs = 0;
            endAbs = 0;
            encoding = null;
            cameraUsed = -1;
            resolution = null;
            quality = -1;
        }

        /**
         * Shares the File and thumbnail, copies the resolution into a new Rect and deep-copies
         * both locations.
         */
        public Video(Video val) {
            length = val.length;
            thumbnail = val.thumbnail;
            video = val.video;
            size = val.size;
            startAbs = val.startAbs;
            endAbs = val.endAbs;
            encoding = val.encoding;
            cameraUsed = val.cameraUsed;
            resolution = new Rect(val.resolution);
            quality = val.quality;

            if (val.startLocation != null)
                startLocation = new Location(val.startLocation);
            if (val.endLocation != null)
                endLocation = new Location(val.endLocation);
        }

        public void dispose() {
            thumbnail = null;
            encoding = null;
            video = null;
            resolution = null;
        }

        public Rect getResolution() {
            return resolution;
        }

        public void setResolution(int w, int h) {
            resolution = new Rect(0, 0, w, h);
        }

        public double getStartAbs() {
            return startAbs;
        }

        public double getEndAbs() {
            return endAbs;
        }

        /**
         * Same caching rule as Audio.getAudioSize: only a size above 0 is cached.
         */
        public long getVideoSize() {
            if (size > 0) {
                return size;
            } else {
                if (video == null) {
                    getVideo();
                }
                if (video != null) {
                    size = video.length();
                }
                return size;
            }
        }

        /**
         * Resolves the File from the abscissa the first time; the file may not exist.
         */
        public File getVideo() {
            if (video == null && abs > 0) {
                video = loadVideo();
            }
            return video;
        }

        public void setVideo(File f) {
            video = f;
        }

        /**
         * As with pictures, the flag must be set before queuing, since VideoProcessor exits when
         * it is false. thumbnailVideoReady fires immediately with the placeholder.
         */
        public void setFullVideo(final File videoFile) {
            if (loadingImage == null) {
                loadingImage = ImageHelper.thumbnailFromImage(
                        BitmapFactory.decodeResource(TKApp.getCtx().getResources(),
                                R.drawable.image_missing), ImageHelper.getThumbnailMaxSize());
            }

            final TKBlogObject b = TKBlogObject.this;
            this.thumbnail = loadingImage;
            this.processingVideo = true;
            ThreadPool.execute(new VideoProcessor(this, videoFile));
            b.fireEvent(1);
        }

        /**
         * Without an in-memory thumbnail, this reads disk on each call once the abscissa is set.
         */
        public Bitmap getThumbnail() {
            if (thumbnail == null && abs > 0) {
                return loadVideoThumbnail();
            } else {
                return thumbnail;
            }
        }

        public void setThumbnail(Bitmap val) {
            thumbnail = val;
        }

        /**
         * A length above 0 is cached; otherwise it is looked up from the file and can become -1.
         */
        public long getLength() {
            if (length > 0) {
                return length;
            } else {
                if (video == null) {
                    getVideo();
                }
                if (video != null) {
                    length = getVideoDuration(video);
                }
                return length;
            }
        }

        public void setLength(int val) {
            length = val;
        }
    }

    /**
     * Runs on the thread pool: builds the thumbnail, attaches the file, resolves and normalizes
     * the resolution, records the size, then fires an event.
     */
    class VideoProcessor implements Runnable {
        private File videoFile;
        private Video video;
        private Bitmap videoThumbnail;

        public VideoProcessor(Video video, File videoFile) {
            this.video = video;
            this.videoFile = videoFile;
        }

        public void dispose() {
            video = null;
            videoThumbnail = null;
        }

        @SuppressLint("NewApi")
        @Override
        public void run() {
            Log.e("BLOG", "videoProcessing");
            boolean success = true;
            MediaMetadataRetriever metaRetriever;
            TKLogger.logMsg(" * Processing video", TKLogger.kTRACEBLOGS);
            // A cleared flag means processing was stopped; the video part is disposed and no event
            // fires.
            if (!video.processingVideo || video == null) {
                video.processingVideo = false;
                video.dispose();
                return;
            }

            try {
                // A MINI_KIND frame is scaled down to thumbnail size. It may be null, in which
                // case the placeholder is replaced by null.
                videoThumbnail = ThumbnailUtils.createVideoThumbnail(videoFile.getPath(),
                        MediaStore.Video.Thumbnails.MINI_KIND);
                if (videoThumbnail != null) {
                    videoThumbnail =
                            ImageHelper.thumbnailFromImage(videoThumbnail,
                                    ImageHelper.getThumbnailMaxSize());
                }
                video.setThumbnail(videoThumbnail);
                video.setVideo(videoFile);

                // MediaMetadataRetriever needs API level 10. A failure only logs, leaving
                // resolution null for the fallback below.
                if (video.resolution == null && ApplicationHelper.getSDKVersion() >= 10) {
                    metaRetriever = new MediaMetadataRetriever();
                    try {
                        metaRetriever.setDataSource(videoFile.getPath());
                        String height = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                        String width = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        video.resolution = new Rect(0, 0, Integer.valueOf(width), Integer.valueOf(height));

                    } catch (Throwable t) {
                        Log.e("BLOG", t.getMessage(), t);
                    } finally {
                        metaRetriever.release();
                    }
                }

                // Fallback through MediaStore, then MediaPlayer.
                if (video.resolution == null) {
                    video.resolution = getVideoResolution(videoFile);
                }

                // Ensure the resolution is correct, often resolution is
                // inverted when camera is in portrait mode
                if (videoThumbnail != null && video.resolution != null) {
                    // The thumbnail's shape decides the true orientation. e.g. a 96x160 thumbnail
                    // (vertical) with a 1920x1080 resolution swaps right and bottom to give
                    // 1080x1920. Both rects start at 0, so swapping the edges swaps width and
                    // height.
                    boolean thumbVertical = videoThumbnail.getHeight() > videoThumbnail.getWidth();
                    boolean invert;
                    if (thumbVertical) {
                        invert = video.resolution.width() > video.resolution.height();
                    } else {
                        invert = video.resolution.height() > video.resolution.width();
                    }
                    if (invert) {
                        int tmp = video.resolution.bottom;
                        video.resolution.bottom = video.resolution.right;
                        video.resolution.right = tmp;
                    }
                }

                Log.i("BLOGS", "Video resolution is " + video.resolution.width() + "x"
                        + video.resolution.height());
                // Size is the file length in bytes.
                video.size = videoFile.length();
                TKLogger.logMsg(" * Processing video finished", TKLogger.kTRACEBLOGS);
            } catch (OutOfMemoryError e) {
                TKLogger.logMsg("Not enough memory to process video", TKLogger.kTRACEERRORS);
                success = false;
                Log.e("ERROR", "Not enough memory to process video", e);
            } catch (Throwable t) {
                TKLogger.logMsg("Error Processing video : " + t.getMessage(),
                        TKLogger.kTRACEERRORS);
                success = false;
                Log.e("ERROR", "Error processing video", t);
            }
            // Cleared whether or not processing succeeded, so isReady turns true either way.
            video.processingVideo = false;
            // Event 1 is thumbnailVideoReady; event 5 is errorProcessingVideo.
            if (success) {
                fireEvent(1);
            } else {
                fireEvent(5);
            }
            dispose();
        }
    }
}
