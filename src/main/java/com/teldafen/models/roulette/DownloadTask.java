/*
 * Downloads one URL into a file on a worker thread and resumes partial transfers. Bytes are
 * appended to a "_DL_" temporary file beside the destination. On restart, what the temporary file
 * already holds is skipped from the response stream, and the file is renamed onto the destination
 * when the stream ends. pause() and resume() toggle a volatile flag that the copy loop checks;
 * resume() also submits the task to ThreadPool. Outcomes reach a DownloadListener as progress,
 * completed, error, or fatalError after too many attempts.
 */
package com.teldafen.models.roulette;

import android.util.Log;

import com.zaldedor.library.utils.ThreadPool;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

public class DownloadTask implements Runnable {

    private URL url;
    private File dest;
    private String channel;
    private long fileLength;
    private long total;

    private DownloadListener listener;
    private volatile boolean isDownloadPaused;

    /**
     * Guards run() so that extra submissions from repeated resume() calls return at once while a
     * transfer is in progress.
     */
    private volatile boolean running;
    private String filename;

    /**
     * Counts calls to run() that got past the guard, whether they succeeded or not; reset() clears
     * it.
     */
    private int retries;

    public static interface DownloadListener {
        public void progressedTo(double d); // progress in percent

        public void paused();

        public void resumed();

        public void completed(DownloadTask task);

        public void error(DownloadTask task);

        public void fatalError(DownloadTask task);
    }
    
    /**
     * Returns null instead of throwing when construction fails, for instance on a malformed URL
     * string.
     */
    public static DownloadTask createTask(String filename, String url, String channel, File dest, DownloadTask.DownloadListener listener) {
        DownloadTask res = null;
        try {
            res = new DownloadTask(filename, url, channel, dest, listener);
        } catch ( Throwable t ) {
            t.printStackTrace();
        }
        return res;
    }

    public static void taskFinishedForTrip(DownloadTask task, PublishedTrip trip) {
        
        
    }

    public DownloadTask(String filename, String url, String channel, File dest, DownloadListener listener) throws MalformedURLException {
        this(filename, new URL(url), channel, dest, listener);
    }

    public DownloadTask(String filename, URL url, String channel, File dest, DownloadListener listener) {
        this.url = url;
        this.dest = dest;
        this.channel = channel;

        this.listener = listener;
        this.running = false;
        this.filename = filename;

        this.retries = 0;
    }

    public void dispose() {
        pause();//stop
        this.url = null;
        this.dest = null;
    }

    public String getChannel() {
        return channel;
    }

    public long getFileLength() {
        return fileLength;
    }

    public long getTotal() {
        return total;
    }

    /**
     * Percentage of the expected length, e.g. 512 of 2048 bytes gives 25.0. If the server gave no
     * length, fileLength is -1 and the result is negative.
     */
    public double getProgress() {
        return 100 * (double) total / fileLength;
    }

    public String getFileName() {
        return filename;
    }

    public File getDest() {
        return dest;
    }

    /**
     * Only sets the flag; the running loop notices it after its next read, and a paused task stays
     * idle until resume() submits it again.
     */
    public void pause() {
        isDownloadPaused = true;
        if ( this.listener != null ) {
            listener.paused();
        }
    }

    public void resume() {
        isDownloadPaused = false;
        if ( this.listener != null ) {
            listener.resumed();
        }
        ThreadPool.execute(this);
    }

    public boolean isDownloadPaused() {
        return isDownloadPaused;
    }

    /**
     * Stopping is the same as pausing, so the temporary file is kept and a later resume continues
     * from it.
     */
    public void stop() {
        pause();
    }

    public void reset() {
        this.retries = 0;
    }

    @Override
    public void run() {
        synchronized (this) {
            if (running) {
                Log.v("PUBLISHEDTRIP", "DownloadTask for " + url + " is already running");
                return;
            }

            // Counting starts at 0 and increases once per run, so six attempts are made and the
            // seventh call reports fatalError without connecting.
            if ( retries > 5 ) {
                if ( listener != null ) {
                    listener.fatalError(this);
                }
                return;
            }

            this.running = true;
        }

        Log.v("PUBLISHEDTRIP", "Start DownloadTask for " + url);

        int count;
        InputStream input = null;
        OutputStream output = null;
        
        retries++;
        try {

            HttpURLConnection u = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            // getResponseCode already opens the connection, so the later connect() call has no
            // further effect.
            if( u.getResponseCode() != 200 ) {
                Log.e("PUBLISHEDTRIP", "Error downloading "+url);
                Log.e("PUBLISHEDTRIP", "ResponseCode: " + u.getResponseCode());
                Log.e("PUBLISHEDTRIP", "ResponseMessage: " + u.getResponseMessage());
                this.running =  false;
                if ( listener != null ) {
                    listener.error(this);
                }
                return;
            }

            u.connect();
            fileLength = u.getContentLength();

            // Init input stream to download
            input = new BufferedInputStream(u.getInputStream());
            
            dest.getParentFile().mkdirs();
            // The partial file sits beside the destination, so the final renameTo stays within one
            // directory.
            File tmp = new File(dest.getParentFile(), "_DL_"+dest.getName());
            if( !tmp.exists() )
            {
                tmp.createNewFile();
            }
            output = new FileOutputStream(tmp, true);
            // The response always starts at byte 0, so the bytes already saved are read and thrown
            // away to line the stream up with the end of the file.
            total = tmp.length(); //We skip what was already downloaded
            long skipped = 0;
            while (skipped < total) {
                long n = input.skip(total - skipped);
                // skip() may return 0 without reaching the end; one byte is read to make progress,
                // and the loop stops if the stream ends before the saved length.
                if (n <= 0) {
                    if (input.read() == -1) {
                        break;
                    }
                    n = 1;
                }
                skipped += n;
            }

            byte data[] = new byte[64096];
            boolean finished = true;
            while ((count = input.read(data)) != -1) {
                // The chunk just read is not written, but nothing is lost, because the next run
                // skips by the file's length and fetches it again.
                if ( isDownloadPaused() ) {
                    finished = false;
                    break;
                }
                total += count;

                // writing data to file
                output.write(data, 0, count);

                if (listener != null) {
                    listener.progressedTo(getProgress());
                }
                
            }
            // flushing output
            output.flush();
            output.close();
            output = null;

            // Returns without calling completed or error, leaving the temporary file for the next
            // resume.
            if ( !finished ) {
                Log.v("PUBLISHEDTRIP", "DownloadTask paused for " + url);
                this.running =  false;
                return;
            }
            
            if( !dest.exists() ) {
                dest.createNewFile();
            }
            tmp.renameTo(dest);
            
            Log.v("PUBLISHEDTRIP", "DownloadTask finished for " + url + " size=" + dest.length());


            this.running =  false;
            if ( listener != null ) {
                listener.completed(this);
            }

        } catch (Throwable e) {
            Log.e("PUBLISHEDTRIP", "Error downloading " + url, e);
            this.running =  false;
            if ( listener != null ) {
                listener.error(this);
            }

        } finally {
            if ( output != null ) {
                try {
                    output.close();
                } catch ( Throwable t ) {
                    t.printStackTrace();
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    
    }

    public void setListener(DownloadListener l) {
        this.listener = l;
    }
}
