/*
 * Feeds the map with the GPS points and blogs of the trip being recorded. load() hooks the
 * "MetaBlog" channel and CurrentTripManager, then initData() uses the started flag and the current
 * trip's from/to to decide whether a trip has just started or just ended. On a start it clears the
 * map, reads data from the trip's start abscissa and subscribes to the "GPS" channel. On an end it
 * records the end abscissa and unsubscribes. GPS points are read in steps from currentGpsAbscissa,
 * while blogs are reloaded in full from the start to now, and both happen under synchronized(map).
 */
package com.teldafen.ui.activities.map.module;

import android.util.Log;

import com.teldafen.activities.UIHelper;
import com.teldafen.init.AppState;
import com.teldafen.models.DataBuffer;
import com.teldafen.models.DataPoint;
import com.teldafen.models.TKLogger;
import com.teldafen.models.acq.Channel;
import com.teldafen.models.acq.ChannelManager;
import com.teldafen.models.blog.BlogObjectManager;
import com.teldafen.models.blog.TKBlogObject;
import com.teldafen.models.trip.CurrentTripManager;
import com.teldafen.service.LocationService;
import com.zaldedor.library.ZaldeDor;

import java.util.ArrayList;

/**
 * Realtime module : listen to Current Trip update and display new points on the
 * MapRecord
 * 
 * 1 - listen to current Trip updates 2 - listen to new points and blogs from
 * the Database
 * 
 * 
 */
