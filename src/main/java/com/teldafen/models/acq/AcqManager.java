/*
 * Keeps a process-wide list of acquisition sources, one per channel id, and moves their newest
 * values into the matching Channel. A java.util.Timer started by startRefresh calls refresh about
 * once per second on its own thread; refresh copies the list under its lock and pulls from each
 * started source, while forceGPSRefresh pulls from one source whether started or not. The static
 * GPS helpers look sources up by channel id, create and register a GPSAcqSource when none exists,
 * and start or stop it through AcqSource.
 */
package com.teldafen.models.acq;

import android.util.Log;

import com.teldafen.models.DataBuffer;
import com.teldafen.models.TKLogger;
import com.teldafen.service.LocationService;
import com.teldafen.utils.TKLog;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * AcqManager class is a singleton.
 * It contains a list of AcqSources that it refreshes every second.
 */
public class AcqManager {

    private Timer timer;
    /**
     * Shared with the timer thread; iteration and adds in this class synchronize on the list
     * itself, and doRefresh loops over a copy.
     */
    private ArrayList<AcqSource> sources;
    private static AcqManager instance;

    /**
     * Lazy creation without locking; the first call creates the single instance.
     */
    public static AcqManager get() {
        if (instance == null) {
            instance = new AcqManager();
        }
        return instance;
    }

    private AcqManager() {
        sources = new ArrayList<AcqSource>();
    }

    public static void startRefresh(long initialDelay) {
        TKLogger.logMsg("Acquisition refresh started (" + initialDelay + ")", TKLogger.kTRACEACQUISITION);
        Log.w("ACQ", "Acquisition refresh started (" + initialDelay + ")");
        AcqManager.get()._startRefresh(initialDelay);
    }

    public static void stopRefresh() {
        TKLogger.logMsg("Acquisition refresh stopped", TKLogger.kTRACEACQUISITION);
        Log.w("ACQ", "Acquisition refresh stopped");
        AcqManager.get()._stopRefresh();
    }

    public static void refreshGPSNow(String channelId) {
        TKLogger.logMsg("Acquisition manual refresh called for channel " + channelId, TKLogger.kTRACEACQUISITION);
        AcqManager.get().forceGPSRefresh(channelId);
    }

    public static boolean isGPSAacquisitionStarted(String channelId) {
        AcqSource res = getSourceFor(channelId);
        return (res == null) ? false : res.isStarted();
    }

    public static AcqSource startGPSAcquisition(String channelId) {
        return startGPSAcquisition(channelId, 0L);
    }

    public static AcqSource startGPSAcquisition(String channelId, long delay) {
        Log.w("ACQ", "Starting acq on " + channelId + " with delay " + delay);

        AcqSource res = getSourceFor(channelId);

        // A GPSAcqSource is created for any missing channel id, and it is registered before being
        // started.
        if (res == null) {
            res = new GPSAcqSource();
            res.setChannelId(channelId);
            AcqManager.get().addSourceToSources(res);

            if (delay > 0) {
                res.start(delay);
            } else {
                res.start();
            }
        } else {
            // For an existing source the same start call is made; the base AcqSource.start does
            // nothing when the source is already started, so the new delay is then ignored.
            if (delay > 0) {
                res.start(delay);
            } else {
                res.start();
            }
        }
        return res;
    }

    public static void stopGPSAcquisition(String channelId) {
        Log.w("ACQ", "Stoping acq on " + channelId);

        AcqSource res = getSourceFor(channelId);
        if (res != null) {
            res.stop();
        }
    }

    public static AcqSource restartGPSAcquisition(String channelId) {
        return restartGPSAcquisition(channelId, 0);
    }

    /**
     * The int delay is widened to long; stopping first lets start actually run, e.g. restarting a
     * started source with delay 5 stops it and then calls start(5).
     */
    public static AcqSource restartGPSAcquisition(String channelId, int delay) {
        stopGPSAcquisition(channelId);

        if (delay > 0) {
            return startGPSAcquisition(channelId, delay);
        } else {
            return startGPSAcquisition(channelId);
        }
    }

    /**
     * A missing source is created and registered but not started; force=true makes doRefreshSource
     * read its values anyway.
     */
    public void forceGPSRefresh(String channelId) {
        AcqSource res = getSourceFor(channelId);

        if (res == null) {
            res = new GPSAcqSource();
            res.setChannelId(channelId);
            AcqManager.get().addSourceToSources(res);
        }

        doRefreshSource(res, true);
    }

    public static AcqSource getSourceFor(String channelId) {
        ArrayList<AcqSource> sources = AcqManager.get().getSources();
        synchronized (sources) {
            for (AcqSource source : sources) {
                // Matching ignores case and returns the first match; each registered source needs
                // a non-null channel id or this loop throws.
                if (source.getChannelId().equalsIgnoreCase(channelId)) {
                    return source;
                }
            }
        }
        return null;
    }

    public void refresh() {
        doRefresh();
    }

    private void doRefresh() {
        ArrayList<AcqSource> snapshot;
        // Copying under the lock lets sources be added while the refresh loop runs without
        // concurrent-modification errors.
        synchronized (this.sources) {
            snapshot = new ArrayList<AcqSource>(this.sources);
        }
        for (AcqSource source : snapshot) {
            doRefreshSource(source, false);
        }
    }

    public void doRefreshSource(AcqSource source, boolean force) {
        Log.w("ACQ", "Refreshing source for " + source.getChannelId());

        // Here the id is compared case-sensitively with "GPS", unlike getSourceFor, and only that
        // channel updates the TKLog.APP_STATE flags and point counter.
        if (source.getChannelId().equals("GPS")) {
            TKLog.APP_STATE.doRefreshGPSSource = true;

            if (LocationService.verbose()) {
                TKLogger.logMsg("ACQ - refreshing the GPS source", TKLogger.kTRACELOCATIONMANAGER);
            }
        }
        // Stopped sources are skipped unless forced; a null from getLastValues, which the base
        // AcqSource always returns, appends nothing.
        if (source.isStarted() || force) {
            if (source.getChannelId().equals("GPS")) {
                TKLog.APP_STATE.doRefreshGPSSource_willGetLastValue = true;
            }
            DataBuffer values = source.getLastValues();
            if (values != null) {
                // The Channel must exist for this id, since appendPoints is called on the result
                // without a null check.
                Channel ch = ChannelManager.getChannel(source.getChannelId());

                ch.appendPoints(values);

                if (source.getChannelId().equals("GPS")) {
                    TKLog.APP_STATE.doRefreshGPSSource_pointsInserted += (values.getPointsCount());
                }

                Log.w("ACQ", "Found " + values.getPointsCount() + " new points");
            }
        }
    }

    private void _startRefresh(long initialDelay) {

        // Any running timer is cancelled first so repeated calls never leave two timers firing.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        // Fixed-delay scheduling: after initialDelay ms, refresh runs on the timer thread about
        // every 1000 ms, each run timed from the previous actual run.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                refresh();
            }
        }, initialDelay, 1000);
    }

    private void _stopRefresh() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Requires a prior startRefresh, since timer is cancelled without a null check; afterwards
     * sources is null, so lookups and adds on this instance fail.
     */
    public void dispose() {
        sources = null;
        timer.cancel();
        timer = null;
    }

    public ArrayList<AcqSource> getSources() {
        return sources;
    }

    public void setSources(ArrayList<AcqSource> sources) {
        this.sources = sources;
    }

    /**
     * No duplicate check here: callers look the channel up with getSourceFor first.
     */
    public void addSourceToSources(AcqSource res) {
        synchronized (sources) {
            sources.add(res);
        }
    }


}
