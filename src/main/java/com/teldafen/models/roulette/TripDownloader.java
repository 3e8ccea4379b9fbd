/*
 * Downloads one published trip by running file downloaders one at a time: a single cover stage
 * when only the cover is wanted, otherwise basic files, then thumbnails, then binaries. Each stage
 * reports to downloaderFinished, which keeps it in finishedDownloaders, creates and starts the
 * next stage, saves the trip's download status and notifies listeners through fireEvent. Running
 * and pausing follow connectivity through StatusHelper: resume registers this object and starts
 * work only when the internet is reachable. Progress is the bytes of finished and current stages
 * over the trip's byte count. Callers construct it, call initializeForDownload, then resume;
 * dispose nulls the fields, so it must be the last call.
 */
package com.teldafen.models.roulette;

import android.util.Log;

import com.teldafen.db.DatabaseHandler;
import com.teldafen.models.DataBuffer;
import com.teldafen.models.DataPoint;
import com.teldafen.models.StatusHelper;
import com.teldafen.models.blog.TKBlogObject;

import java.io.File;
import java.util.ArrayList;

/** This class is responsible for determining what resources
 *  to download for a specific trip and to manage this download.
 *  
 *  When a downloader finishes its work, it notifies the TripDownloader and if needed,
 *  the TripDownloader creates one for the next work to be done.
 *  
 */
public class TripDownloader implements StatusHelper.Listener {

    public static final String TAG = TripDownloader.class.getSimpleName();
    /**
     * Event codes understood by fireEvent; NEW_BLOGS_AVAILABLE expects an Integer value and
     * NEW_BINARY_AVAILABLE expects a String path.
     */
    protected static final int EVENT__COVER_DOWNLOADED = 0;
    protected static final int EVENT__ERROR = 1;
    protected static final int EVENT__DOWNLOAD_PROGRESS = 2;
    protected static final int EVENT__PAUSED = 3;
    protected static final int EVENT__RESUMED = 4;
    protected static final int EVENT__TRIP_READY = 5; // means we're ready to see it
    protected static final int EVENT__TRIP_FULLY_DOWNLOADED = 6; // means we have all the files
    protected static final int EVENT__NEW_BLOGS_AVAILABLE = 7; // means new blog entries are available
    protected static final int EVENT__NEW_METADATA_AVAILABLE = 8; // means we have new metadata
    protected static final int EVENT__NEW_BINARY_AVAILABLE = 9; // means a new binary file has been downloaded
    protected static final int EVENT__RT_REFRESH_FINISHED = 10; // means we're refreshing finished
    protected static final int EVENT__RT_ENDED = 11; // means RT has ended
    private static final int MAX_FILE_DOWNLOADING_PER_TRIP = 5;
    /**
     * Maximum number of trips we can download simultaneously.
     */
    private static final int MAX_TRIPS_DOWNLOADING = 5;

    /**
     * Callbacks run on whatever thread fires the event, over a snapshot of the listener list, so a
     * listener may add or remove itself inside a callback.
     */
    public interface Listener {
        public void error(PublishedTrip trip);

        public void progress(PublishedTrip trip);

        public void coverDownloaded(PublishedTrip trip);

        public void tripReady(PublishedTrip trip);

        public void tripFullyDownloaded(PublishedTrip trip);

        public void newDataAvailable();
        
        public void newBlogsAvailable(int nbNewBlogs);

        public void rtRefreshFinished();

        public void rtEnded();

        public void newBinaryAvailable(String absolutePath);

        public void paused();

        public void resumed();

    }

    protected PublishedTrip trip;
    protected File dest;
    protected boolean onlyCover;
    /**
     * Completed stages are kept so that their bytes still count in getTotalDownloaded and their
     * failures in hasFailedDownloads.
     */
    protected ArrayList<AbstractTripDataFileDownloader> finishedDownloaders;
    protected ArrayList<Listener> listeners;
    private boolean isPaused;
    /**
     * Set by resume and when connectivity is lost, cleared by pause and stop; connectivityChanged
     * restarts the download only while it is true.
     */
    private boolean toRestartWhenPossible;
    private boolean isFullyDownloaded;
    /**
     * The stage in progress; null once the chain has ended, either after the cover stage or after
     * the binaries stage.
     */
    protected AbstractTripDataFileDownloader currentDownloader;
	protected PublishedTripDbTable tripTable;
	/**
	 * False for real-time trips, so the end of the binaries stage does not mark them
	 * FULLY_DOWNLOADED; recomputed in initializeForDownload and doResume.
	 */
	private boolean manageFullyDownloadedState;
	private boolean isReady;