public class CurrentTripModule extends TripDataProviderModule implements
		com.teldafen.models.trip.CurrentTripManager.Listener {

	private final static String LOG = CurrentTripModule.class.getSimpleName();

	/**
	 * Created once and reused, so unload() removes the same instance that load() added to the
	 * "MetaBlog" channel.
	 */
	private Channel.Listener blogListener;
	/**
	 * Lower bound of the next GPS read: set to the start abscissa by loadData(), then moved just
	 * past the last point displayed.
	 */
	private double currentGpsAbscissa;
	private Channel.Listener gpsListener;
	/**
	 * Any value <= 0 means no start is known, and then loadData(), newGPSPointAcquired() and
	 * newBlogsAcquired() do nothing.
	 */
	private double acquisitionStartAbscissa = -1;
	/**
	 * Stays -1 while the trip runs; once positive, GPS reads stop here instead of at the current
	 * abscissa.
	 */
	private double acquisitionEndAbscissa = -1;
	private boolean loaded;

	/**
	 * Becomes true only when the main-thread start block has run; initData() uses it to choose
	 * between start and end handling.
	 */
	private boolean started = false;

	private StartStopPinsModule startStopPinsModule;

	public CurrentTripModule() {
		setLoaded(false);
	}

	@Override
	public String getModuleName() {
		return "CurrentTripModule";
	}

	@Override
	public void load() {
		super.load();

		// initData() calls startStopPinsModule.setTrip() with no null check, so
		// setStartStopPinModule() must be called before load().
		initData();
		/*
		 * Add a new listener to notify CurrentTripModule when new blogs are
		 * acquired
		 */
		if (blogListener == null) {
			blogListener = new Channel.Listener() {
				@Override
				public void pointsDeleted() {
				}

				@Override
				public void newPointsAdded() {
					Log.d(LOG, "newPointAdded Blog channel");
					newBlogsAcquired();
				}
			};
		}
		Channel channel = ChannelManager.getChannel("MetaBlog");
		channel.addListener(blogListener);
		com.teldafen.models.trip.CurrentTripManager.addListener(this);
		setLoaded(true);
	}

	@Override
	public void unload() {
		// Resetting started lets a later load() treat the current trip as newly started.
		com.teldafen.models.trip.CurrentTripManager.removeListener(this);
		ChannelManager.getChannel("MetaBlog").removeListener(
				blogListener);
		removeObservers();
		started = false;
		setLoaded(false);
		super.unload();
	}

	@Override
	public void becomeActive() {
		super.becomeActive();

	}

	@Override
	public void becomeInactive() {
		super.becomeInactive();
	}

	public void setStartStopPinModule(StartStopPinsModule ssPins) {
		startStopPinsModule = ssPins;
	}

	public static CurrentTripModule get() {
		return new CurrentTripModule();
	}

	/*
	 * Listener method
	 * 
	 * @see com.teldafen.models.trip.CurrentTripManager.Listener#
	 * currentTripChanged()
	 */
	@Override
	public void currentTripChanged() {
		// Without a current trip, GPS updates stop and started is reset; otherwise initData()
		// works out whether this is a start or an end.
		if (!com.teldafen.models.trip.CurrentTripManager.hasCurrentTrip()) {
			removeObservers();
			started = false;
		}

		else {
			initData();
		}
	}

	private void initData() {
		Log.d(LOG, "initData");
		startStopPinsModule
				.setTrip(CurrentTripManager.get().getCurrentTrip());

		if (started) { // changing from the current trip that just started to a
						// current trip that should stop
			if (CurrentTripManager.hasCurrentTrip()) {
				acquisitionStartAbscissa = CurrentTripManager.get()
						.getCurrentTrip().getFrom();
				if (CurrentTripManager.get().getCurrentTrip().getTo() > acquisitionStartAbscissa) { // trip
																									// ending
																									// event
																									// -
																									// removing
																									// listeners
					Log.d(LOG, "CurrentTrip just ended");
					// After this, GPS reads are capped at the trip's end instead of running to the
					// current abscissa.
					acquisitionEndAbscissa = CurrentTripManager.get()
							.getCurrentTrip().getTo();
					removeObservers();
				}
			} else {
				started = false;
			}
		} else {
			if (!CurrentTripManager.hasCurrentTrip()) {
				started = false;
				Log.d(LOG, "No current Trip, do nothing");// do nothing (user stopped current trip)
			} else {
				// Clearing, resetting the abscissas, loading and subscribing are posted together
				// under the map lock; started is set only inside the runnable, so an initData()
				// call that arrives before it runs takes the start path again.
				UIHelper.runOnMainThread(new Runnable() {

					@Override
					public void run() {
						synchronized (map) {
							Log.d(LOG, "CurrentTrip just started");
							// clear the elements from the previous data
							CurrentTripModule.this.clear();
							startStopPinsModule.clear();

							Log.d(LOG,
									"CurrentTripModule start - has current trip");
							// display data from the current trip
							acquisitionStartAbscissa = CurrentTripManager.get()
									.getCurrentTrip().getFrom();
							// -1 makes newGPSPointAcquired() read up to
							// ZaldeDor.currentAbscissa().
							acquisitionEndAbscissa = -1;
							loadData();
							addObservers();
							started = true;
						}
					}
				});
			}
		}
	}

	@Override
	public boolean loadData() {
		// Returns false without reading anything until a start abscissa has been set.
		if (acquisitionStartAbscissa <= 0) {
			return false;
		}
		// Rewinds GPS reading to the trip start so that the whole trip so far is drawn.
		currentGpsAbscissa = acquisitionStartAbscissa;
		Log.d(LOG, "Load data, acq start date = " + acquisitionStartAbscissa);
		newGPSPointAcquired();
		newBlogsAcquired();
		return true;

	}

	private void addObservers() {
		Log.d(LOG, "Add listener, acq started = "
				+ AppState.isAcqStarted());
		// The GPS listener is added only while a trip is current; it is created once so
		// removeObservers() detaches the same instance.
		if (com.teldafen.models.trip.CurrentTripManager.hasCurrentTrip()) {
			if (gpsListener == null) {
				/*
				 * add a new listener to notify CurrentTripModule when new gps
				 * points are acquired
				 */
				gpsListener = new Channel.Listener() {
					@Override
					public void pointsDeleted() {
					}

					@Override
					public void newPointsAdded() {
						newGPSPointAcquired();
					}
				};
			}
			Channel channel = ChannelManager.getChannel("GPS");
			channel.addListener(gpsListener);
		}
	}

	private void removeObservers() {
		if (gpsListener != null) {
			Channel channel = ChannelManager.getChannel("GPS");
			channel.removeListener(gpsListener);
		}
	}

	private void newGPSPointAcquired() {
		Log.d(LOG, "newGPSPointAcquired");

		synchronized (map) {
			if (LocationService.verbose()) {
				TKLogger.logMsg(
						"CurrentTripModule newGPSPointAcquired - abs:"
								+ acquisitionStartAbscissa
								+ " return? "
								+ (acquisitionStartAbscissa <= 0), TKLogger.kTRACELOCATIONMANAGER);
			}
			if (acquisitionStartAbscissa <= 0) {
				return;
			}

			// The stop point is the trip's end abscissa once the trip has ended, and the current
			// abscissa while it is still running.
			final double buffStopPoint = (acquisitionEndAbscissa > 0 ? acquisitionEndAbscissa
					: ZaldeDor.currentAbscissa());

			if (LocationService.verbose()) {
				TKLogger.logMsg(
						"CurrentTripModule newGPSPointAcquired - will get the point from "
								+ currentGpsAbscissa
								+ " to "
								+ buffStopPoint
								+ (acquisitionEndAbscissa > 0 ? "(acquisitionEndAbscissa)"
										: "(ZaldeDor.currentAbscissa())"), TKLogger.kTRACELOCATIONMANAGER);
				Log.d(LOG,
						"CurrentTripModule newGPSPointAcquired - will get the point from "
								+ currentGpsAbscissa
								+ " to "
								+ buffStopPoint
								+ (acquisitionEndAbscissa > 0 ? "(acquisitionEndAbscissa)"
										: "(ZaldeDor.currentAbscissa())"));
			}

			final DataBuffer buff = ChannelManager.getChannel("GPS")
					.readPointsFromTo(currentGpsAbscissa, buffStopPoint);

			if (LocationService.verbose()) {
				TKLogger.logMsg(
						"CurrentTripModule newGPSPointAcquired - buff:"
								+ (buff == null ? "null" : buff
										.getPointsCount()
										+ "-"
										+ buff.getPoints().size()
										+ " return? "
										+ (buff == null || buff.getPointsCount() == 0
												|| buff.getPoints().size() == 0)), TKLogger.kTRACELOCATIONMANAGER);
			}

			// An empty read leaves currentGpsAbscissa unchanged, so the next call asks again for
			// the same range.
			if (buff == null || buff.getPointsCount() == 0
					|| buff.getPoints().size() == 0) {
				return; // nothing to do
			}

			// With the last point read at 1200.0, the next range starts at 1200.0001, just past
			// that point.
			currentGpsAbscissa = (0.0001)
					+ ((DataPoint) buff.getPoints().get(buff.getPoints().size() - 1))
							.getAbscissa();

			if (LocationService.verbose()) {
				Log.d(LOG, "New gps points found : " + buff.getPointsCount()
						+ ", currentAbs : " + currentGpsAbscissa);
				TKLogger.logMsg("CurrentTripModule newGPSPointAcquired - "
						+ "New gps points found : " + buff.getPointsCount()
						+ ", currentAbs : " + currentGpsAbscissa, TKLogger.kTRACELOCATIONMANAGER);
			}

			displayGPS(buff);
		}
	}

	private void newBlogsAcquired() {
		synchronized (map) {
			if (acquisitionStartAbscissa <= 0) {
				return;
			}

			// Blogs are always read up to the current abscissa, even after acquisitionEndAbscissa
			// has been set.
			final double buffStopPoint = ZaldeDor.currentAbscissa();

			BlogObjectManager
					.loadBlogObjectFromTo(acquisitionStartAbscissa, buffStopPoint);
			ArrayList<TKBlogObject> blogs = BlogObjectManager
					.getBlogObjectsFromTo(acquisitionStartAbscissa, buffStopPoint);

			// The map's blogs are cleared first, so the list read here replaces the earlier set
			// instead of being added to it.
			map.clearBlogs();
			displayBlogs(blogs);
		}
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public double getAcquisitionStartAbscissa() {
		return acquisitionStartAbscissa;
	}

	public void setAcquisitionStartAbscissa(double acquisitionStartAbscissa) {
		this.acquisitionStartAbscissa = acquisitionStartAbscissa;
	}

	public double getAcquisitionEndAbscissa() {
		return acquisitionEndAbscissa;
	}

	public void setAcquisitionEndAbscissa(double acquisitionEndAbscissa) {
		this.acquisitionEndAbscissa = acquisitionEndAbscissa;
	}

}
