/*
 * While the app is in the background, removes local points older than the history window from
 * seven channels, along with their files for binary channels, then removes blog metadata and blog
 * objects before the lowest cutoff used, then deletes old trips that are already synced. It
 * listens to LTActivityManager for foreground and background changes and, after each run,
 * reschedules itself one hour later on its own Timer. Each purge step checks shouldRun again and
 * stops as soon as the app returns to the foreground. dispose cancels the timer and sets a flag
 * that blocks any further rescheduling.
 */
package com.teldafen.syncer;

import android.util.Log;

import com.teldafen.models.DB.FileManager;
import com.teldafen.models.DB.MetaDataBlogManager;
import com.teldafen.models.DataBuffer;
import com.teldafen.models.DataPoint;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.TKLogger;
import com.teldafen.models.acq.Channel;
import com.teldafen.models.acq.ChannelManager;
import com.teldafen.models.blog.BlogObjectManager;
import com.teldafen.models.trip.Trip;
import com.teldafen.models.trip.TripManager;
import com.teldafen.ui.activities.LTActivityManager;
import com.teldafen.ui.utils.formatters.DateFormatter;
import com.teldafen.utils.Constants;
import com.zaldedor.library.ZaldeDor;
import com.zaldedor.library.data.TKChannel;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Syncer to purge all Local channel points from the local DB except the too recent ones
 */

public class LocalPurgeSyncer extends AbstractSyncer implements LTActivityManager.Listener {

    @Override
    public String getSyncerName() {
        return "LocalPurgeSyncer";
    }

    @Override
    public boolean shouldRun() {
        // Purging happens only while the app is in the background.
        return LTActivityManager.isInBackground();
    }

    @Override
    public boolean hasSomethingToSync() {
        // Uses the same test, so "something to sync" simply means being in the background.
        return shouldRun();
    }

    @Override
    protected void startCheckingSomethingToSync() {
        LTActivityManager.addListener(this);
    }

    @Override
    public void appInBackground() {
        statusChanged();
    }

    @Override
    public void appInForeground() {
        statusChanged();
    }

    public void statusChanged() {
        // Unregistered before syncing so repeated transitions do not start extra runs.
        LTActivityManager.removeListener(this);

        if (hasSomethingToSync()) {
            sync();
        }
    }

    /**
     * Also serves as the lock shared by dispose and the rescheduling in doRun.
     */
    private final Timer purgeTimer = new Timer();
    private TimerTask nextRun;
    /**
     * Set by dispose so doRun schedules nothing more; java.util.Timer throws IllegalStateException
     * when scheduling on a cancelled timer.
     */
    private boolean purgeTimerCancelled;

    @Override
    public void dispose() {
        // Holding the same lock as doRun's rescheduling block keeps a run from being scheduled
        // between the flag being set and the cancel.
        synchronized (purgeTimer) {
            purgeTimerCancelled = true;
            purgeTimer.cancel();
            nextRun = null;
        }
        super.dispose();
    }

    /**
     * Whatever the outcome, the next run is scheduled an hour later on a single Timer, replacing
     * any run still pending.
     */
    @Override
    protected void doRun() {
        try {
            if (hasSomethingToSync()) {
                purgeLocalDB();
                // allow some time to let other threads work
                Thread.sleep(100);
            }
            // Checked separately because purgeLocalDB may return early once the app is back in the
            // foreground.
            if (shouldRun())
                purgeLocalTrips();
        }
        catch (Throwable t) {
            Log.w("SYNCER", t);
        }

        synchronized (purgeTimer) {
            // Cancels any pending run so only one is ever queued.
            if (nextRun != null)
                nextRun.cancel();
            if (!purgeTimerCancelled) {
                nextRun = new TimerTask() {
                    @Override
                    public void run() {
                        LocalPurgeSyncer.this.run();
                    }
                };
                purgeTimer.schedule(nextRun, Constants.TIME__ONE_HOUR_IN_MILLISEC);
            }
        }

        currentSyncingEnded(false); // the Syncer never stops
    }

