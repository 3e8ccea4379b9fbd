/*
 * Keeps a real-time trip's data fresh by downloading it again on a fixed timer into a scratch
 * folder and then moving the results into the trip's folder. Each timer tick calls run. If no
 * refresh is active and the trip is ready to view, run starts one: a shared trip first reloads its
 * details from the server, and the refresh runs a basic-files stage and then a thumbnails stage.
 * When the thumbnails finish, the files are moved, a moved cover is fetched again, listeners hear
 * of new metadata and blogs, and the full binaries download resumes. The timer runs between resume
 * and pause or stop, and it halts once the trip is no longer real time.
 */
package com.teldafen.models.roulette;

import android.util.Log;

import com.teldafen.models.DataBuffer;
import com.teldafen.models.SettingsUtils;
import com.teldafen.utils.FileHelper;
import com.zaldedor.library.ZaldeDor;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.methods.HttpPost;

public class RTTripDownloader extends TripDownloader implements Runnable {
	/**
	 * Margin, in the same units as ZaldeDor.currentAbscissa, by which a trip's end must be past
	 * before it is handed to a full download.
	 */
	private final static int	RT_END_SECURITY_DELAY	= 900;
	public static final String TAG = RTTripDownloader.class.getSimpleName();

	/**
	 * Scratch folder inside the trip's folder, so a partial refresh never overwrites live files.
	 * dest is already set here because the superclass constructor runs before field initializers.
	 */
	private File rtRefresherDestination = new File(dest, "RT_TMP");

	/**
	 * The refresh stage in progress, or null when none runs; run and refresh only start a round
	 * while it is null.
	 */
	private AbstractTripDataFileDownloader currentRtRefresher;

	// RT
	private Timer	timer;
	private RTTripRefresher refresher = new RTTripRefresher();

	/**
	 * Stages finished in the current round; emptied when a new round starts.
	 */
	private ArrayList<AbstractTripDataFileDownloader> lastRtRefreshers = new ArrayList<AbstractTripDataFileDownloader>();

	/**
	 * Cover abscissa captured when a round begins, compared at its end to decide whether the cover
	 * is fetched again.
	 */
	private double oldCoverAbs;

	public RTTripDownloader(PublishedTrip trip, File dest, Listener l) {
		super(trip, dest, l,false);
	}

	@Override
	public void dispose() {
		super.dispose();

		lastRtRefreshers = null;
		refresher = null;
		rtRefresherDestination = null;
		currentRtRefresher = null;
	}

	/**
	 * Stays false while the trip's end lies ahead of the current abscissa, so refreshing goes on
	 * until the trip is over.
	 */
	@Override
	public boolean isTripFullyDownloaded() {
		// Is this trip in the past (ie must not reload trip info anymore)
		return trip.getEndAbscissa() < ZaldeDor.currentAbscissa();
	}

	@Override
	protected void doResume() {
		super.doResume();
		startTimer();
	}

	@Override
	protected void doPause() {
		super.doPause();
		stopTimer();
	}

	@Override
	public void stop() {
		// The timer stops first so no tick can start a new round while the current stage is being
		// stopped and disposed.
		stopTimer();
		if (currentRtRefresher != null) {
			currentRtRefresher.stop();
			currentRtRefresher.dispose();
			currentRtRefresher = null;
		}
		super.stop();
	}

