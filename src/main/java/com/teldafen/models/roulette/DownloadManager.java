/*
 * Keeps a registry of trip downloaders keyed by trip id plus a cover-only flag, and exposes it
 * through static methods that forward to one private instance. A trip can have up to two
 * downloaders, one for its cover and one for the full trip. getDownloader creates them on demand,
 * and they are removed when a downloader reports completion or when the trip is terminated or
 * cancelled. A global pause flag, stored through SettingsUtils, is applied to every registered
 * downloader and to each newly started one. Real-time callbacks from downloaders are turned into
 * events and passed on to registered Listener objects.
 */
package com.teldafen.models.roulette;

import android.util.Log;

import com.teldafen.models.SettingsUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class DownloadManager implements TripDownloader.Listener {
	/**
	 * Created when the class loads, so every static entry point below works on this one instance
	 * without any setup call.
	 */
	private static DownloadManager instance = new DownloadManager();


    //------------------------------------------------------------------------------
    //
    //  Public
    //
    //------------------------------------------------------------------------------
    public static void pauseDownloads() {
        instance.pause();
    }
                
    public static void resumeDownloads() {
        instance.resume();
    }

    /**
     * With createIfDoesNotExist false this is a lookup only and returns null when no downloader
     * for that trip and mode is registered.
     */
    public static TripDownloader getTripDownloader(PublishedTrip trip, boolean onlyCover, boolean createIfDoesNotExist) {
        return instance.getDownloader(trip, onlyCover, createIfDoesNotExist);
    }

    /**
     * Creates the full-trip downloader if needed, then starts it or holds it paused, depending on
     * the global flag.
     */
    public static void downloadTrip(PublishedTrip trip) {
        instance.download(trip, false);
    }

    public static void downloadTripCover(PublishedTrip trip) {
        instance.download(trip, true);
    }

    public static void stopDownload(PublishedTrip trip) {
        instance.stop(trip);
    }

    public static void pauseDownload(PublishedTrip trip) {
        instance.pause(trip);
    }

    public static void resumeDownload(PublishedTrip trip) {
        instance.resume(trip);
    }
    
    public static void terminateDownload(PublishedTrip trip) {
        instance.terminate(trip);
    }

    public static boolean isDownloadPaused(PublishedTrip trip) {
        return instance.isPaused(trip);
    }

    public static boolean isDownloadRunning(PublishedTrip trip) {
        return instance.isDownloading(trip);
    }

    public static boolean isInPause() {
        return instance.isPaused();
    }

    public static int getNbTripsDownloading() {
        return instance._getNbTripsDownloading();
    }

    /**
     * Stops the given downloader and removes it from the registry by its own trip id and cover
     * flag, so later lookups create a new one; null is ignored.
     */
    public static void cancelDownloader(TripDownloader tdl) {
        instance.cancel(tdl);
    }

    //------------------------------------------------------------------------------
    //
    //  Members
    //
    //------------------------------------------------------------------------------
    private HashMap<String, TripDownloader> downloads;
    /**
     * Global pause flag, read from SettingsUtils at construction so a pause set earlier is in
     * force again when the manager is created.
     */
    private boolean paused;


    //------------------------------------------------------------------------------
    //
    //  Constructor
    //
    //------------------------------------------------------------------------------
    private DownloadManager() {
        downloads = new HashMap<String, TripDownloader>();
        paused = SettingsUtils.isDownloadPaused();// global paused flag
    }            
    
    /**
     * Counts only full-trip downloaders that are neither paused nor complete; cover-only
     * downloaders are never counted. For example, a trip with both a cover and a running full
     * downloader adds 1.
     */
    public int _getNbTripsDownloading() {
        int res = 0;
        synchronized (downloads) {
            for (TripDownloader tdl : downloads.values()) {
                if ( !tdl.onlyCover && !tdl.isPaused() && !tdl.isTripFullyDownloaded() ) {
                    res++;
                }
            }
        }
        return res;
    }



    //------------------------------------------------------------------------------
    //
    //  Private methods
    //
    //------------------------------------------------------------------------------
    private void pause() {
        // Does nothing if already paused. Otherwise it stores the new flag first, then pauses each
        // registered downloader not already paused.
        if (!paused) {
            paused = true;
            SettingsUtils.setDownloadPaused(paused);
            synchronized(downloads) {
                for(TripDownloader tdl : downloads.values()) {
                    if ( !tdl.isPaused() ) {
                        tdl.pause();
                    }
                }
            }
        }
    }

    /**
     * Mirror of pause(): it acts only on a change of state and resumes only the downloaders that
     * report being paused.
     */
    private void resume() {
        if (paused) {
            paused = false;
            SettingsUtils.setDownloadPaused(paused);
            synchronized(downloads) {
                for(TripDownloader tdl : downloads.values()) {
                    if ( tdl.isPaused() ) {
                        tdl.resume();
                    }
                }
            }
        }
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Acts only when one of the trip's downloaders is fetching files and not paused; it then stops
     * both. Neither is removed from the registry.
     */
    private void stop(PublishedTrip trip) {
        if (isDownloading(trip)){
            Log.d("PUBLISHTRIP", "Stop download for trip " + trip.getId() + " : " + trip.getTitle());
            
            {
                TripDownloader tdl = getDownloader(trip, true, false);
                if ( tdl != null ) {
                    tdl.stop(); 
                }
            }
            {
                TripDownloader tdl = getDownloader(trip, false, false);
                if ( tdl != null ) {
                    tdl.stop(); 
                }
            }
        }
    }

    /**
     * Pauses only downloaders that already exist and leaves the global flag unchanged, so a later
     * global resume() restarts them too.
     */
    private void pause(PublishedTrip trip) {
        Log.d("PUBLISHTRIP", "Pause download for trip " + trip.getId() + " : " + trip.getTitle());
        
        {
            TripDownloader tdl = getDownloader(trip, true, false);
            if ( tdl != null ) {
                tdl.pause();
            }
        }
        {
            TripDownloader tdl = getDownloader(trip, false, false);
            if ( tdl != null ) {
                tdl.pause();
            }
        }
    }

    /**
     * Passes true for creation, so resuming a trip with no downloaders registers and resumes both
     * a cover and a full downloader.
     */
    private void resume(PublishedTrip trip) {
        Log.d("PUBLISHTRIP", "Resume download for trip " + trip.getId() + " : " + trip.getTitle());
        
        {
            TripDownloader tdl = getDownloader(trip, true, true);
            if ( tdl != null ) {
                tdl.resume();
            }
        }
        {
            TripDownloader tdl = getDownloader(trip, false, true);
            if ( tdl != null ) {
                tdl.resume();
            }
        }
    }

    /**
     * Only drops registry entries and does not call stop() on them. The nested getDownloader calls
     * take the same monitor again, which Java allows because the lock is reentrant.
     */
    private void terminate(PublishedTrip trip) {
        Log.d("DOWNLOADER", "Terminate Downloading trip "+trip.getTitle());
        
        synchronized(downloads) {
            TripDownloader td = getDownloader(trip, true, false);
            if ( td != null ) {
                downloads.remove(""+trip.getId() + true);
            }
            td = getDownloader(trip, false, false);
            if ( td != null ) {
                downloads.remove(""+trip.getId()+false);
            }
        }
    }

    private void cancel(TripDownloader tdl) {
        if ( tdl != null ) {
            tdl.stop();
            synchronized(downloads) {
                downloads.remove(""+tdl.trip.getId()+tdl.onlyCover);
            }
        }
    }

    /**
     * A downloader created while the global flag is set is paused at once rather than left idle,
     * so resumeDownloads() picks it up with the rest.
     */
    private void download(PublishedTrip trip, boolean onlyCover) {
        Log.d("PUBLISHTRIP", "download) Start download for trip " + trip.getId() + " : " + trip.getTitle());
        
        TripDownloader td = getDownloader(trip, onlyCover, true);
        if ( td != null ) {
            if (isPaused()) {
                td.pause();
            } else {
                td.resume();
            }

        }
    }


    /**
     * True if either the cover or the full downloader of the trip is paused; a trip with no
     * downloaders reports false.
     */
    private boolean isPaused(PublishedTrip trip) {
        {
            TripDownloader tdl = getDownloader(trip, true, false);
            if (tdl != null && tdl.isPaused()) {
                return true;
            }
        }
        {
            TripDownloader tdl = getDownloader(trip, false, false);
            if (tdl != null && tdl.isPaused()) {
                return true;
            }
        }
        return false;
    }


    /**
     * True if either downloader is fetching files and is not paused.
     */
    private boolean isDownloading(PublishedTrip trip) {
        {
            TripDownloader tdl = getDownloader(trip, true, false);
            if(tdl != null && tdl.isDownloadingFiles() && !tdl.isPaused()) {
                return true;
            }
        }
        {
            TripDownloader tdl = getDownloader(trip, false, false);
            if(tdl != null && tdl.isDownloadingFiles() && !tdl.isPaused()) {
                return true;
            }
        }
        return false;
    }


    /**
     * The key is the id text followed by "true" or "false", e.g. trip 42 gives "42true" for its
     * cover and "42false" for the full trip. A new downloader is registered before
     * initializeForDownload runs, all under the registry lock, so two threads cannot create two
     * downloaders for the same key.
     */
    private TripDownloader getDownloader(PublishedTrip trip, boolean onlyCover, boolean createIfDoesNotExist) {
        synchronized(downloads) {
            TripDownloader res = downloads.get(""+trip.getId() + onlyCover);
            if ( res == null && createIfDoesNotExist ) {
                    // Only full downloads of real-time trips use RTTripDownloader; a cover-only
                    // request for a real-time trip gets a plain TripDownloader.
                    if ( trip.isRealTime() && !onlyCover ) {
                        res = new RTTripDownloader(trip, PublishedTripDataManager.getDirFor(trip), this);
                    } else {
                        res = new TripDownloader(trip, PublishedTripDataManager.getDirFor(trip), this, onlyCover);
                    }
                    downloads.put(""+trip.getId() + onlyCover, res);
                    res.initializeForDownload();
            }
            return res;
        }
    }



    //------------------------------------------------------------------------------
    //
    //  TripDownloader.Listener impl
    //
    //------------------------------------------------------------------------------
    public synchronized void tripReady(PublishedTrip trip) {
    }

    public synchronized void progress(PublishedTrip trip) {
    }

    public synchronized void error(PublishedTrip trip) {
    }

    public synchronized void paused() {
    }

    public synchronized void resumed() {
    }

    /**
     * Removing the finished cover entry means a later cover request builds a fresh downloader
     * instead of reusing a completed one.
     */
    public void coverDownloaded(PublishedTrip trip) {
        synchronized(downloads) {
            downloads.remove(""+trip.getId()+true);
        }
    }

    /**
     * Same removal for the full-trip entry, so getNbTripsDownloading stops counting the trip.
     */
    public void tripFullyDownloaded(PublishedTrip trip) {
        synchronized(downloads) {
            downloads.remove(""+trip.getId()+false);
        }
    }
    
    //------------------------------------------------------------------------------
    //
    //  RT
    //
    //------------------------------------------------------------------------------
    private static final int EVENT__RT_NEW_BLOGS  = 1;
    private static final int EVENT__RT_NEW_DATA   = 2;
    private static final int EVENT__RT_NEW_BINARY = 3;
    /**
     * Codes chosen by the real-time callbacks below and matched by the switch in fireEvent.
     */
    private static final int EVENT__RT_END        = 4; 
    
    /**
     * Real-time callbacks from downloaders are forwarded unchanged to this manager's listeners
     * through fireEvent.
     */
    @Override
    public void newBlogsAvailable(int nbNewBlogs) { fireEvent(EVENT__RT_NEW_BLOGS, nbNewBlogs); }
    @Override
    public void newDataAvailable() { fireEvent(EVENT__RT_NEW_DATA); }
    @Override
    public void newBinaryAvailable(String filename) { fireEvent(EVENT__RT_NEW_BINARY, filename); }
    @Override
    public void rtRefreshFinished() {} //Not used here
    @Override
    public void rtEnded() { fireEvent(EVENT__RT_END); }
    
    //Listeners
    private ArrayList<Listener> listeners = new ArrayList<Listener>();
    /**
     * Receives real-time updates relayed from whichever downloader raised them, on that
     * downloader's calling thread.
     */
    public static interface Listener {
        public void newBlogsReceived(int nbNewBlogs);
        public void newDataReceived();
        public void newBinaryReceived(String filename);
        public void rtEnded();
    }
    /**
     * The list accepts duplicates, so a listener added twice is called twice; removeListener
     * removes one occurrence per call.
     */
    public static void addListener(Listener l) {
        synchronized(instance.listeners) {
            instance.listeners.add(l);
        }
    }
    public static void removeListener(Listener l) {
        synchronized(instance.listeners) {
            instance.listeners.remove(l);
        }
    }
    
    private void fireEvent(int event) { fireEvent(event, null); }
    /**
     * Listeners are called while the list lock is held and the list is being iterated, so a
     * callback that adds or removes a listener on the same thread causes a
     * ConcurrentModificationException. A null value is passed on as 0 blogs or an empty filename.
     */
    private void fireEvent(int event, Object value) {
        synchronized(instance.listeners) {
            switch(event) {
            case EVENT__RT_NEW_BLOGS:{
                for(Listener l : instance.listeners) { 
                    l.newBlogsReceived((value==null)?0:((Integer)value).intValue()); 
                }
                break;
            }
            case EVENT__RT_NEW_DATA:{
                for(Listener l : instance.listeners) { l.newDataReceived(); }
                break;
            }                
            case EVENT__RT_NEW_BINARY:{
                for(Listener l : instance.listeners) { l.newBinaryReceived((value==null)?"":(String)value); }
                break;
            }
            case EVENT__RT_END:{
                for(Listener l : instance.listeners) { l.rtEnded(); }
                break;
            }
            }
        }
    }
}
