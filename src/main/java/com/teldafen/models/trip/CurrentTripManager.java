/*
 * Keeps the single current Trip in memory and mirrors its id, start, end, alias and rank in
 * SettingsUtils, so it can be rebuilt at launch. Creation runs initializeCurrentTrip, which
 * prefers a TripManager trip that reports itself current and otherwise rebuilds a blank Trip from
 * those settings. start and end write the range to both the Trip and the settings, then notify
 * Listeners; start also saves through TripManager straight away. setCurrentTrip stamps the
 * outgoing trip's end with the current abscissa and keeps the settings id in step.
 */
package com.teldafen.models.trip;

import android.util.Log;

import com.teldafen.TKApp;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.TKLogger;
import com.zaldedor.library.ZaldeDor;
import com.trekea.androidapp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

// singleton
public class CurrentTripManager {
	
	// static fields
	public static CurrentTripManager instance;
	/**
	 * Together with CURRENT_TRIP_SUFFIX, wraps the default alias so isDefaultAlias can recognise
	 * it later.
	 */
	private static String CURRENT_TRIP_PREFIX = "[";
	private static String CURRENT_TRIP_SUFFIX = "]";
	/**
	 * Only gates extra Log output.
	 */
	public static boolean DEBUG = true;

	
	// static initializer
	static {
		get();
	}	
	
	
	// public static methods
	public static interface Listener { public void currentTripChanged(); }
	
	public static boolean isDefaultAlias(String alias) {
		// With resource text X, both "[X]" and "[X <formatted date>]" match, while a name the user
		// typed does not.
		return alias != null && alias.startsWith(CURRENT_TRIP_PREFIX + TKApp.getCtx().getString(R.string.kCURRENT_TRIP_ALIAS_CURRENT)) && alias.endsWith(CURRENT_TRIP_SUFFIX); 
	}
	
	private static SimpleDateFormat dateFormatter;
	/**
	 * A startDate of zero or less gives "[X]"; a positive one gives "[X " + formatted date + "]".
	 * The formatter is built from the resource pattern on first use and then reused.
	 */
	public static String getDefaultAlias(double startDate) {
		String res = CURRENT_TRIP_PREFIX + TKApp.getCtx().getString(R.string.kCURRENT_TRIP_ALIAS_CURRENT);
		
		if (startDate <= 0)
			res += CURRENT_TRIP_SUFFIX;
		else {
			if (dateFormatter == null)
				dateFormatter = new java.text.SimpleDateFormat(TKApp.getCtx().getString(R.string.kCURRENT_TRIP_ALIAS_DATE_FORMAT));
			String tmp = dateFormatter.format(ZaldeDor.abscissaToDate(startDate));
			res += " " + tmp + CURRENT_TRIP_SUFFIX;

		}
		return res;
	}
	
	
	// static singleton implementation
	public static CurrentTripManager get() { 
		// instance is assigned before initialization, so Trip.isCurrent calling get() during the
		// TripManager scan returns this object instead of creating another one.
		if (instance == null) {
			instance = new CurrentTripManager();
			instance.initializeCurrentTrip();
		}
		return instance;
	}
	
	public static void addListener(Listener l) {
		// Adding and removing lock the list, and fireEvent copies it under that lock.
		synchronized(get().listeners) {
			get().listeners.add(l);
		}
	}
	public static void removeListener(Listener l) {
		synchronized(get().listeners) {
			get().listeners.remove(l);
		}
	}
	
	/**
	 * When true, start() gives the trip a provisional end TRIP_MAX_DURATION after its start and
	 * persists it at once.
	 */
	private boolean SAVE_ON_ADD = true;
	private int TRIP_MAX_DURATION = 60*60*12; // 12 hours
	
	
	// instance fields
	private Trip currentTrip;
	/**
	 * Guarded by its own monitor in addListener, removeListener and fireEvent.
	 */
	private ArrayList<Listener> listeners = new ArrayList<Listener>();	
	