	/**
	 * Cancels any earlier timer so that at most one runs. The first tick fires at once, and later
	 * ticks follow each refresh delay; the setting is in seconds, so 30 gives a 30000 ms period. A
	 * setting of zero or less makes scheduleAtFixedRate throw.
	 */
	protected void startTimer() {
		if(timer!=null){
			timer.cancel();
		}
		long delay = SettingsUtils.getRTRefreshDelay();
		
		timer = new Timer();
		// Ticks run on the Timer's own background thread, not the thread that resumed the
		// downloader.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				Log.w(TAG,"Running timer for RTTripDownloader");
				RTTripDownloader.this.run();
			}
		}, 0, delay * 1000);
	}

	protected void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	public void run() {
		// Nothing starts while a refresh is in progress. The old cover abscissa is kept to detect a
		// cover change, and shared trips (type 1) are reloaded from the server first.
		if (currentRtRefresher == null) {
			if (isTripReadyToView()) {
				FileHelper.delete(rtRefresherDestination, true);

				oldCoverAbs = trip.getCoverAbscissa();
				if (trip.getType() == PublishedTrip.SHARED_TRIP) {
					SharedTripLoader.reloadShared(trip, refresher);
				} else {
					refresher.refresh();
				}
			}
		}
	}

	/**
	 * Handles completions of both the refresh stages and the superclass's own downloaders. After
	 * the basic-files stage, a thumbnails stage takes over: it starts if it has remaining files,
	 * and otherwise its downloaderFinished is called at once. The thumbnails stage ends the round.
	 * Any other downloader goes to the superclass, whose finished list is then emptied.
	 */
	@Override
	public void downloaderFinished(AbstractTripDataFileDownloader downloader) {
		boolean postRefreshEvent = false;
		int newBlogsFound = 0;
		synchronized (this) {
			if (downloader == currentRtRefresher) {
				lastRtRefreshers.add(currentRtRefresher);

				if (currentRtRefresher instanceof BasicFilesDownloader) {
					Log.d("DOWNLOADER","BasicFiles RTRefresher finished for trip "+trip.getTitle());
					currentRtRefresher = new ThumbnailsDownloader(trip, rtRefresherDestination, this);
					if (currentRtRefresher.getRemainingFiles().size() > 0) {
						Log.d("DOWNLOADER","BasicFiles RTRefresher finished for trip "+trip.getTitle());
						currentRtRefresher.initializeForDownload();
						if (!isPaused() && currentRtRefresher != null) {
							currentRtRefresher.resume();
						}
						// Returns before the end-of-round steps below, which must wait until the
						// thumbnails stage reports back.
						return;
					} else {
						currentRtRefresher.downloaderFinished();
					}
					
				}
				else if (currentRtRefresher instanceof ThumbnailsDownloader) {
					Log.d("DOWNLOADER","Thumbnails files RTRefresher finished for trip "+trip.getTitle());
					
					// Count the blogs before the refreshed files replace the old ones
					DataBuffer buf = PublishedTripDataManager.getValues(trip,"MetaBlog");
					int oldNumberOfBlogs = 0;
					if(buf!=null){
						oldNumberOfBlogs = buf.getPointsCount();
					}
					
					moveTmpFilesToDestination();
					// Clearing the stage lets the next timer tick start a new round.
					currentRtRefresher = null;
					

					// Download the new cover if it has changed
					if(trip.getCoverAbscissa()!=oldCoverAbs){
						DownloadManager.cancelDownloader(DownloadManager.getTripDownloader(trip, true, false));				
		            	DownloadManager.downloadTripCover(trip);
					}

					if (trip.getDownloadStatus() != PublishedTrip.READY) {
						trip.setDownloadStatus(PublishedTrip.READY);
						trip.save();
					}
					fireEvent(EVENT__NEW_METADATA_AVAILABLE);
					
					buf = PublishedTripDataManager.getValues(trip, "MetaBlog");
					int newNumberOfBlogs = buf!=null?buf.getPointsCount():0;
					// Example: 4 blogs before and 6 after give 2, which is reported below. A
					// falling count gives a negative value and no event.
					newBlogsFound = newNumberOfBlogs - oldNumberOfBlogs;
					if(newBlogsFound>0){
						Log.d("DOWNLOADER","Found "+newBlogsFound+" new blogs for trip "+trip.getTitle());
					}

					// Starts a full binaries download if none is running, so that files named by
					// the refreshed metadata get fetched.
					if (currentDownloader == null) {
						Log.d("DOWNLOADER","Restarting a new full BinariesDownloader");
						currentDownloader = new BinariesDownloader(trip, dest, this);
						currentDownloader.initializeForDownload();
					}
					if (!isPaused() && currentDownloader != null) {
						currentDownloader.resume();
					}
					
					postRefreshEvent = true;
					
				}
				else{
					Log.e("DOWNLOADER","Invalid downloader finished, wrong class type : "+downloader.getClass().getSimpleName());
					currentRtRefresher = null;
				}
				
			} else {
				super.downloaderFinished(downloader);
				finishedDownloaders.clear();
			}
		}
		
		// Events are fired outside the synchronized block
		if(newBlogsFound>0){
			fireEvent(EVENT__NEW_BLOGS_AVAILABLE,newBlogsFound);
		}
		
		if(postRefreshEvent){
			fireEvent(EVENT__RT_REFRESH_FINISHED);			

			// Cancel this trip for download if it is too old
			if (trip.getEndAbscissa() < ZaldeDor.currentAbscissa() - RT_END_SECURITY_DELAY) {
				// Example: with the end at 1000 and the current abscissa at 2000, 1000 < 1100, so
				// the trip switches to a normal full download.
				DownloadManager.terminateDownload(trip);

				// Restart a full download of the ended trip
				DownloadManager.downloadTrip(trip);
			}

		}
		
		if (!trip.isRealTime()) {
			stopTimer();
			fireEvent(EVENT__RT_ENDED);
		}
	}

	/**
	 * Moves each top-level entry of the scratch folder into the trip's folder under the same name,
	 * skipping names that contain _DL_.
	 */
	protected void moveTmpFilesToDestination() {
		File[] files = rtRefresherDestination.listFiles();
		for (File f : files) {
			if (!f.getName().contains("_DL_")){
				FileHelper.moveDirTo(f, new File(dest, f.getName()));
			}
		}
	}

	/**
	 * Serves as the server reply handler for shared trips and is called directly for other trips.
	 * A success starts a round; an error is only logged, so that tick does nothing more.
	 */
	class RTTripRefresher implements ZaldeDor.Callback {
		public RTTripRefresher() {}

		@Override
		public void onError(String error) {
			Log.e("DOWNLOADER","Error refreshing RT Trip : "+error);
		}

		@Override
		public void postingRequest(HttpPost request) {}

		@Override public void onSuccess(Object serverAnswer) { refresh(); }

		/**
		 * Starts a round with a basic-files stage after emptying the scratch folder and the
		 * finished-stage list. It locks the outer downloader, the same lock downloaderFinished
		 * holds, so a round cannot begin while a stage completion is being handled. The stage is
		 * resumed only when the downloader is not paused.
		 */
		public void refresh() {
			if (currentRtRefresher == null) {
				if (isTripReadyToView()) {
					synchronized (RTTripDownloader.this) {
						lastRtRefreshers.clear();
						FileHelper.delete(rtRefresherDestination, true);
						currentRtRefresher = new BasicFilesDownloader(trip, rtRefresherDestination, RTTripDownloader.this);
						currentRtRefresher.initializeForDownload();
						if (!isPaused()) {
							currentRtRefresher.resume();
						}
					}
				}
			}
		}
	}
}
