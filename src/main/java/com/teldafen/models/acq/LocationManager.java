/*
 * Runs a single shared location and heading manager for the app. Start and stop calls are counted:
 * the first start switches on the GPS provider or the heading service from a pool thread, and the
 * last stop switches it off. Location callbacks go through one handler. It checks each fix, tells
 * listeners, queues the fix while acquisition runs and tracks the last good fix. doAcquireLocation
 * runs from a periodic timer, or directly on good fixes when no timer exists. It drains the queue,
 * filters the fixes, picks the best one and adds it to a sorted buffer that getLastValues hands
 * over once and then resets.
 */
package com.teldafen.models.acq;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.provider.Settings;
import android.util.Log;

import com.teldafen.init.AppState;
import com.teldafen.models.DataBuffer;
import com.teldafen.models.DataPoint;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.TKLogger;
import com.teldafen.service.HeadingService;
import com.teldafen.service.LocationService;
import com.teldafen.service.MockLocationService;
import com.teldafen.ui.activities.map.MapHelper;
import com.teldafen.utils.LocationUtils;
import com.teldafen.utils.TKLog;
import com.teldafen.utils.Utils;
import com.zaldedor.library.ZaldeDor;
import com.zaldedor.library.utils.ThreadPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class LocationManager implements
LocationService.Listener, HeadingService.Listener, MockLocationService.Listener
{

	private static final String LOG = LocationManager.class.getSimpleName();

	private static final boolean MOCK_LOCATIONS = false;

	/**
	 * Callbacks for each raw fix accepted by isValidRawLocation, for fixes that also pass the
	 * old-location check, and for each change of the signal flag.
	 */
	public interface Listener {

		public void GPSNewLocationFound(Location loc);

		public void GPSNewGoodLocationFound(Location loc);

		public void GPSSignalStatusChanged(boolean signalOK);
	}

	/**
	 * Receives each azimuth stored by headingModified, widened from float to double.
	 */
	public interface HeadingListener {

		public void newHeadingReceived(double heading);
	}

	/**
	 * Static lists shared by every caller and walked with for-each while notifying, so a listener
	 * must not add or remove listeners from inside a callback, or the iteration throws
	 * ConcurrentModificationException.
	 */
	private static ArrayList<Listener> listeners = new ArrayList<Listener>();
	private static ArrayList<HeadingListener> headingListeners = new ArrayList<HeadingListener>();

	/**
	 * Created eagerly at class load, so the constructor's filter setup runs before any static
	 * method can reach the instance.
	 */
	private static LocationManager instance = new LocationManager();
	/**
	 * Set by the requesting thread before the pool task runs, so a second start in that window
	 * does not schedule another task.
	 */
	private static boolean headingManagementStarted = false;
	private static boolean locationManagementStarted = false;
	/**
	 * Set only once the pool task has actually registered with LocationService;
	 * locationManagementStarted only records that a start was requested.
	 */
	private static boolean locationUpdating = false;

	/**
	 * Start calls minus stop calls. With start, start, stop it is 1 and GPS keeps running; the
	 * next stop brings it to 0 and shuts GPS down. Extra stops push it below zero, and starts then
	 * do nothing until it is positive again.
	 */
	private static int startCounter = 0;
	private static int startHeadingCounter = 0;
	/**
	 * Non-null only while a periodic acquisition timer runs; null means real-time mode, where each
	 * good fix triggers doAcquireLocation.
	 */
	private Timer acqTimer;
	/**
	 * Raw fixes queued since the last doAcquireLocation, added only while AppState reports
	 * acquisition started; both the add and the drain lock this instance.
	 */
	private ArrayList<Location> currentLocations;
	/**
	 * Per-point filters, all of which must accept a fix in isPointValid.
	 */
	private ArrayList<GPSFilter> locationFilters;
	private ArrayList<HistoryFilter> historyFilters;
	/**
	 * Recorded points, oldest first, handed to history filters; created at the first recorded
	 * point and trimmed by one from the front whenever a recorded point pushes it past 10.
	 */
	private ArrayList<DataPoint> pointsHistory;

	private boolean signalOK;
	/**
	 * Reset at each acquisition start so that the first good fix records immediately even when a
	 * timer exists.
	 */
	private boolean firstGoodLocationFound;

	/**
	 * currentLocation is the last fix that passed isValidRawLocation; currentGoodLocation also
	 * passed the start-date check and serves as the old location for the next check.
	 */
	private Location currentLocation;
	private Location currentGoodLocation;
	/**
	 * Set at the first start after a full stop and cleared at the last stop; the LocationUtils
	 * validity checks receive it.
	 */
	private Date startDate;
	private double currentHeading;
	private boolean headingUpdating = false;

	/**
	 * Points bufferisés par {@link #insertPtInLastValues(DataPoint)}.
	 * {@link #getLastValues()} renvoie le buffer et le remet à null. Si
	 * {@link #getLastValues()} n'est pas appelé entre deux appels à
	 * {@link #doAcquireLocation()}, les points s'accumulent.
	 */
	private DataBuffer lastValues;

	/**
	 * With acquisition started, returns the point most recently inserted into the buffer;
	 * otherwise returns the newest point still pending in the buffer, or null.
	 */
	public static Location getLatestAcquiredLocation(boolean acqStarted) {
		return get()._getLatestAcquiredLocation(acqStarted);
	}

	/**
	 * Returns true whatever warn is, so the heading start and stop paths always take their
	 * supported branch.
	 */
	public static boolean isHeadingSupported(boolean warn) {
		return true;
	}

	public static boolean isHeadingSupported() {
		return isHeadingSupported(false);
	}

	public static boolean isHeadingManagementStarted() {
		return headingManagementStarted;
	}

	public static int getMinimumAccurarcy() {
		return LocationUtils.getMinimumAccuracy();
	}

	public static int getMinimumHeadingAccurarcy() {
		return LocationUtils.getMinimumHeadingAccuracy();
	}

	public static LocationManager get() {
		return instance;
	}

	public static void startHeadingManagement() {
		get()._startHeadingManagement();
	}

	/**
	 * Reports, as a short string, whether an acquisition timer currently exists.
	 */
	public String acqTimerState() {
		return acqTimer == null ? "null" : "inst";
	}

	/**
	 * _doStartHeadingManagement is also synchronized on this instance, so the pool task can only
	 * proceed after this call releases the lock.
	 */
	private synchronized void _startHeadingManagement() {
		startHeadingCounter++;

		if (!headingManagementStarted && startHeadingCounter > 0) {
			// si pas isHeadingSupported on pourra pas retourner une heading,
			// mais soit, mieux vaut faire un thread juste pour les heading et
			// aller les demander quand on a besoin
			if (isHeadingSupported(true)) {
				headingManagementStarted = true;
				ThreadPool.execute(new Runnable() {

					@Override
					public void run() {
						_doStartHeadingManagement();
					}
				});
			}
		}

		Log.i("HeadingManager", "HeadingManager started by " + getCaller() + ", " + startHeadingCounter
			+ " callers total");
	}

	/**
	 * The task may run after a stop has already cleared the flag; headingUpdating makes sure
	 * HeadingService is registered with only once per start.
	 */
	private synchronized void _doStartHeadingManagement() {
		if (!headingManagementStarted || headingUpdating) {
			return;
		}
		headingUpdating = true;

		TKLogger.logMsg("LocationManager starts heading management", TKLogger.kTRACELOCATIONMANAGER);
		headingManagementStarted = true;
		HeadingService.addListener(this);
		HeadingService.get().startUpdatingHeadings();
	}

	///////////////////////////////////////////////////////////////////////////////////
	// Gestion de la fonction qui permet de stopper de gèrer le heading
	///////////////////////////////////////////////////////////////////////////////////
	public static void stopHeadingManagement() {
		get()._stopHeadingManagement();
	}

	/**
	 * Only the call that brings the counter to zero or below unregisters. It resets
	 * headingUpdating so a later start can register again, and zeroes the stored heading.
	 */
	private synchronized void _stopHeadingManagement() {
		// si pas isHeadingSupported on pourra pas retourner une heading,
		// mais soit, mieux vaut faire un thread juste pour les heading et
		// aller les demander quand on a besoin
		startHeadingCounter--;

		if (headingManagementStarted && startHeadingCounter <= 0) {
			// si pas supporte par l'hardware, il faut pas arreter non plus
			if (isHeadingSupported()) {
				TKLogger.logMsg("LocationManager stops heading management", TKLogger.kTRACELOCATIONMANAGER);
				HeadingService.removeListener(this);
				HeadingService.get().stopUpdatingHeading();
				headingManagementStarted = false;
				headingUpdating = false;
				this.currentHeading = 0.0;
			}
		}

		Log.i("HeadingManager", "HeadingManager stopped by " + getCaller() + ", " + startHeadingCounter
				+ " callers left");

	}

	public static boolean checkSignal() {
		return LocationService.get().checkSignal();
	}

	public static void startAcquiringLocations() {
		startAcquiringLocations(0);
	}

	/**
	 * This static synchronized method locks the class, not the instance that doAcquireLocation
	 * locks. Only the first start schedules the GPS registration; later starts only bump the
	 * counter and may reset the timer.
	 */
	public static synchronized void startAcquiringLocations(long acqDelay) {
		startCounter++;
		Log.e("LOCM STARTACQUIRINGLOCATION", "startCounter : " + startCounter);
		if (!locationManagementStarted && startCounter > 0) {
			locationManagementStarted = true;
			ThreadPool.execute(new Runnable() {

				@Override
				public void run() {
					_doStartAcquiringLocations();
				}
			});
		}

		// A positive delay restarts the timer with that period in seconds, whatever the counter
		// is; a delay of 0 leaves any existing timer running. For example, 5 makes
		// doAcquireLocation run every 5000 ms, first after 5000 ms.
		if (acqDelay > 0) {
			get().stopAcquisitionTimer();
			get().startAcquisitionTimer(acqDelay);
		}
		// Only set when empty, so the date marks the first start since the last full stop rather
		// than the latest call.
		if (get().getStartDate() == null) {
			Date startDate = new Date();
			get().setStartDate(startDate);
		}
		Log.d(LOG, "LocationManager started by " + getCaller() + ", " + startCounter
			+ " callers total");

	}

	/**
	 * Returns early if a stop came before this pool task ran, or if registration already happened.
	 */
	private static synchronized void _doStartAcquiringLocations() {
		if (!locationManagementStarted || locationUpdating) {
			return;
		}
		locationUpdating = true;
		TKLogger.logMsg("LocationManager starts acquiring", TKLogger.kTRACELOCATIONMANAGER);
		get().firstGoodLocationFound = false;
		get()._doStartAcqLocation();
	}

	/**
	 * Unlike starting, shutdown runs on the calling thread: it clears the start date, cancels the
	 * timer and unregisters from LocationService.
	 */
	public static synchronized void stopAcquiringLocations() {
		startCounter--;

		if (locationManagementStarted && startCounter <= 0) {
			locationManagementStarted = false;
			locationUpdating = false;
			TKLogger.logMsg("LocationManager stops acquiring location", TKLogger.kTRACELOCATIONMANAGER);
			get().setStartDate(null);

			get().stopAcquisitionTimer();
			get()._doStopAcqLocation();
		}
		Log.d(LOG, "LocationManager stopped by " + getCaller() + ", " + startCounter
				+ " callers left");
	}

	/**
	 * True as soon as starts outnumber stops, even before the pool task has registered with
	 * LocationService.
	 */
	public static boolean isStarted() {
		return startCounter > 0;
	}

	/**
	 * Skips frames until the first LocationManager frame, then returns the first later frame from
	 * another class, which is the outside caller. For X.onResume calling startAcquiringLocations,
	 * it gives "X.onResume". Returns null if no such frame exists; only log messages use the
	 * result.
	 */
	private static String getCaller() {

		StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		boolean inLocationManager = false;
		for (int i = 0; i < stackTraceElements.length; i++) {
			StackTraceElement elt = stackTraceElements[i];
			if (!inLocationManager) {
				// on track des appels d'abord à l'interieur de nous
				inLocationManager = elt.getClassName().equals(LocationManager.class.getName());
			} else {
				// tans que on est dans LocationManager, pas d'interet
				// on attend que ça sorte
				boolean outLocationManager = !elt.getClassName().equals(
					LocationManager.class.getName());
				if (outLocationManager) {
					return elt.getClassName() + "." + elt.getMethodName();
				}
			}
		}
		return null;
	}

	/**
	 * Hands over the pending buffer and resets it, so each point is delivered once; null when
	 * nothing was inserted since the last retrieval.
	 */
	public static DataBuffer retrieveLastLocations() {
		return get().getLastValues();
	}

	public static void insertPointInLastValues(DataPoint pt) {
		TKLogger.logMsg("Manual insertion of Datapoint in LocationManager", TKLogger.kTRACELOCATIONMANAGER);
		Log.d(LOG, "Manual insertion of DataPoint with acquisition started = "
				+ AppState.isAcqStarted());
		// Locks the same instance as doAcquireLocation and getLastValues, so a manual point never
		// interleaves with a drain or a hand-over.
		synchronized (get()) {
			get().insertPtInLastValues(pt);
			if (!AppState.isAcqStarted()) {
				AcqManager.refreshGPSNow("GPS");
			}
		}
	}

	public static Location getCurrentLocation() {
		return get().currentLocation;
	}

	public static Location getCurrentGoodLocation() {
		return get().currentGoodLocation;
	}

	public static boolean isSignalOK(Context ctx) {
		return get().signalOK;
	}

	/**
	 * A true report is downgraded to false while the provider is disabled. The XOR notifies only
	 * on change: with the flag true and ok forced to false, listeners get false once, and
	 * repeating the call notifies nobody.
	 */
	private void setSignalOk(boolean ok) {

		if (ok && !LocationService.get().isProviderEnabled()) {
			ok = false;
		}
		boolean notify = this.signalOK ^ ok;
		this.signalOK = ok;

		if (notify) {

			for (Listener l : listeners) {
				l.GPSSignalStatusChanged(ok);
			}
		}
	}

	/**
	 * No duplicate check: adding a listener twice gives two callbacks per event, and remove drops
	 * only the first occurrence.
	 */
	public static void addListener(Listener l) {
		listeners.add(l);

	}

	public static void removeListener(Listener l) {
		listeners.remove(l);
	}

	public static void addHeadingListener(HeadingListener l) {
		headingListeners.add(l);
	}

	public static void removeHeadingListener(HeadingListener l) {
		headingListeners.remove(l);
	
	}

	/**
	 * Filter order matters because isPointValid stops at the first rejection, which decides the
	 * filter that gets logged.
	 */
	private LocationManager() {
		TKLog.w(LOG, "LocationManager creation ...");
		this.currentLocations = new ArrayList<Location>();
		this.locationFilters = new ArrayList<GPSFilter>();
		this.locationFilters.add(GPSFilter.get());
		this.locationFilters.add(AverageAccuracyFilter.get());
		this.historyFilters = new ArrayList<HistoryFilter>();
		this.historyFilters.add(AccelerationFilter.get());

		// Starts true, so the first working fix sends no change notification; only a drop to false
		// does.
		this.signalOK = true;// On part du principe qu'au lancement, tout va
								// bien
		this.currentLocation = null;
		this.currentGoodLocation = null;
		this.currentHeading = 0;
	}

	/**
	 * Same layout as pointForLocationAtAbscissa: abscissa, longitude and latitude in radians, then
	 * speed. The difference is that -1E06 goes in the altitude slot instead of the fix's altitude.
	 */
	public static DataPoint invalidPointForLocationAtAbs(Location loc, double abs) {
		double values[] = new double[] { abs, MapHelper.degreeToRad(loc.getLongitude()),
			MapHelper.degreeToRad(loc.getLatitude()), -1E06, loc.getSpeed() };
		return DataPoint.numericalPoint(values);

	}

	/**
	 * Converts milliseconds to an abscissa in seconds: 12500 ms becomes 12.5.
	 */
	public static DataPoint pointForLocationAtTimestamp(Location loc, long timestamp) {
		return pointForLocationAtAbscissa(loc, timestamp / 1000.0);
	}

	public static DataPoint pointForLocationAtAbscissa(Location loc, double abs) {
		double values[] = new double[] { abs, MapHelper.degreeToRad(loc.getLongitude()),
			MapHelper.degreeToRad(loc.getLatitude()), loc.getAltitude(), loc.getSpeed() };
		return DataPoint.numericalPoint(values);
	}

	public static DataPoint pointForLocation(Location loc) {
		return pointForLocationAtTimestamp(loc, loc.getTime());
	}

	/**
	 * Reverses pointForLocationAtAbscissa using the same indices. The cast applies before the
	 * multiplication, so fractional seconds are dropped: abscissa 12.7 gives time 12000 ms. The
	 * result has provider "pt".
	 */
	public static Location pointToLocation(DataPoint pt) {
		Location coords = new Location("pt");
		coords.setLatitude(MapHelper.radToDegree(pt.getValues()[2]));
		coords.setLongitude(MapHelper.radToDegree(pt.getValues()[1]));

		Location res = new Location("pt");
		res.setLatitude(coords.getLatitude());
		res.setLongitude(coords.getLongitude());
		res.setSpeed((float) pt.getValues()[4]);
		res.setAltitude(pt.getValues()[3]);
		res.setTime((long) pt.getAbscissa() * 1000);
		return res;
	}

	public DataBuffer getLastValues() {

		// Swapping the buffer out under the lock means points added after this call go into a
		// fresh buffer rather than the one returned.
		synchronized (this) {
			DataBuffer res = this.lastValues;
			this.lastValues = null;

			if (LocationService.verbose()) {
				TKLogger.logMsg(LOG + " - will return lastValues "
						+ (res == null ? "null" : res.getPointsCount()), TKLogger.kTRACELOCATIONMANAGER);
			}
			TKLog.APP_STATE.getLastValues_resSize += res == null ? 0 : res.getPointsCount();

			return res;
		}
	}

	/**
	 * permet de retourner la derniere location connu etant donne quand
	 * l'enregistrement etait demarre, si acq started, ca va etre la derniere
	 * location enregistre, comme a l'accoutume
	 */
	private Location _getLatestAcquiredLocation(boolean started) {
		Location res = null;
		if (started) {

			// Kept after getLastValues resets the buffer, so this branch still has a value while
			// the other returns null.
			res = this.latestAcquiredLocation;
		} else {
			// The pending buffer is null right after getLastValues, so without acquisition this
			// returns null until the next insertion.
			if (this.lastValues == null || this.lastValues.getPointsCount() == 0) {
				return null;
			}
			DataPoint pt = this.lastValues.getPoint(lastValues.getPointsCount() - 1);

			res = Utils.locationFromDataPoint(pt);
		}
		return res;
	}

	/**
	 * Rebuilt from the inserted point on each insertion, which after sorting is not necessarily
	 * the buffer's last point.
	 */
	private Location latestAcquiredLocation;

	/**
	 * The callers shown here hold the instance lock. The buffer is created for five-value points,
	 * matching pointForLocationAtAbscissa. After each append it is re-sorted by abscissa, because
	 * manual insertions can arrive out of order.
	 */
	public void insertPtInLastValues(DataPoint loc) {
		if (this.lastValues == null) {
			this.lastValues = DataBuffer.bufferWithPointSize(5);
		}
		this.lastValues.appendPoint(loc);
		TKLog.APP_STATE.insertPtInLastValues_lastValueSize += this.lastValues.getPointsCount();
		// normalement, c'est deja insere trie, puisque l'on rajout
		// chronologiquement, mais comme on insere des points depuis le
		// bouton directement, il faut trier

		Collections.sort(lastValues.getPoints(), new Comparator<DataPoint>() {

			@Override
			public int compare(DataPoint lhs, DataPoint rhs) {
				return Double.compare(lhs.getAbscissa(), rhs.getAbscissa());

			}

		});
		TKLog.APP_STATE.insertPtInLastValues_lastValueSizeAfterSort += this.lastValues.getPointsCount();

		// il faut supprimer les points qui serait a double

		for (int i = 0; i < this.lastValues.getPoints().size() - 1; i++) {
			if (this.lastValues.getPoint(i).getAbscissa() == this.lastValues.getPoint(i + 1)
				.getAbscissa()) {
				this.lastValues.getPoints().remove(i);

			}
		}
		TKLog.APP_STATE.insertPtInLastValues_lastValueSizeAfterDuplic += this.lastValues
			.getPointsCount();

		this.latestAcquiredLocation = pointToLocation(loc);
	}

	public boolean isValidHeadingWithOldHeading(MyHeading newHeading, MyHeading oldHeading) {
		return LocationUtils.isValidHeadingWithOldHeadingAndStartDate(newHeading, oldHeading,
			startDate);
	}

	/**
	 * A fix is rejected if LocationUtils calls it a null location, or if it comes 1000 ms or less
	 * after currentLocation, including earlier timestamps. With the current fix at 10000 ms, a fix
	 * at 10900 is rejected and one at 11001 is accepted. The first fix only faces the null check.
	 */
	public boolean isValidRawLocation(Location loc) {
		boolean res = true;

		if (LocationUtils.isNullLocation(loc)) {
			res = false;
		}

		// On insere les points assez distants dans le temps
		if (res && this.currentLocation != null) {
			long timeBetweenLoc = loc.getTime() - this.currentLocation.getTime();

			if (timeBetweenLoc <= 1000L) {
				res = false;
				Log.d(LOG, "Not a valid raw location, time between location too small (< 1 sec).");
				if (LocationService.verbose()) {
					TKLogger.logMsg("Not a valid raw location, time between location too small (< 1 sec).", TKLogger.kTRACELOCATIONMANAGER);
				}
			}

		}
		return res;
	}

	/***
	 * Nous somme la pour savoir si la location passe de oldLocation a newLocation sans probleme Litteralement, on verifie !
	 */
	public boolean isValidLocationWithOldLocation(Location newLocation, Location oldLocation) {
		// The result depends only on the LocationUtils check against the acquisition start date.
		boolean res = true;

		if (!LocationUtils.isValidLocationWithOldLocationAndAcqStartDate(newLocation, oldLocation,
				this.startDate)) {
			res = false;
		}else{
			if (!SettingsUtils.useGPSFilteringHeuristics()) {
			}
		}

		return res;
	}

	/**
	 * The order matters. currentLocation is updated before the good-location check, so the next
	 * raw check compares against this fix even if it turns out not to be good. Queued fixes are
	 * processed later by doAcquireLocation.
	 */
	public void locationManagerDidUpdateToLocationFromLocation(Location newLocation,
			Location oldLocation) {
		TKLog.APP_STATE.locationManagerDidUpdateToLocationFromLocation_start = true;
		if (isValidRawLocation(newLocation)) {

			TKLog.APP_STATE.locationManagerDidUpdateToLocationFromLocation_validRaw = true;

			String msg = "Location has been validated, will notify " + listeners.size()
					+ " listeners : ";
			for (Listener l : listeners) {
				l.GPSNewLocationFound(newLocation);
				if (LocationService.verbose()) {
					msg += l.getClass().getSimpleName() + ", ";
				}
			}
			if (LocationService.verbose()) {
				TKLogger.logMsg(msg, TKLogger.kTRACELOCATIONMANAGER);
				Log.d(LOG, msg);
			}

			// Any accepted raw fix reports a working signal, still subject to setSignalOk's
			// provider-enabled check.
			setSignalOk(true);

			this.currentLocation = newLocation;
			TKLog.APP_STATE.locationManagerDidUpdateToLocationFromLocation_currentLocationChanged = true;

			if (AppState.isAcqStarted()) {
				synchronized (this) {
					this.currentLocations.add(newLocation);
				}
				TKLog.APP_STATE.locationManagerDidUpdateToLocationFromLocation_addedInCurrentLocations = true;
			}

			// Si on a ecrire la premiere position sans probleme, highlight
			// current value and start filtering...
			if (isValidLocationWithOldLocation(newLocation, oldLocation)) {
				this.currentGoodLocation = newLocation;

				// In timer mode only the first good fix after a start records at once, and later
				// ones wait for the timer; without a timer every good fix records.
				if (this.acqTimer == null || this.firstGoodLocationFound == false) {

					doAcquireLocation();
				}

				if (this.firstGoodLocationFound == false) {
					this.firstGoodLocationFound = true;
				}

				for (Listener l : listeners) {
					l.GPSNewGoodLocationFound(newLocation);
				}

			}

		}
	}

	/**
	 * openSettings only decides whether the enable-GPS dialog appears.
	 */
	public static boolean checkLocationServicesAccess(Context ctx, boolean openSettings) {
		return checkLocationServicesEnabledAndShowAlert(ctx, openSettings);
	}

	/**
	 * Checks only the GPS provider. When it is off, the result is false right away; the dialog, if
	 * shown, cannot be dismissed by cancelling, and its Yes button opens the system location
	 * source settings through ctx.
	 */
	public static boolean checkLocationServicesEnabledAndShowAlert(final Context ctx,
			boolean show) {
		boolean res = false;

		final android.location.LocationManager mLM = (android.location.LocationManager) ctx
				.getSystemService(Context.LOCATION_SERVICE);
		if (mLM.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
			// cool
			if (LocationService.verbose()) {
				TKLogger.logMsg("location services : enabled", TKLogger.kTRACELOCATIONMANAGER);
			}
			res = true;
		} else { // GPS disabled

			if (LocationService.verbose()) {
				TKLogger.logMsg("location services : disabled", TKLogger.kTRACEERRORS);
			}

			if (show) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setMessage("Yout GPS seems to be disabled, do you want to enable it?")
						.setCancelable(false)
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								ctx.startActivity(new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						})
						.setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.cancel();
							}
						});
				final AlertDialog alert = builder.create();
				alert.show();
			}
		}

		return res;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.teldafen.service.LocationService.Listener#locationModified()
	 */
	@Override
	public void locationModified() {
		// Passes the last good fix as the old location, so each new fix is judged against the last
		// good one rather than the last raw one.
		locationManagerDidUpdateToLocationFromLocation(LocationService.get().getCurrentLocation(),
			this.currentGoodLocation);
	}

	@Override
	public void mockLocationModified() {
		locationManagerDidUpdateToLocationFromLocation(MockLocationService.get()
			.getCurrentLocation(), this.currentGoodLocation);
	}

	@Override
	public void gpsAvailable(boolean available) {
		setSignalOk(available);
	}

	private void _doStartAcqLocation() {
		Log.d(LOG, "Start acquiring locations");

		LocationService.addListener(this);
		LocationService.get().startGPSProvider();
	}

	private void _doStopAcqLocation() {
		Log.d(LOG, "Stop acquiring locations");

		LocationService.removeListener(this);
		LocationService.get().stopGPSProvider();
	}

	private void _doStartAcquisitionTimer(long acqDelay) {

		Log.d(LOG, "Location Manager acquires every " + acqDelay);
		TKLogger.logMsg("Location Manager acquires every " + acqDelay, TKLogger.kTRACELOCATIONMANAGER);
		// Each call builds a new Timer; startAcquisitionTimer cancels the previous one first.
		// Timer.schedule uses fixed delays, with the first run after one full period.
		this.acqTimer = new Timer();
		TKLog.d(LOG, "_doStartAcquisitionTimer - " + acqDelay);

		this.acqTimer.schedule(new TimerTask() {

			@Override
			public void run() {

				doAcquireLocation();
			}
		}, acqDelay * 1000, 1000 * acqDelay);

	}

	/**
	 * Stopping first keeps at most one timer alive; a delay of zero or less leaves real-time mode
	 * with no timer.
	 */
	public void startAcquisitionTimer(long acqDelay) {
		stopAcquisitionTimer();
		if (acqDelay > 0) {
			_doStartAcquisitionTimer(acqDelay);
		} else {

			TKLogger.logMsg("LocationManager acquires in real time", TKLogger.kTRACELOCATIONMANAGER);
		}
	}

	/**
	 * cancel prevents future runs, but a doAcquireLocation already running still finishes.
	 */
	public void stopAcquisitionTimer() {
		if (this.acqTimer != null) {
			this.acqTimer.cancel();
			this.acqTimer = null;
		}
	}

	/**
	 * The whole body runs under the instance lock shared with the queue, the buffer hand-over and
	 * manual insertion. Nothing happens unless AppState reports acquisition started.
	 */
	public void doAcquireLocation() {

		synchronized (this) {
			TKLog.APP_STATE.doAcquireLocation = true;
			if (!AppState.isAcqStarted()) {
				return;
			}
			TKLog.APP_STATE.doAcquireLocationAcqStarted = true;
			TKLog.APP_STATE.doAcquireLocation_currentLocationsSize += currentLocations.size();

			// With an empty queue, the last good fix is repeated at the current abscissa in
			// pointsHistory only, not in the delivered buffer, so history filters see a stationary
			// user. Nothing is added before the first recorded point.
			if (this.currentLocations.size() == 0) {
				// pas de nouvelle location : on repete la derniere bonne
				// location a l'abscisse courante dans l'historique
				if (this.pointsHistory != null && this.pointsHistory.size() > 0
						&& this.currentGoodLocation != null) {
					Log.d(LOG,
							"Consider the user didn't move at all since last acquire time");
					TKLogger
							.logMsg(LOG
									+ " - Consider the user didn't move at all since last acquire time", 2);
					this.pointsHistory.add(pointForLocationAtAbscissa(this.currentGoodLocation,
							ZaldeDor.currentAbscissa()));
				}
				return;
			} else {
				
				TKLog.APP_STATE.doAcquireLocationWithLocations = true;
				TKLogger.logMsg("LocationManager : latest location acquired", TKLogger.kTRACELOCATIONMANAGER);

				DataPoint newGpsPoint = null;

				// The batch is copied and the queue cleared at once, so fixes from this batch are
				// never processed twice.
				ArrayList<Location> toFilter = new ArrayList<Location>(this.currentLocations);
				this.currentLocations.clear();

				if (SettingsUtils.useGPSFilteringHeuristics()) {
					if (LocationService.verbose()) {
						TKLogger.logMsg("LocationManager doAcquireLocation : will test "
								+ toFilter.size() + " points", TKLogger.kTRACELOCATIONMANAGER);
					}

					// Decrementing i after a removal keeps the index on the element that shifted
					// into place.
					for (int i = 0; i < toFilter.size(); i++) {
						Location loc = toFilter.get(i);
						if (!isPointValid(loc)) {
							toFilter.remove(i);
							i--;
						}

					}
					
					if (LocationService.verbose()) {
						TKLogger.logMsg("LocationManager doAcquireLocation : after GPS filtering, there is "
								+ toFilter.size() + " points left", TKLogger.kTRACELOCATIONMANAGER);
					}

					// Each history filter runs only once the history holds at least its minimum
					// number of points, and may drop entries from toFilter.
					for (HistoryFilter filter : this.historyFilters) {
						if (this.pointsHistory != null
								&& this.pointsHistory.size() >= filter.getMinHistory()) {
							
							
							filter.filterLocationsWithHistory(toFilter, this.pointsHistory);
						}
					}
					if (LocationService.verbose()) {
						TKLogger.logMsg("LocationManager doAcquireLocation : after History filtering, there is "
								+ toFilter.size() + " points left", TKLogger.kTRACELOCATIONMANAGER);
					}

					// The queue is already cleared, so a fully rejected batch is discarded and
					// nothing is recorded this round.
					if (toFilter.isEmpty()) {
						Log.d(LOG, "All new locations filtered out");
						if (LocationService.verbose()) {
							TKLogger.logMsg("All new locations filtered out", TKLogger.kTRACELOCATIONMANAGER);
						}
						return;
					} else {
						TKLog.APP_STATE.doAcquireLocationWithFilteredLocations = true;
					}

					if (toFilter.size() > 0) {
						Log.d(LOG, toFilter.size() + " locations after filtering");
						if (LocationService.verbose()) {
							TKLogger.logMsg(toFilter.size() + " locations after filtering", TKLogger.kTRACELOCATIONMANAGER);
						}
						// A fix with accuracy beats one without. Among fixes with accuracy, the
						// lower or equal value wins, so ties go to the later fix. For example, [A
						// 20 m, B none, C 8 m] keeps A over B, then picks C.
						Location selected = null;
						for (Location loc : toFilter) {
							if (selected == null) {
								selected = loc;
							} else {
								if (loc.hasAccuracy()) {
									if (!selected.hasAccuracy()) {
										// si quelle n'a pas daccuracy, alors on
										// prend loc, qui elle, en a une
										selected = loc;
									} else {
										if (loc.getAccuracy() <= selected.getAccuracy()) {
											selected = loc;
										}
									}
								} else {
									// loc n'a pas d'accuracy, si selected en a
									// une, on ne peut rien faire
									// pour l'instant
									if (!selected.hasAccuracy()) {
										// Both lack accuracy here: a known provider beats a null
										// one, the same provider keeps the newer time, and
										// different providers switch only to "gps".
										if (loc.getProvider() == null
												|| selected.getProvider() == null) {
											if (selected.getProvider() == null
													&& loc.getProvider() != null) {
												selected = loc;
											}
										} else {
											if (loc.getProvider().equals(selected.getProvider())) {
												if (loc.getTime() > selected.getTime()) {
													selected = loc;
												}
											} else {
												if (loc.getProvider().equals("gps")) {
													selected = loc;
												}
											}
										}
									}
								}
							}
						}
						if (LocationService.verbose()) {
							TKLogger.logMsg("SELECTED Location with accuracy "
									+ selected.getAccuracy() + " selected, from provider "
									+ LocationService.getProviderName(selected.getProvider()), TKLogger.kTRACELOCATIONMANAGER);
						}
						Log.d(LOG, "Location with accuracy " + selected.getAccuracy()
								+ " selected, from provider "
								+ LocationService.getProviderName(selected.getProvider()));

						newGpsPoint = pointForLocation(selected);
					}

				} else {
					// With the heuristics off, the latest raw fix is recorded directly and the
					// drained batch is ignored.
					Log.d(LOG, this.currentLocation.toString());
					newGpsPoint = pointForLocation(this.currentLocation);
				}

				if (newGpsPoint == null) {
					if (LocationService.verbose()) {
						TKLogger.logMsg(" Unable to find a valid new location to record", TKLogger.kTRACELOCATIONMANAGER);
					}

				} else {
					if (this.pointsHistory == null) {
						this.pointsHistory = new ArrayList<DataPoint>(10);
					}

					// On the very first record with several candidates, toFilter's first fix goes
					// in as well. If it is the selected one, the same abscissa is inserted twice
					// and the duplicate pass thins it out.
					if (this.pointsHistory.size() == 0 && toFilter.size() > 1) {
						// premier enregistrement : on ajoute aussi le premier
						// point de toFilter avant le point selectionne
						Location loc = toFilter.get(0);
						DataPoint pt = pointForLocation(loc);
						insertPtInLastValues(pt);
					}

					if (LocationService.verbose()) {
						TKLogger.logMsg(LOG
								+ " doAcquireLocation - will add a point in the last values", TKLogger.kTRACELOCATIONMANAGER);
					}

					insertPtInLastValues(newGpsPoint);
					TKLog.APP_STATE.doAcquireLocationInsertedPointAndNotNull = newGpsPoint != null;

					this.pointsHistory.add(newGpsPoint);

					// Drops the oldest point once the history passes 10 entries.
					if (this.pointsHistory.size() > 10) {
						this.pointsHistory.remove(0);
					}

					if (LocationService.verbose()) {
						TKLogger.logMsg(LOG
								+ " doAcquireLocation - will empty the currentLocations at the end", TKLogger.kTRACELOCATIONMANAGER);
					}
					this.currentLocations.clear();
					toFilter.clear();
				}
			}

		}

	}

	/**
	 * Filters run in list order and the first rejection returns false without asking the rest; an
	 * empty filter list accepts everything.
	 */
	public boolean isPointValid(Location loc) {
		for (GPSFilter filter : this.locationFilters) {
			if (filter.isPointValid(loc)) {
				if (LocationService.verbose()) {
					TKLogger.logMsg("GPS Point with accurarcy " + loc.getAccuracy()
						+ " Validated by " + filter.getName(), TKLogger.kTRACELOCATIONMANAGER);
				}
			} else {
				Log.d(LOG, "GPS Point with accurarcy " + loc.getAccuracy() + " invalidated by "
						+ filter.getName());
				if (LocationService.verbose()) {
					TKLogger.logMsg("GPS Point with accurarcy " + loc.getAccuracy()
						+ " invalidated by " + filter.getName(), TKLogger.kTRACELOCATIONMANAGER);
				}

				return false;
			}
		}
		return true;
	}

	/**
	 * Clears the locations, heading, start date and timer, but leaves the counters, flags, queue,
	 * buffer, history and service registrations untouched.
	 */
	public void dispose() {
		this.currentLocation = null;
		this.currentHeading = 0;
		this.currentGoodLocation = null;
		this.latestAcquiredLocation = null;
		this.startDate = null;
		if (this.acqTimer != null) {
			this.acqTimer.cancel();
			this.acqTimer = null;
		}

	}

	public Date getStartDate() {
		return this.startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	/**
	 * Returns the live list, not a copy; changing it without holding the instance lock bypasses
	 * the locking that doAcquireLocation relies on.
	 */
	public ArrayList<Location> getCurrentLocations() {
		return this.currentLocations;
	}

	/**
	 * Whatever is set here becomes the old location for the next good-location check.
	 */
	public void setCurrentGoodLocation(Location currentGoodLocation) {
		this.currentGoodLocation = currentGoodLocation;
	}

	public void disposeCurrentLocations() {
		if (LocationService.verbose()) {
			TKLogger.logMsg(LOG + " disposeCurrentLocations", TKLogger.kTRACELOCATIONMANAGER);
		}
		synchronized (this) {
			this.currentLocations.clear();
		}

	}

	@Override
	public void headingModified(float azimuth) {
		this.currentHeading = azimuth;
		for (HeadingListener l : headingListeners) {
			l.newHeadingReceived(this.currentHeading);

		}

	}
}