	// private constructors
	private CurrentTripManager() {}
	
	
	// private methods
	private void fireEvent(int event) { 
		// The snapshot lets a listener add or remove listeners during its callback, and callbacks
		// run outside the lock. The event code is not passed on.
		ArrayList<Listener> copy;
		synchronized(this.listeners) {
			copy = new ArrayList<Listener>(this.listeners);
		}
		for (Listener l: copy) 
			l.currentTripChanged();
	}

	
	private void initializeCurrentTrip() {
		TKLogger.logMsg("Current trip initilialization", TKLogger.kTRACETRIPS);
		
		// if no current trip id exists, there is no current trip 
		if (getCurrentTripId() == null || getCurrentTripId().isEmpty()) {
			if (DEBUG) 
				Log.e("TRIP", "no current trip available");
			
			TKLogger.logMsg("No current trip available", TKLogger.kTRACETRIPS);
			
			// No id in settings means no current trip; passing null also writes a null id back.
			this.setCurrentTrip(null);
			return;
		}
		
		// at this point, we have an id, we search in the trip manager
		boolean initialized = false;
		// isCurrent matches the in-memory trip by identity or the settings id ignoring case, so
		// the first such trip wins.
		for (Trip t: TripManager.getCurrentTrips()) {
			if (t.isCurrent()) {
				
				TKLogger.logMsg("Current trip with id " + t.getTripId(), TKLogger.kTRACETRIPS);
				
				this.setCurrentTrip(t);
				initialized = true;
				if (DEBUG) {
					Log.d("CurrentTripManager", "Current trip found in TripManager : " + t.getReading().getReadingId());
				}
				break;
			}
		}
		
		if (!initialized) {
			String id = getCurrentTripId();
			if (id != null) {
				
				TKLogger.logMsg("Current trip with id " + id + " found in setttings", TKLogger.kTRACETRIPS);
				
				
				// we have an id, and we preset the object from the settings
				this.ensureCurrentTrip();
				this.getCurrentTrip().setTripId(id);
				if (SettingsUtils.getCurrentTripAlias() != null)
					this.getCurrentTrip().getReading().setAlias(SettingsUtils.getCurrentTripAlias());
				if (SettingsUtils.getCurrentTripStart() > 0)
					this.getCurrentTrip().getReading().getDefinition().setFrom(SettingsUtils.getCurrentTripStart());
				if (SettingsUtils.getCurrentTripEnd() > 0)
					this.getCurrentTrip().getReading().getDefinition().setTo(SettingsUtils.getCurrentTripEnd());
				if (SettingsUtils.getCurrentTripRank() >= 0)
					this.getCurrentTrip().getReading().setRank(SettingsUtils.getCurrentTripRank());
				initialized = true;
				if (DEBUG)
					Log.w("CURRENTTRIPMANAGER", "Current trip found in settings : " + id);
			}
		}
		
		if (!initialized) {
			Log.e("TRIP", "Current trip could not be initialized") ;
			
			TKLogger.logMsg("Current trip could not be initialized", TKLogger.kTRACEERRORS);
			
			// Also clears the settings id, so the next launch starts without a trip.
			this.setCurrentTrip(null);
		}
	}
	/**
	 * The empty trip is installed silently, with no event, and gets a default alias stamped with
	 * the current abscissa.
	 */
	public void ensureCurrentTrip() {
		if (this.getCurrentTrip() == null) { 
			
			TKLogger.logMsg("Current trip : create", TKLogger.kTRACETRIPS);
			
			this.setCurrentTrip(Trip.emptyTrip(), true); 
			this.getCurrentTrip().setAlias(getDefaultAlias(ZaldeDor.currentAbscissa()));
		}
	}
	private void ensureStartDate() {
		// Fills a start of zero or less from settings, so end() on a trip rebuilt without a start
		// still gets a range.
		if (this.hasCurrentTrip() && !(this.getCurrentTrip().getFrom() > 0)) {
			
			TKLogger.logMsg("Current trip : missing start date  using the one from the settings", TKLogger.kTRACETRIPS);
			
			this.getCurrentTrip().setFrom(SettingsUtils.getCurrentTripStart());			
		}
	}

	
	// public methods
	public void start() { start(ZaldeDor.currentAbscissa()); }
	/**
	 * Example: start(1000) sets from 1000 and to 44200, writes end 44200 to settings and saves.
	 * The settings alias is set to null, so a relaunch rebuilds a default alias.
	 */
	public void start(double abs) {
		
		TKLogger.logMsg("Current trip: start", TKLogger.kTRACETRIPS);
		
		this.ensureCurrentTrip();
		
		getCurrentTrip().setFrom(abs);
		getCurrentTrip().setTo(0);
		getCurrentTrip().setAlias(getDefaultAlias(abs));
		getCurrentTrip().setRank(0);
		
		SettingsUtils.setCurrentTripStart(abs);
		SettingsUtils.setCurrentTripEnd(0);
		SettingsUtils.setCurrentTripAlias(null);
		SettingsUtils.setCurrentTripRank(0);
		
		if (SAVE_ON_ADD) {
			getCurrentTrip().setTo(getCurrentTrip().getFrom() + TRIP_MAX_DURATION);
			SettingsUtils.setCurrentTripEnd(getCurrentTrip().getTo());
			// save() adds the trip when creationTime is zero or less and updates it otherwise.
			this.save();
		}
		
		this.fireEvent(0);
	}
	public void end() { end(ZaldeDor.currentAbscissa()); }
	public void end(double abs) { 
		
		TKLogger.logMsg("Current trip : end", TKLogger.kTRACETRIPS);
		
		// end() needs no prior start: it creates a trip if none exists and borrows the start from
		// settings.
		this.ensureCurrentTrip();
		this.ensureStartDate();
		
		getCurrentTrip().setTo(abs);
		SettingsUtils.setCurrentTripEnd(abs);
		this.fireEvent(1);
	}
	public void save() {
		
		if (getCurrentTrip() == null) {
			
			TKLogger.logMsg("ERROR : cannot save null current trip", TKLogger.kTRACETRIPS);
			
			return;
		} else if (getCurrentTrip().getCreationTime() <= 0) 
			TripManager.addNewTrip(getCurrentTrip());
		else 
			TripManager.saveTrip(getCurrentTrip());
	}
	public void clear() { 
	
		TKLogger.logMsg("Current trip : clear", TKLogger.kTRACETRIPS);
		
		setCurrentTrip(null);
	}
	/**
	 * Requires a current trip. Synced trips are only marked for delete; unsynced ones are deleted
	 * directly.
	 */
	public void remove() {
		
		TKLogger.logMsg("Current trip : remove", TKLogger.kTRACETRIPS);
		
		if (getCurrentTrip().isSynced()) 
			TripManager.markTripForDelete(getCurrentTrip());
		else
			TripManager.deleteTrip(getCurrentTrip());
		this.clear();
	}

	
	// properties
	public static boolean hasCurrentTrip() { return getCurrentTripId() != null && get().getCurrentTrip() != null; }
	public static boolean isCurrentTripSynced() { return hasCurrentTrip(); }
	public static boolean isCurrentTripSaved() { return hasCurrentTrip(); }
	/**
	 * Settings, not the in-memory Trip, is the source of the current id.
	 */
	public static String getCurrentTripId() { return SettingsUtils.getCurrentTripId(); }
	public static void setCurrentTripId(String val) {
		
		TKLogger.logMsg("Current trip is now " + val, TKLogger.kTRACETRIPS);
		
		SettingsUtils.setCurrentTripId(val);
	}
	public Trip getCurrentTrip() { return currentTrip; }
	public void setCurrentTrip(Trip tmp_currentTrip) {
		setCurrentTrip(tmp_currentTrip, false);
	}
	/**
	 * The outgoing trip's end is set to now even when the same trip is set again. silent
	 * suppresses only the event, not the settings write.
	 */
	public void setCurrentTrip(Trip tmp_currentTrip, boolean silent) {

		if (currentTrip != null) {
			currentTrip.setTo(ZaldeDor.currentAbscissa());
		}
		currentTrip = tmp_currentTrip;
		if (currentTrip == null)
			setCurrentTripId(null);
		else
			setCurrentTripId(getCurrentTrip().getTripId());
		
		if (!silent)
			this.fireEvent(3);
	}

	
	// public methods
	public void dispose() {
		this.listeners.clear();
		this.listeners = null;
		this.currentTrip = null;
	};
}