	/**
     * 
     * @param trip is the trip we're asking to be downloaded
     * @param dest is where it should be downloaded
     * @param l is a listener that will be notified of progress
     * @param onlyCover is set to true if we're to download only the cover file
     */
    public TripDownloader(PublishedTrip trip, File dest, TripDownloader.Listener l, boolean onlyCover) {
        this.trip = trip;
        this.dest = dest;
        this.onlyCover = onlyCover;
        this.finishedDownloaders = new ArrayList<AbstractTripDataFileDownloader>();
        this.listeners = new ArrayList<Listener>();
        if(l != null) {
            this.listeners.add(l);
        }
        // Starts paused, so no stage runs until resume is called.
        this.isPaused = true;
        this.isReady = false;
        this.toRestartWhenPossible = false;
        // A trip already saved as fully downloaded makes resume return at once.
        this.isFullyDownloaded = (this.trip.getDownloadStatus() == PublishedTrip.FULLY_DOWNLOADED);
        this.tripTable = DatabaseHandler.get().getPublishedTripTable();
        
		// Picks the first stage of the chain; later stages are created in downloaderFinished.
		if(onlyCover) {
			currentDownloader = new CoverDownloader(this.trip, dest, this);
		}
		else {
			currentDownloader = new BasicFilesDownloader(this.trip, dest, this);	
		}        
    }

    public void dispose() {
    	// Unregisters first so a connectivity change cannot resume this object while it is being
    	// torn down.
    	StatusHelper.removeListener(this);
    	if(currentDownloader != null) {
    		currentDownloader.stop();
    	}
    	currentDownloader = null;
    	for(AbstractTripDataFileDownloader atdfd : finishedDownloaders) {
    		atdfd.dispose();
    	}
    	finishedDownloaders = null;
    	listeners = null;
    	trip = null;
    }

