/*
 * Static front for one lazily created instance that holds the syncers, a processing counter and an
 * hourly sanity timer. start creates the instance and runs each of its nine syncers in list order.
 * stop stops and disposes them, and restart stops and then starts again only in online mode; the
 * sanity timer calls restart every hour. Syncers report activity through startProcessing and
 * stopProcessing, and the counter's moves from 0 to 1 and back to 0 fire started and ended events
 * to static listeners. The class also derives the local history window in seconds and checks
 * whether a blog object's channels have all been synced past it.
 */
package com.teldafen.syncer;

import android.util.Log;

import com.teldafen.init.AppState;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.TKLogger;
import com.teldafen.models.blog.TKBlogObject;
import com.teldafen.utils.ApplicationHelper;
import com.teldafen.utils.Constants;
import com.teldafen.utils.TKLog;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Manager the syncing processes
 */

public class SyncerManager {

    /**
     * Both limits are in days and are converted to seconds by getMaxLocalHistorySeconds.
     */
    private static final int MAX_LOCAL_HISTORY_DISTRIB = 2 * 30; // 2 months
    private static final int MAX_LOCAL_HISTORY_ADHOC = 6 * 30; // 6 months

    /**
     * A non-zero user setting in days wins, e.g. 10 gives 864,000 s; otherwise debug mode gives
     * 180 days (15,552,000 s) and other builds 60 days (5,184,000 s).
     */
    public static int getMaxLocalHistorySeconds() {
        int hist = SettingsUtils.getBlogHistoryLength();
        if (hist != 0)
            return (hist * 24 * 60 * 60);
        if (ApplicationHelper.isDebugMode())
            return (SyncerManager.MAX_LOCAL_HISTORY_ADHOC * 24 * 60 * 60);
        return (SyncerManager.MAX_LOCAL_HISTORY_DISTRIB * 24 * 60 * 60);
    }

    public static long getSyncingDelay() {
        return SettingsUtils.getSyncerDelay();
    }

    /**
     * Synced means every relevant channel's last synced abscissa is strictly greater than the
     * object's; e.g. MetaBlog synced to 1000 with an object at 1000 gives false. The GPS check
     * applies only when acquisition is stopped.
     */
    public static boolean isBlogObjectSynced(TKBlogObject o) {
        if (o.hasLocation()) {// only if the Livetracking is off (acquisition stopped)
            if (AppState.isAcqStopped()) {
                if (SettingsUtils.getLastSyncedAbscissaForChannel("GPS") <= o.getAbscissa())
                    return false;
            }
        }
        if (SettingsUtils.getLastSyncedAbscissaForChannel("MetaBlog") <= o.getAbscissa())
            return false;
        if (o.hasText()) {
            if (SettingsUtils.getLastSyncedAbscissaForChannel("Comment") <= o.getAbscissa())
                return false;
        }
        if (o.hasPicture()) {
            if (SettingsUtils.getLastSyncedAbscissaForChannel("Picture") <= o.getAbscissa())
                return false;
            if (SettingsUtils.getLastSyncedAbscissaForChannel("ThPicture") <= o.getAbscissa())
                return false;
        }
        if (o.hasSound()) {
            if (SettingsUtils.getLastSyncedAbscissaForChannel("Audio") <= o.getAbscissa())
                return false;
        }
        if (o.hasVideo()) {
            if (SettingsUtils.getLastSyncedAbscissaForChannel("Video") <= o.getAbscissa())
                return false;
            if (SettingsUtils.getLastSyncedAbscissaForChannel("ThVideo") <= o.getAbscissa())
                return false;
        }
        return true;
    }

    // SINGLETON
    public static synchronized void start() {
        if (isStarted())
            TKLogger.logMsg("SyncerManager already started", TKLogger.kTRACESYNCER);
        else {
            TKLogger.logMsg("SyncerManager start", TKLogger.kTRACESYNCER);
            // Assigned before _start so that syncers calling the static methods while running
            // already see isStarted true.
            instance = new SyncerManager();
            instance._start();
        }
    }

    public static synchronized void stop() {
        if (!isStarted())
            TKLogger.logMsg("SyncerManager not started", TKLogger.kTRACESYNCER);
        else {
            TKLogger.logMsg("SyncerManager stop", TKLogger.kTRACESYNCER);
            instance._stop();
            // _stop has already set syncers to null, so dispose does not stop the syncers a second
            // time.
            instance.dispose();
            instance = null;
        }
    }

    public static synchronized void restart() {
        TKLog.i("SYNCER", "The SyncerManager will restart.");
        stop();
        // In offline mode the manager stays stopped after a restart.
        if (SettingsUtils.isOnlineMode())
            start();
    }

    public static boolean isStarted() {
        return instance != null;
    }

    public static synchronized boolean isRunning() {
        if (!isStarted())
            return false;
        return instance._isRunning();
    }

    public static synchronized void startProcessing(AbstractSyncer syncer) {
        if (isStarted()) {
            instance._startProcessing(syncer);
        }
    }