    private void purgeLocalDB() {
        // Cutoff in seconds; e.g. a 60-day window is 5,184,000 s, so a current abscissa of
        // 1,700,000,000 gives 1,694,816,000.
        double min = ZaldeDor.currentAbscissa() - SyncerManager.getMaxLocalHistorySeconds();
        String msg = "Syncer : Purging local DB of all points before " + DateFormatter.formatLongDate(min);
        TKLogger.logMsg(msg, TKLogger.kTRACESYNCER);
        Log.i("Syncer", msg);

        // Local DB full purge
        double start = ZaldeDor.currentAbscissa();
        // Tracks the lowest cutoff actually applied, since a channel whose sync lags behind lowers
        // its own cutoff.
        double minAbsc = min;

        double res = purgeLocalChannel("GPS", min);
        // Returning here skips the metadata and blog removal, so nothing is removed beyond what
        // the purged channels allow.
        if (!shouldRun())
            return;
        if (res < minAbsc)
            minAbsc = res;
        res = purgeLocalChannel("Picture", min);
        if (!shouldRun())
            return;
        if (res < minAbsc)
            minAbsc = res;
        res = purgeLocalChannel("ThPicture", min);
        if (!shouldRun())
            return;
        if (res < minAbsc)
            minAbsc = res;
        res = purgeLocalChannel("Comment", min);
        if (!shouldRun())
            return;
        if (res < minAbsc)
            minAbsc = res;
        res = purgeLocalChannel("Audio", min);
        if (!shouldRun())
            return;
        if (res < minAbsc)
            minAbsc = res;
        res = purgeLocalChannel("Video", min);
        if (!shouldRun())
            return;
        if (res < minAbsc)
            minAbsc = res;
        res = purgeLocalChannel("ThVideo", min);
        if (!shouldRun())
            return;
        if (res < minAbsc)
            minAbsc = res;
        // Using the lowest cutoff keeps metadata and blogs whose channel points were kept because
        // they are not synced yet.
        MetaDataBlogManager.removeAllMetadataBefore(minAbsc);
        BlogObjectManager.removeAllBlogsBefore(minAbsc);
        double end = ZaldeDor.currentAbscissa();

        TKLogger.logMsg("Remove all blogs metadata before " + new Date((long) (minAbsc * 1000)) + " - time:" + (end - start) * 1000 + " ms", TKLogger.kTRACESYNCER);
    }

    private double purgeLocalChannel(String channelId, double min) {
        double start = ZaldeDor.currentAbscissa();

        double lastSyncAbsc = SettingsUtils.getLastSyncedAbscissaForChannel(channelId);
        // Unsynced points are kept by moving the cutoff to just before the last synced abscissa;
        // e.g. cutoff 1000 with last synced 900 becomes 899.9999. A value of 0 or less leaves the
        // cutoff unchanged.
        if (lastSyncAbsc > 0 && lastSyncAbsc < min) {
            min = lastSyncAbsc - 0.0001; // 0.1 ms just before
        }
        Channel ch = ChannelManager.getChannel(channelId);
        // Reads every point from abscissa 0 up to the cutoff.
        DataBuffer old = ch.readPointsFromTo(0, min);
        if (old != null && old.getPointsCount() > 0) {
            TKLogger.logMsg("Syncer : Removing " + old.getPointsCount() + " points from local DB in channel " + channelId + " because it is too old", TKLogger.kTRACESYNCER);
            for (DataPoint pt : old.getPoints()) {
                ch.deletePointAt(pt.getAbscissa());
                // binary channels also keep a file per point
                if (ch.getDefinition().getChannelType() == TKChannel.TK_CHANNEL_BINARY)
                    FileManager.deleteFile(pt.getAbscissa(), channelId);
                // Returns the cutoff with only part of the points deleted; the caller then sees
                // shouldRun false and stops too.
                if (!shouldRun())
                    return min;
            }
        }

        double end = ZaldeDor.currentAbscissa();

        TKLogger.logMsg("Syncer : PurgeLocalChannel " + channelId + " in " + (end - start) * 1000 + " ms", TKLogger.kTRACESYNCER);
        return min;
    }

    private void purgeLocalTrips() {
        double start = ZaldeDor.currentAbscissa();

        double lastSyncAbsc = SettingsUtils.getLastSyncedAbscissaForChannel("Trips");
        double min = ZaldeDor.currentAbscissa() - SyncerManager.getMaxLocalHistorySeconds();

        ArrayList<Trip> trips2delete = new ArrayList<Trip>();
        ArrayList<Trip> tmp = TripManager.getCurrentTrips();
        // local DB full purge
        for (Trip oneTrip : tmp) {
            // A trip counts as synced when its creation time is not after the last synced abscissa
            // of the Trips channel.
            if (!(oneTrip.getCreationTime() > lastSyncAbsc)) {// check if the Trip is already sync or not
                // E.g. with a 60-day window, a synced trip that started 61 days ago is deleted,
                // while one that started 59 days ago is kept.
                if (oneTrip.getFrom() < min) { // check if the From is older than x days old
                    trips2delete.add(oneTrip);
                }
            }
        }
        // Deletion runs as a second pass, separate from the scan of the current trips.
        for (Trip oneTrip : trips2delete) {
            TripManager.deleteTrip(oneTrip);
        }
        trips2delete.clear();

        double end = ZaldeDor.currentAbscissa();

        TKLogger.logMsg("Syncer : PurgeLocalTrips in " + (end - start) * 1000 + " ms", TKLogger.kTRACESYNCER);
    }
}
