/*
 * Base for downloaders that fetch one trip's set of files into a destination directory through a
 * FilesetDownloader, acting as that downloader's delegate. Subclasses fill the shared files list
 * in updateFiles(). getRemainingFiles() rebuilds that list and returns a copy, and
 * initializeForDownload() either hands the copy to the FilesetDownloader or reports completion at
 * once when it is empty. Each file name is checked to resolve inside the destination directory and
 * to be new, and it gets a URL that depends on the trip type. Progress callbacks go to the parent
 * TripDownloader, and completion is reported on a ThreadPool thread.
 */
package com.teldafen.models.roulette;

import android.util.Log;

import com.teldafen.models.DataBuffer;
import com.teldafen.models.DataPoint;
import com.teldafen.models.ServerHelper;
import com.teldafen.models.roulette.FilesetDownloader.FileToDownload;
import com.zaldedor.library.utils.ThreadPool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public abstract class AbstractTripDataFileDownloader implements FilesetDownloader.Delegate {
    protected PublishedTrip trip;
    protected File destDir;

    protected TripDownloader parent;
    /**
     * Guarded by its own monitor; subclasses clear and refill it in updateFiles().
     */
    protected ArrayList<FilesetDownloader.FileToDownload> files;
    protected FilesetDownloader downloader;

    public final static String TAG = AbstractTripDataFileDownloader.class.getSimpleName();

    protected static final String CHANNEL_EXTENSION = ".ch";
    protected static final String DOWNLOAD_SHARED_READING_FILE = "/teldafen/DownloadSharedReadingFile";

    public AbstractTripDataFileDownloader(PublishedTrip trip, File dest, TripDownloader parent) {
        this.trip = trip;
        destDir = dest;
        this.parent = parent;
        files = new ArrayList<FilesetDownloader.FileToDownload>();
        // The FilesetDownloader calls back into this object as its delegate.
        downloader = new FilesetDownloader(this.trip, destDir, this);
    }

    /**
     * Disposes the FilesetDownloader and nulls every field, so the object cannot be used
     * afterwards.
     */
    public void dispose() {
        if (downloader != null) {
            downloader.dispose();
        }
        downloader = null;
        this.trip = null;
        this.destDir = null;
        this.files = null;
        this.parent = null;
    }

    public void initializeForDownload() {
        ArrayList<FileToDownload> filesList = new ArrayList<FilesetDownloader.FileToDownload>(getRemainingFiles());
        // An empty list means nothing is needed, so completion is reported without starting the
        // FilesetDownloader.
        if (filesList.isEmpty()) {
            downloaderFinished();
        } else {
            downloader.setRemainingFilesToDownload(filesList);
        }
    }

    public long getTotalDownloaded() {
        return downloader.getTotalDownloaded();
    }

    public boolean hasFailedDownloads() {
        return downloader.hasFailedDownloads();
    }

    public void resetFailedDownloads() {
        downloader.resetFailedDownloads();
    }

    abstract protected void updateFiles();

    /**
     * Add all binary files in a channel to the files to download
     *
     * @param channel_name: The name of the channel
     */
    protected void addBinariesToDownload(String channel_name) {
        // Reads the channel's data points. The text of each point holds a file reference, which is
        // parsed one way for shared trips and another way for other trip types.
        DataBuffer buf = PublishedTripDataManager.getValues(trip, channel_name);
        if (buf == null) {
            // Nothing to download for this channel
        } else {
            // Store the number of medias in the trip
            if (trip.getType() == PublishedTrip.SHARED_TRIP) {
                if (trip.getPictureCount() <= 0 && channel_name.equals("ThPicture")) {
                    trip.setPictureCount(buf.getPointsCount());
                } else if (trip.getAudioCount() <= 0 && channel_name.equals("Audio")) {
                    trip.setAudioCount(buf.getPointsCount());
                } else if (trip.getVideoCount() <= 0 && channel_name.equals("ThVideo")) {
                    trip.setVideoCount(buf.getPointsCount());
                }
            }
            for (DataPoint pt : buf.getPoints()) {
                if (pt.getText() != null) {
                    switch (trip.getType()) {
                        case PublishedTrip.SHARED_TRIP:
                            // For specs see function getUrlFor() below
                            // URL of the file is after the last ";http"
                            int index = pt.getText().lastIndexOf(";http");
                            if (index <= 0) {
                                Log.e("DOWNLOADER", "Error in binary value : " + pt.getText());
                                continue;
                            }
                            String url = pt.getText().substring(index + 1);
                            String fileName;

                            // Keep the extension of the url, after the last "."
                            index = url.lastIndexOf(".");
                            // The extension after the URL's last dot is kept; a URL with no dot
                            // past position 0 is skipped.
                            if (index > 0) {
                                fileName = channel_name + "/" + pt.getAbscissa() + url.substring(index);
                            } else {
                                Log.e("DOWNLOADER", "Invalid url stored in downloaded file : " + pt.getText());
                                continue;
                            }
                            addFileToDownloadAtUrl(fileName, url, channel_name);
                            break;

                        default:
                            // For specs see function getUrlFor() below
                            index = pt.getText().lastIndexOf(";");
                            if (index > 0) {
                                // URL of the file is after the last ";"
                                fileName = pt.getText().substring(index + 1);
                            } else {
                                Log.e("DOWNLOADER", "Invalid url stored in Discover file : " + pt.getText());
                                continue;
                            }
                            addBinaryFileToDownload(fileName, channel_name);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Add a file to the download list
     *
     * @param filename:     the name of the binary file
     * @param channel_name: the channel the file is
     */
    protected void addBinaryFileToDownload(String filename, String channel_name) {
        String path = null;
        String id = null;
        String ext = null;

        // Splits the name into an optional directory prefix (kept with its trailing '/'), an id
        // and an extension; for example, 'Picture/12.jpg' gives 'Picture/', '12' and '.jpg'. A
        // slash at position 0 is not treated as a prefix.
        int index = filename.lastIndexOf("/");
        if (index > 0) {
            path = filename.substring(0, index + 1);
        }
        String wofile = path != null ? filename.substring(index + 1) : filename;

        // Now find the file id: is before the last "." and after the last "/"
        index = wofile.lastIndexOf(".");
        if (index > 0) {
            id = wofile.substring(0, index);
            ext = wofile.substring(index);
        }

        // Get the URL from the original filename
        String url = getUrlFor(filename);
        if (id != null) {
            if (path == null) {
                filename = id + ext;
            } else {
                filename = path + id + ext;
            }
        }
        addFileToDownloadAtUrl(filename, url, channel_name);
    }

    /**
     * Add a file to the file set to download
     *
     * @param filename: The name of the file
     * @param url:      The url where to download the file
     * @param channel:  The channel to which the file belongs
     */
    protected void addFileToDownloadAtUrl(String filename, String url, String channel) {
        // Rejects null names and names that resolve outside destDir, such as names that climb out
        // with '..'.
        if (filename == null || !isInsideDestDir(filename)) {
            Log.e("DOWNLOADER", "Invalid file name : " + filename);
            return;
        }
        synchronized (files) {
            // Be sure there are no duplicates of the file to download
            for (FileToDownload f : files) {
                if (filename.equals(f.filename)) {
                    return;
                }
            }
            // A null URL means the URL is built from the name by getUrlFor().
            String fileUrl = url != null ? url : getUrlFor(filename);
            FileToDownload file = new FileToDownload();
            file.filename = filename;
            file.url = fileUrl;
            file.channel = channel;
            files.add(file);
        }
    }

    /**
     * Compares canonical paths. The separator added to the base stops a sibling such as 'dest2'
     * from matching 'dest'. A path that cannot be resolved counts as outside.
     */
    private boolean isInsideDestDir(String filename) {
        try {
            File base = destDir != null ? destDir : new File("");
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            String target = new File(destDir, filename).getCanonicalPath();
            return target.startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    public void pause() {
        downloader.pause();
    }

    public void resume() {
        downloader.resume();
    }

    public void stop() {
        downloader.stop();
    }

    public void downloaderFinished() {
        // Runs on a pool thread. The delegate is cleared first, so the FilesetDownloader stops
        // calling back before the parent is told this downloader is done.
        ThreadPool.execute(new Runnable() {

            public void run() {
                downloader.setDelegate(null);
                parent.downloaderFinished(AbstractTripDataFileDownloader.this);
            }
        });
    }

    public void downloadModified() {
        parent.downloadModified();
    }

    public void downloadFinished(DownloadTask download) {
        parent.downloadFinished(this, download);
    }

    public ArrayList<FileToDownload> getRemainingFiles() {
        // updateFiles() runs under the files lock, and a copy is returned so callers can iterate
        // over it while the list is refilled.
        synchronized (files) {
            updateFiles();
            return new ArrayList<FileToDownload>(files);
        }
    }

    public boolean fileDownloaded(String filename) {
        Log.d("DOWNLOADER", "File " + filename + " downloaded for trip " + trip.getTitle());
        synchronized (this) {
            // Completion is detected by count: once the FilesetDownloader has downloaded as many
            // files as are listed, finishing is triggered and true is returned.
            if (downloader.getDownloadedFilesCount() == files.size()) {
                Log.d("DOWNLOADER", "Fileset download finished");

                downloaderFinished();

                return true;
            }
            return false;
        }
    }

    /**
     * Shared trips are fetched from the trip's own server, with the id and file as query
     * parameters. Every other trip type is fetched from the roulette server as
     * '<server>/<id>/<filename>'.
     */
    public String getUrlFor(String filename) {
        String url = null;
        switch(trip.getType()) {
            case PublishedTrip.SHARED_TRIP:
                url = trip.getServerUrl() +
                        DOWNLOAD_SHARED_READING_FILE +
                        "?id=" + trip.getId()+
                        "&file=" + filename;
                return url;

            default:
                String tripRouletteServer = ServerHelper.getTripRouletteServer();

                url = tripRouletteServer + "/"
                        + trip.getId()  + "/"
                        + filename;
                return url;
        }
    }

}