    public static synchronized void stopProcessing(AbstractSyncer syncer) {
        if (isStarted()) {
            instance._stopProcessing(syncer);
        }
    }

    public static synchronized boolean hasSomethingToSync() {
        if (!isStarted())
            return false;
        return instance._hasSomethingToSync();
    }

    // INSTANCE
    private static SyncerManager instance = null;

    private ArrayList<AbstractSyncer> syncers;
    private int processCounter;
    /**
     * Hourly task that rebuilds the whole manager through restart.
     */
    private TimerTask sanityCheck;
    private Timer timer;

    private SyncerManager() {
        processCounter = 0;
        sanityCheck = new TimerTask()
        {
            @Override
            public void run()
            {
                // restart disposes this instance, which cancels this timer, and creates a fresh
                // one.
                SyncerManager.restart();
            }
        };
        timer = new Timer();
        // First run one hour after creation, then once every hour.
        timer.scheduleAtFixedRate(sanityCheck, Constants.TIME__ONE_HOUR_IN_MILLISEC, Constants.TIME__ONE_HOUR_IN_MILLISEC);
    }

    public void dispose() {
        if (sanityCheck != null) {
            sanityCheck.cancel();
            sanityCheck = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (syncers != null) {
            _stop();
        }
    }

    private void _start() {
        TKLog.w("SYNCER", "SyncerManager will start.");
        syncers = new ArrayList<AbstractSyncer>();

        // Each syncer is run once in this list order when the manager starts.
        syncers.add(new DeleteBlogSyncer());
        syncers.add(new TripSyncer());
        syncers.add(new ChannelSyncer(new String[]{"GPS", "RAWGPS", "RAWGPSEXTRA", "Headings", "Comment", "MetaBlog", "LOG"}));
        syncers.add(new BinaryChannelSyncer(new String[]{"ThPicture"}));
        syncers.add(new BinaryChannelSyncer(new String[]{"ThVideo"}));
        syncers.add(new BinaryChannelSyncer(new String[]{"Audio"}));
        syncers.add(new BinaryChannelSyncer(new String[]{"Picture"}));
        syncers.add(new BinaryChannelSyncer(new String[]{"Video"}));
        syncers.add(new LocalPurgeSyncer());

        processCounter = 0;
        for (AbstractSyncer s : syncers) {
            s.run();
        }
    }

    private void _stop() {
        TKLog.w("SYNCER", "SyncerManager will stop.");
        for (AbstractSyncer s : syncers) {
            s.stop();
        }
        syncers.clear();
        syncers = null;
    }

    private boolean _hasSomethingToSync() {
        // Stops at the first syncer that has work; the syncers after it are not asked.
        for (AbstractSyncer s : syncers) {
            if (s.hasSomethingToSync()) {
                TKLogger.logMsg("Syncer " + s.getSyncerName() + " has something to sync", TKLogger.kTRACESYNCER);
                Log.i("Syncer", "Syncer " + s.getSyncerName() + " has something to sync");
                return true;
            } else
                Log.i("Syncer", "Syncer " + s.getSyncerName() + " has nothing to sync");
        }
        TKLogger.logMsg("SyncerManager : nothing left to sync", TKLogger.kTRACESYNCER);
        return false;
    }

    private boolean _isRunning() {
        return processCounter > 0;
    }

    private void _startProcessing(AbstractSyncer syncer) {
        // The test is at or below zero so that a count pushed negative still restarts at 1 and
        // fires SYNCING_STARTED.
        if (processCounter <= 0) {
            processCounter = 1;
            fireEvent(SYNCING_STARTED, syncer);
        } else
            processCounter++;
    }

    private void _stopProcessing(AbstractSyncer syncer) {
        // Extra stop calls are clamped back to zero, but each one fires SYNCING_ENDED again.
        processCounter--;
        if (processCounter <= 0) {
            processCounter = 0;
            fireEvent(SYNCING_ENDED, syncer);
        }
    }

    // LISTENING
    private final static int SYNCING_STARTED = 0;
    private final static int SYNCING_ENDED = 1;

    /**
     * Static, so listeners stay registered across restarts of the instance.
     */
    private static ArrayList<Listener> listeners = new ArrayList<Listener>();

    public interface Listener {
        public void syncingStarted(AbstractSyncer syncer);

        public void syncingEnded(AbstractSyncer syncer);
    }

    public static synchronized void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Removes the listener so it receives no further events.
     */
    public static synchronized void stopListener(Listener listener) {
        listeners.remove(listener);
    }

    private static synchronized void fireEvent(int event, AbstractSyncer syncer) {
        for (Listener l : new ArrayList<Listener>(listeners)) { // a copy: MyMapActivity's listener removes itself
            switch (event) {
                case SYNCING_STARTED:
                    l.syncingStarted(syncer);
                    break;
                case SYNCING_ENDED:
                    l.syncingEnded(syncer);
                    break;
            }
        }
    }
}