    public void initializeForDownload() {
    	// Only the first stage is initialized here; each later stage is initialized when it
    	// replaces the previous one.
    	manageFullyDownloadedState = !trip.isRealTime();
    	currentDownloader.initializeForDownload();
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
     * Passes 0 as the value, which only the NEW_BLOGS_AVAILABLE case reads.
     */
    protected void fireEvent(int event) {
        fireEvent(event, 0);
    }
    
    private String eventToString(int event) {
    	switch(event) {
    	case EVENT__PAUSED:
    		return "EVENT__PAUSED";
    	case EVENT__RESUMED:
    		return "EVENT__RESUMED";
    	case EVENT__NEW_BLOGS_AVAILABLE:
    		return "EVENT__NEW_BLOGS_AVAILABLE";
    	case EVENT__NEW_METADATA_AVAILABLE:
    		return "EVENT__NEW_METADATA_AVAILABLE";
    	case EVENT__NEW_BINARY_AVAILABLE:
    		return "EVENT__NEW_BINARY_AVAILABLE";
    	case EVENT__COVER_DOWNLOADED:
    		return "EVENT__COVER_DOWNLOADED";
    	case EVENT__TRIP_READY:
    		return "EVENT__TRIP_READY";
    	case EVENT__TRIP_FULLY_DOWNLOADED:
    		return "EVENT__TRIP_FULLY_DOWNLOADED";
    	case EVENT__ERROR:
    		return "EVENT__ERROR";
    	case EVENT__RT_ENDED:
    		return "EVENT__RT_ENDED";
    	case EVENT__DOWNLOAD_PROGRESS:
    		return "EVENT__DOWNLOAD_PROGRESS";
    	case EVENT__RT_REFRESH_FINISHED:
    		return "EVENT__RT_REFRESH_FINISHED";
    	}
    	return "UNKNOWN:"+event;
    }
    
    protected void fireEvent(int event, Object value) {
    	// The listener list is copied under its lock so callbacks run without holding it.
    	ArrayList<Listener> copy = new ArrayList<TripDownloader.Listener>();
    	synchronized (listeners) {
    		copy.addAll(listeners);
    	}
    	// First pass updates and persists trip state; TRIP_READY and TRIP_FULLY_DOWNLOADED have no
    	// case because downloaderFinished has already saved the status.
    	switch(event) {
		case EVENT__PAUSED:
			trip.downloadPaused();
			break;
		case EVENT__RESUMED:
			trip.downloadResumed();
			break;
		case EVENT__COVER_DOWNLOADED:
			trip.coverDownloaded();
			break;
	    	case EVENT__RT_ENDED:
	    		trip.rtEnded();
	    		break;        	
        case EVENT__DOWNLOAD_PROGRESS:
        	trip.setDownloadProgress(getProgress());
        	break;
    	case EVENT__NEW_BLOGS_AVAILABLE:
    		// The value is the number of new blog entries; the byte estimate is then recomputed
    		// from the updated counts and both are saved together.
    		int i = ((Integer)value).intValue();
    		trip.incrementBlogCount(i);
    		// now we also update the number of bytes to reflect reality
    		trip.setNbBytes(computeSharedTripSize(trip));	
    		trip.save();
    		break;
    	}
        // Second pass notifies each listener with the callback matching the event.
        for(Listener l : copy) {
        	switch(event) {
	        	case EVENT__PAUSED:
	        		l.paused();
	        		break;
	        	case EVENT__RESUMED:
	        		l.resumed();
	        		break;
	            case EVENT__DOWNLOAD_PROGRESS:
	                l.progress(this.trip);
	                break;
	            case EVENT__COVER_DOWNLOADED:
	                l.coverDownloaded(this.trip);
	                break;
	            case EVENT__TRIP_READY:
	                l.tripReady(this.trip);
	                break;
	            case EVENT__TRIP_FULLY_DOWNLOADED:
	                l.tripFullyDownloaded(this.trip);
	                break;
	            case EVENT__NEW_BLOGS_AVAILABLE:
	                l.newBlogsAvailable((Integer)value);
	                break;
	            case EVENT__NEW_METADATA_AVAILABLE:
	                l.newDataAvailable();
	                break;
	            case EVENT__NEW_BINARY_AVAILABLE:
	                l.newBinaryAvailable((String)value);
	                break;
	            case EVENT__ERROR:
	                l.error(this.trip);
	                break;
	        	case EVENT__RT_ENDED:
	        		l.rtEnded();
	        		break;        	
	        	case EVENT__RT_REFRESH_FINISHED:
	        		l.rtRefreshFinished();
	        		break;
	        	}
	        }
    }

    public boolean isTripReadyToView() {
        return isReady;
    }

    public boolean isTripFullyDownloaded() {
        return isFullyDownloaded;
    }

    /**
     * Called as bytes arrive; the progress event also stores the new percentage on the trip.
     */
    public void downloadModified() {
    	fireEvent(EVENT__DOWNLOAD_PROGRESS);
    }
    
    /**
     * Per-file completion; only files from the binaries stage are announced, with their absolute
     * path.
     */
    public void downloadFinished(AbstractTripDataFileDownloader downloader, DownloadTask task) {
    	if(downloader instanceof BinariesDownloader) {
    		fireEvent(EVENT__NEW_BINARY_AVAILABLE, task.getDest().getAbsolutePath());
    	}
    }
    /** This method is called when one of the downloaders is finished
     * 
     * @param downloader
     */
    public void downloaderFinished(AbstractTripDataFileDownloader downloader) {
        // A finish report from a replaced or foreign downloader is only logged, so it cannot
        // advance the chain twice.
        if(downloader != currentDownloader) {
        	// let's ignore that, it's an event sent by a non-current downloader
        	Log.e("DOWNLOADER", "Invalid downloader finished, not ours");
        }
        else{
            // Kept so that its bytes stay in the progress total after it stops being current.
            this.finishedDownloaders.add(downloader);
        
            Log.i("DOWNLOADER", downloader.getClass().getSimpleName() + " downloaded for trip " + trip.getTitle());
            // In cover-only mode the cover is the whole job, so the trip counts as ready and fully
            // downloaded.
            if (this.onlyCover) {
                this.isReady = true;
                this.isFullyDownloaded = true;
                this.currentDownloader = null; // we're done
                this.fireEvent(EVENT__COVER_DOWNLOADED);
            } else {
                // Chain order is basic files, then thumbnails, then binaries.
                if (downloader instanceof BasicFilesDownloader) {
                    this.currentDownloader = new ThumbnailsDownloader(trip, dest, this);
                    // Shared trips get their blog counts rebuilt from the metadata, which feeds
                    // computeSharedTripSize.
                    if(trip.getType() == PublishedTrip.SHARED_TRIP) {
                    	// this is a big hack!
						ensureBlogCounts();
                    }
                } else if (downloader instanceof ThumbnailsDownloader) {
                    // After thumbnails the trip is viewable while binaries keep downloading; the
                    // status is saved only when it changes.
                    this.currentDownloader = new BinariesDownloader(this.trip, dest, this);
                    this.isReady = true;
                    if(trip.getDownloadStatus() != PublishedTrip.READY) {
                    	trip.setDownloadStatus(PublishedTrip.READY);
                    	trip.save();
                    }
                    this.fireEvent(EVENT__TRIP_READY);
                } else if (downloader instanceof BinariesDownloader) {
					this.currentDownloader = null; // we're done
  
					// Real-time trips end here without a final status or event.
					if(this.manageFullyDownloadedState) {
	                    this.isFullyDownloaded = true;
	                    // final state
		                trip.setDownloadStatus(PublishedTrip.FULLY_DOWNLOADED);
		                trip.save();
	                    this.fireEvent(EVENT__TRIP_FULLY_DOWNLOADED);
					}

                } else { // shouldn't happen
                    Log.e("DOWNLOADER", "Invalid downloader finished. Wrong class type " + downloader.getClass().getName());
                }

                // The new stage is initialized and, if this downloader is running, resumed at once
                // so the chain continues without another resume call.
                if(currentDownloader != null) {
                	this.currentDownloader.initializeForDownload();
                    if(!isPaused() && currentDownloader != null) {
                        this.currentDownloader.resume();
                    }
                }
                // Fired even when the chain has ended so listeners see the final figure.
                this.fireEvent(EVENT__DOWNLOAD_PROGRESS);
            }
        }
    }

    /**
     * Reflects only the pause flag, not whether a stage is still active.
     */
    public boolean isDownloadingFiles() {
    	return !isPaused();
    }
    
    public boolean isPaused() {
    	return isPaused;
    }

    /**
     * A user pause: clearing the restart flag and unregistering keep a later connectivity change
     * from resuming it.
     */
    public void pause() {
        this.toRestartWhenPossible = false;
        StatusHelper.removeListener(this);
        doPause();
    }
    
    protected void doPause() {
        this.isPaused = true;
        if(currentDownloader != null) {
            currentDownloader.pause();
        }
        this.fireEvent(EVENT__PAUSED);
    }
    
    protected void doResume() {
        this.isPaused = false;
        // Failed files are reset so the resumed stages retry them.
        resetFailedDownloads();
		this.manageFullyDownloadedState = !onlyCover && !trip.isRealTime();
        if(currentDownloader != null) {
            this.currentDownloader.resume();
        }
        if (!onlyCover) {
            // Raises the saved status to at least 1, never lowering a higher one.
            ensureDownloadStatus(1); // trip was resumed, mark it as at least in download
        }
        this.fireEvent(EVENT__RESUMED);
    }

    public void resume() {
    	// Returns silently when fully downloaded, already running, or, for full downloads only,
    	// when DownloadManager reports five or more trips downloading.
    	if(isTripFullyDownloaded() || !this.isPaused() || (!onlyCover && DownloadManager.getNbTripsDownloading() >= MAX_TRIPS_DOWNLOADING )) {
    		return;
    	}
        this.toRestartWhenPossible = true;
        StatusHelper.addListener(this);
        // When offline it stays paused but registered; connectivityChanged starts it once the
        // network returns.
        if(StatusHelper.isInternetReachable()) {
            doResume();
        }
    }
    
    /**
     * Unlike pause, stops the current stage instead of pausing it, while still firing PAUSED.
     */
    public void stop() {
        this.toRestartWhenPossible = false;
        this.isPaused = true;
        StatusHelper.removeListener(this);
        if(currentDownloader != null) {
            currentDownloader.stop();
        }
        this.fireEvent(EVENT__PAUSED);
    }

    @Override
    public void connectivityChanged() {
        if (StatusHelper.isInternetReachable()) {
            // we're back online, restart what was paused
            if(this.toRestartWhenPossible) {
                // Only resumes when resume had been requested; a user pause unregisters this
                // object, so it gets no event then.
                doResume();
            }
        } else {
            // back offline, pause everything and wait for next Connectivity event
            doPause();
            // Set after doPause, which leaves the flag untouched, so regaining the network
            // restarts the download.
            this.toRestartWhenPossible = true;
        }
    }
    
    public double getProgress() {
        return getProgress(false);
    }
    
    /**
     * Estimates bytes as 5000 plus 20 per comment, 55000 per picture, 5005000 per video and 100000
     * per audio; for 10 comments, 4 pictures and 1 video that is 5000+200+220000+5005000 =
     * 5230200. Arithmetic is int, so more than about 429 videos overflows.
     */
    public static int computeSharedTripSize(PublishedTrip trip) {
    	int nb = 5000;
		if(trip.getCommentCount() > 0) {
			nb += trip.getCommentCount() * 20;
		}
		if(trip.getPictureCount() > 0) {
			nb += trip.getPictureCount() * 55000;
		}
		if(trip.getVideoCount() > 0) {
			nb += trip.getVideoCount() * 5005000;
		}
		if(trip.getAudioCount() > 0) {
			nb += trip.getAudioCount() * 100000;
		}
		return nb;
    }

    /**
     * Returns a percentage; with 2615100 of 5230200 bytes downloaded it gives 50.0. A shared trip
     * without a byte count gets the estimate cached on the trip, unsaved. With nbBytes 0 the
     * double division yields Infinity, or NaN when nothing is downloaded.
     */
    public double getProgress(boolean useCompressionRatio) {
        if(trip == null) {
            return 0;
        }
        int nbBytes = 0;
        switch(trip.getType()) {
        case PublishedTrip.SHARED_TRIP: {
        	if(trip.getNbBytes() == 0) {
        		nbBytes = computeSharedTripSize(trip);
        		trip.setNbBytes(nbBytes);
        	}
        	else {
        		nbBytes = trip.getNbBytes();
        	}
        	break;
        }
        default:
			nbBytes = trip.getNbBytes();
        }
            	
        double currentDownload = getTotalDownloaded()* 100.0;
        return currentDownload / nbBytes;
    }
    
    public long getTotalDownloaded() {
    	// Locked on this, like hasFailedDownloads and resetFailedDownloads, so the three see a
    	// consistent set of stages.
    	synchronized (this) {
    		long total = 0;

			for (AbstractTripDataFileDownloader dl : finishedDownloaders) {
				total += dl.getTotalDownloaded();
			}
			if (currentDownloader != null) {
				total += currentDownloader.getTotalDownloaded();
			}

			return total;
    	}
    }
    
    protected void ensureDownloadStatus(int dlStatus) {
    	// Only raises the status, saving just when it changes.
    	if(trip.getDownloadStatus() < dlStatus  ) {
			trip.setDownloadStatus(dlStatus);
			trip.save();
    	}
    }
    
	public boolean hasFailedDownloads() {
		synchronized (this) {
			// Finished stages are checked before the current one; the answer is true if any of
			// them reports a failure.
			for(AbstractTripDataFileDownloader dl : finishedDownloaders) {
				if(dl.hasFailedDownloads()) {
					return true;
				}
			}
			if(currentDownloader != null) {
				return currentDownloader.hasFailedDownloads();
			}
			return false;
		}
	}

	public void resetFailedDownloads() {
		synchronized (this) {
			for (AbstractTripDataFileDownloader dl : finishedDownloaders) {
				dl.resetFailedDownloads();
			}
			if (currentDownloader != null) {
				currentDownloader.resetFailedDownloads();
			}
		}
	}
	
	/**
	 * When the trip has no comment count yet, recomputes the comment, picture,
	 * audio and video counts of the trip from the entries of its "MetaBlog" DataBuffer.
	 */
	protected void ensureBlogCounts() {
		// A positive comment count is taken to mean the counts are already known; otherwise all
		// four counts are reset to 0 and rebuilt.
		if((trip.getCommentCount() <= 0)) {
			trip.setCommentCount( 0);
			trip.setPictureCount( 0);
			trip.setAudioCount( 0);
			trip.setVideoCount( 0);
			DataBuffer buf = PublishedTripDataManager.getValues(trip, "MetaBlog");
			// Without a MetaBlog buffer all four counts stay at 0.
			if(buf ==null ) {
				return;
			}
			// Each entry's metadata is parsed on its own, and one entry can raise several counts,
			// such as a text entry with a picture adding one comment and one picture.
			for(DataPoint pt : buf.getPoints()) {
				TKBlogObject bo = new TKBlogObject();
				bo.setMetaData(pt.getText());
				if(bo.hasText()) {
					trip.setCommentCount(trip.getCommentCount()+1);
				}
				if(bo.hasPicture()) {
					trip.setPictureCount(trip.getPictureCount()+1);
				}
				if(bo.hasSound()) {
					trip.setAudioCount(trip.getAudioCount()+1);
				}
				if(bo.hasVideo()) {
					trip.setVideoCount(trip.getVideoCount()+1);
				}
			}
		}
		
	}

}
