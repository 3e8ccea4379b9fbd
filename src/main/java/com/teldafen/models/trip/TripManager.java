/*
 * Keeps one lazily created TripManager whose list of trips mirrors the SQLite "Trips" table.
 * Static methods forward to that instance. Loads fill the list from the table and clean out rows
 * whose ids hold spaces. Saves write each trip back through one kept INSERT OR REPLACE statement.
 * Every database step takes the DatabaseHandler lock and releases it in a finally block. Static
 * flags remember the table and column checks once they succeed, and registered listeners are told
 * after each load, save, delete or selection.
 */
package com.teldafen.models.trip;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.teldafen.db.DatabaseHandler;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.TKLogger;
import com.zaldedor.library.ZaldeDor;

import java.util.ArrayList;

public class TripManager {

    private static String tableName = "Trips";
    /**
     * Set true only by a positive check or by table creation, so a negative check is repeated on
     * the next call.
     */
    private static boolean tableCreated = false;
    /**
     * Becomes true once the column is found or added; a failed ALTER leaves it false so the next
     * call tries again.
     */
    private static boolean shortUrlColExists = false;
    private static boolean rankColExists = false;
    /**
     * Created on first use by get() and never replaced.
     */
    private static TripManager instance = null;

    public Trip currentTrip = null;
    /**
     * Set by _selectTrip and handed to each listener on EVENT_TRIP_SELECTED.
     */
    public Trip selectedTrip = null;

    /**
     * Replaced with a new list by each loadCurrentTrips. An empty list counts as not loaded, so
     * _getCurrentTrips queries the table again.
     */
    public ArrayList<Trip> currentTrips = new ArrayList<Trip>();
    /**
     * Guarded by synchronizing on the list itself in add, remove and fireEvent.
     */
    private ArrayList<Listener> listeners = new ArrayList<Listener>();

    // //////////////////////////////////////////////////
    // public API
    // ////////////////////////////////////////////////

    public static void addListener(Listener l) {
	get()._addListener(l);
    }

    public static void removeListener(Listener l) {
	get()._removeListener(l);
    }

    /**
     * Returns the cached list itself, so a caller that adds or removes items changes the cache
     * directly.
     */
    public static ArrayList<Trip> getCurrentTrips() {
	return get()._getCurrentTrips();
    }

    /**
     * Writes the trip to the table, adds it to the cache and fires a change event.
     */
    public static void addNewTrip(Trip trip) {
	get()._addNewTrip(trip);
    }

    public static void markTripForDelete(Trip trip) {
	get()._markTripForDelete(trip);
    }

    /**
     * Removes the trip from the cache and from the table, whereas deleteTripWithId only touches
     * the table.
     */
    public static void deleteTrip(Trip trip) {
	get()._deleteTrip(trip);
    }

    public static void deleteTripWithId(String id) {
	get()._deleteTripWithId(id);
    }

    /**
     * Same as saveTrip(trip, true), so the creation time is reset to now.
     */
    public static void saveTrip(Trip trip) {
	saveTrip(trip, true);
    }

    /**
     * @param changeDate
     *            true if the trip change date should be updated
     */

    public static void saveTrip(Trip trip, boolean changeDate) {
	// With changeDate false the stored time is kept, unless it is zero or less, in which case
	// _saveTrip still stamps it.
	if (changeDate)
	    trip.setCreationTime(ZaldeDor.currentAbscissa());
	get()._saveTrip(trip);
    }

    /**
     * Saves without resetting the creation time.
     */
    public static void doSaveTrip(Trip trip) {
	get()._saveTrip(trip);
    }

    public static void selectTrip(Trip trip) {
	get()._selectTrip(trip);
    }

    /**
     * Looks in the cache first, which loads it if empty. An unknown unsynced id is then rebuilt
     * from the saved current-trip settings. Failing that, the table is reloaded and searched
     * again. A null id returns null.
     */
    public static Trip getTrip(String tripId) {
	Trip trip = null;
	if (tripId != null) {
	    trip = getTripInCurrentTrips(tripId);
	    if (trip == null && Trip.isNotSyncedId(tripId)) {
		// Unknown unsynced trip: rebuild it from the stored current trip settings
		TKLogger.logMsg("Unknow Trip: " + tripId, TKLogger.kTRACEERRORS);
		// The rebuilt trip is neither added to currentTrips nor saved, so each call for that id
		// builds a fresh object.
		trip = Trip.emptyTrip();
		trip.getReading().setReadingId(tripId);
		trip.getReading().getDefinition().setFrom(SettingsUtils.getCurrentTripStart());
		trip.getReading().getDefinition().setTo(SettingsUtils.getCurrentTripEnd());
		trip.getReading().setAlias(SettingsUtils.getCurrentTripAlias());
		trip.getReading().setRank(SettingsUtils.getCurrentTripRank());
	    }
	    // The reload replaces currentTrips with new objects, so Trip references taken from the old
	    // list are no longer the cached ones.
	    if (trip == null) {
		// Reload from DB and look again
		get().loadCurrentTrips();
		trip = getTripInCurrentTrips(tripId);
	    }
	}
	return trip;
    }

    /**
     * Linear scan for an exact id match. The first match wins, and trips with a null reading or id
     * are skipped.
     */
    private static Trip getTripInCurrentTrips(String tripId) {
	Trip trip = null;
	for (Trip t : getCurrentTrips()) {
	    if (t.getReading() != null && t.getReading().getReadingId() != null
		&& t.getReading().getReadingId().compareTo(tripId) == 0) {
		trip = t;
		break;
	    }
	}
	return trip;
    }

    // //////////////////////////////////////////////////
    // Private implementation
    // ///////////////////////////////////////////

    private static TripManager get() {
	if (instance == null)
	    instance = new TripManager();
	return instance;
    }

    public static boolean isTableCreated() {
	if (!tableCreated) {
	    try {
		if (!DatabaseHandler.lockDB()) {
		    Log.e("TripManager", "ERROR : could not lock DB to check if table " + tableName
			+ " exists");
		    TKLogger.logMsg("ERROR : could not lock DB to check if table " + tableName
			+ " exists", TKLogger.kTRACEERRORS);
		}
                // Only a true result sticks, because the check at the top skips the query once
                // tableCreated is true.
                tableCreated = DatabaseHandler.tableExist(tableName);
	    } finally {
		DatabaseHandler.unlockDB();
	    }
	}
	return tableCreated;
    }

    /**
     * The CREATE TABLE already includes shortUrl and rank, so a newly created table needs no ALTER
     * from the ensure*Column methods.
     */
    public static void ensureTableCreated() {
	try {
	    if (!DatabaseHandler.lockDB()) {
		TKLogger.logMsg("Error : could not lock DB to ensure table " + tableName + " creation",
		    TKLogger.kTRACEERRORS);
		return;
	    }
	    // isTableCreated locks and unlocks again inside this locked section, and the early return
	    // still reaches the finally unlock.
	    if (isTableCreated())
		return;
	    SQLiteStatement stmt = DatabaseHandler.prepareStatement("CREATE TABLE IF NOT EXISTS "
		+ tableName
		+ " (creationTime REAL, id TEXT PRIMARY KEY , alias TEXT NOT NULL, startAbs REAL, endAbs REAL, markForDelete BOOLEAN, shared BOOLEAN, shortUrl TEXT, rank INTEGER)");
	    stmt.execute();
	    stmt.close();
	    stmt = DatabaseHandler.prepareStatement("CREATE UNIQUE INDEX trip_idx ON " + tableName + " (id)");
	    stmt.execute();
	    stmt.close();
	    tableCreated = true;
	} finally {
	    DatabaseHandler.unlockDB();
	}
    }

    /**
     * Each column check takes its own lock, and loadCurrentTrips and _saveTrip call this while
     * already holding the lock.
     */
    public static void ensureAllColumns() {
	ensureShortUrlColumn();
	ensureRankColumn();
    }

    public static void ensureShortUrlColumn() {
	try {
	    if (!DatabaseHandler.lockDB()) {
		TKLogger.logMsg("ERROR : could not lock db to create trip shortUrl column",
		    TKLogger.kTRACEERRORS);
		return;
	    }
	    if (!isTableCreated()) {
		TKLogger.logMsg("ERROR : could not create trip shortUrl column table " + tableName
		    + " does not exist", TKLogger.kTRACEERRORS);
		return;
	    }
	    // After the first success the schema is not queried again.
	    if (shortUrlColExists)
		return;

	    String colName = "shortUrl";
	    shortUrlColExists = DatabaseHandler.columnExistsInTable(colName, tableName);
	    Log.w("shortUrlColExists", String.valueOf(shortUrlColExists));
	    if (shortUrlColExists) {
		// Column exists
		TKLogger.logMsg("Column " + colName + " exists in table " + tableName,
		    TKLogger.kTRACETRIPS);
		return;
	    }
	    TKLogger.logMsg("Warning : column " + colName + "needs does not exists in table " + tableName
		+ " in local DB, creating it", TKLogger.kTRACECONFIGURATION);
	    SQLiteStatement stmt = DatabaseHandler.prepareStatement("ALTER TABLE " + tableName + " ADD COLUMN "
		+ colName + " TEXT");
	    try {
		stmt.execute();
		shortUrlColExists = true;
		stmt.clearBindings();
	    } catch (SQLException e) {
		TKLogger.logMsg("ERROR: could not create column " + colName + " in local DB",
		    TKLogger.kTRACEERRORS);
		stmt.clearBindings();
	    } finally {
		stmt.close();
	    }
	} finally {
	    DatabaseHandler.unlockDB();
	}
    }

    public static void ensureRankColumn() {
	try {
	    if (!DatabaseHandler.lockDB()) {
		TKLogger.logMsg("Error : could not lock DB to create trip rank column",
		    TKLogger.kTRACEERRORS);
		return;
	    }
	    if (!isTableCreated()) {
		TKLogger.logMsg("Error : could not created trip rank column " + tableName + " does not exist",
		    TKLogger.kTRACEERRORS);
		return;
	    }
	    if (rankColExists)
		return;

	    // Read back in loadCurrentTrips with getDouble and cast to int.
	    String colName = "rank";
	    rankColExists = DatabaseHandler.columnExistsInTable(colName, tableName);
	    if (rankColExists) {
		// Column exists
		Log.w("TRIPMANAGER", "Column " + colName + " exist in table " + tableName);
		return;
	    }
	    TKLogger.logMsg("Warning: column " + colName + " does not exists in table " + tableName
		+ " in local DB, creating it", TKLogger.kTRACECONFIGURATION);
	    SQLiteStatement stmt = DatabaseHandler.prepareStatement("ALTER TABLE " + tableName + " ADD COLUMN "
		+ colName + " TEXT");
	    try {
		stmt.execute();
		rankColExists = true;
	    } catch (SQLiteException e) {
		TKLogger.logMsg("Error: could not create column " + colName + " in local DB",
		    TKLogger.kTRACEERRORS);
	    } finally {
		stmt.close();
	    }
	} finally {
	    DatabaseHandler.unlockDB();
	}
    }

    /**
     * Loads currentTrips from DB, cleans up trips with invalid ids and fires a change event
     */
    public void loadCurrentTrips() {
	// The cache is reset before locking. A lock failure, a missing table or an empty table
	// therefore leaves it empty and returns without cleanup or an event.
	ArrayList<Trip> tripsToDelete = new ArrayList<Trip>();

	currentTrips = null;
	currentTrips = new ArrayList<Trip>();
	Cursor cursor = null;
	try {
	    if (!DatabaseHandler.lockDB()) {
		TKLogger.logMsg("ERROR : could not lock DB to load trips", TKLogger.kTRACEERRORS);
		return;
	    }
	    if (!isTableCreated()) {
		TKLogger.logMsg("ERROR : could not load trips , " + tableName + " does not exists",
		    TKLogger.kTRACEERRORS);
		return;
	    }

	    // Must run before the query, because the query names shortUrl and rank and older tables
	    // may lack them.
	    ensureAllColumns();

	    cursor = DatabaseHandler
		    .getDB()
		    .query(
			tableName,
			new String[] { "creationTime", "id", "alias", "startAbs", "endAbs", "markForDelete",
			    "shared", "shortUrl", "rank" }, null, null, null, null, null);

	    // The finally block still closes the cursor and unlocks, but no change event is fired.
	    if (cursor.getCount() == 0) {
		return;
	    }

	    cursor.moveToFirst();
	    do {
		Trip trip = Trip.loadedTrip();
		String tmp;
		trip.setCreationTime(cursor.getDouble(0));
		tmp = cursor.getString(1);
		if (tmp != null) {
		    // The trip with a spaced id is still loaded into the cache, and it is cleaned up after
		    // the lock is released.
		    if (tmp.contains(" ")) {
			// ids containing spaces are invalid, the trip gets cleaned below
			tripsToDelete.add(trip);
		    }
		    trip.getReading().setReadingId(tmp);
		    // Underscores are stripped and the rest parsed as an integer, e.g. "_12" becomes 12.
		    // Each never-synced row overwrites the counter, so the last one in cursor order sets
		    // it. A non-numeric remainder throws NumberFormatException out of this method.
		    if (trip.hasNeverBeenSynced())
			Trip.setCurrentTripId(Integer.valueOf(trip.getTripId().replace("_", "")));
		}
		tmp = cursor.getString(2);
		if (tmp != null) {
		    trip.getReading().setAlias(tmp);
		}
		Log.w("TRIP DB", "Loading trip with id " + trip.getReading().getReadingId() + " and alias "
		    + trip.getReading().getAlias());
		trip.getReading().getDefinition().setFrom(cursor.getDouble(3));
		trip.getReading().getDefinition().setTo(cursor.getDouble(4));

		// Flags are stored as 1 or 0, and any value other than 1 reads as false.
		trip.setMarkForDelete((cursor.getInt(5) == 1));
		trip.getReading().setPublic((cursor.getInt(6) == 1));
		tmp = cursor.getString(7);
		if (tmp != null) {
		    trip.setShortUrl(tmp);
		}
		// The cast truncates, so a stored 2.7 loads as rank 2.
		trip.getReading().setRank((int) cursor.getDouble(8));
		currentTrips.add(trip);
	    } while (cursor.moveToNext());

	} finally {
	    // Closing and unlocking here, before the cleanup, matters because saveTrip and deleteTrip
	    // lock again.
	    if (cursor != null) {
		cursor.close();
	    }
	    DatabaseHandler.unlockDB();
	}

	Log.i("TRIP", "Trips loaded : " + currentTrips.size());

	// Now Cleaning
	for (Trip toDelete : tripsToDelete) {
	    Log.i("TRIP", "Trip Cleaning: will delete trip " + toDelete.getAlias() + " - "
		+ toDelete.getReading().getReadingId());
	    // A synced trip stays in the table, flagged for delete with its time reset to now. An
	    // unsynced one is removed from the cache and the table. Each of these calls fires its own
	    // change event.
	    if (toDelete.isSynced()) {
		toDelete.setMarkForDelete(true);
		saveTrip(toDelete);
	    } else {
		deleteTrip(toDelete);
	    }
	}

	fireEvent(EVENT_TRIP_LIST_MODIFIED);
    }

    /**
     * Codes dispatched by the switch in fireEvent.
     */
    private final static int EVENT_TRIP_LIST_MODIFIED = 0;
    private final static int EVENT_TRIP_SELECTED = 1;

    private void _addListener(Listener l) {
	synchronized (listeners) {
	    listeners.add(l);
	}
    }

    private void _removeListener(Listener l) {
	synchronized (listeners) {
	    listeners.remove(l);
	}
    }

    /**
     * Listeners run while the list is locked, so a callback that adds or removes a listener on the
     * same thread modifies the list mid-iteration, and other threads block until the loop ends.
     */
    private void fireEvent(int event) {
	synchronized (listeners) {
	    for (Listener l : listeners) {

		switch (event) {
		case EVENT_TRIP_LIST_MODIFIED:
		    l.tripsModified();
		    break;
		case EVENT_TRIP_SELECTED:
		    l.tripSelected(selectedTrip);
		    break;
		}
	    }
	}
    }

    private ArrayList<Trip> _getCurrentTrips() {
	synchronized (this) {
	    // With an empty table the query runs again on every call, since the size check treats
	    // empty as unloaded.
	    if (currentTrips == null || currentTrips.size() <= 0)
		loadCurrentTrips();

	    return currentTrips;
	}
    }

    private void _addNewTrip(Trip trip) {
	// Loading first matters: once the new trip made the list non-empty, later calls would no
	// longer load the stored trips.
	_getCurrentTrips();
	currentTrips.add(trip);
	_saveTrip(trip);
    }

    /**
     * Do save a trip to db
     */
    private void _saveTrip(Trip trip) {
	// Steps run in this order: lock, ensure table and columns, bind all nine values, execute,
	// unlock, then notify. The prepared statement is kept under "SaveTrip_stmt" and reused across
	// calls.
	try {
	    if (!DatabaseHandler.lockDB()) {
		TKLogger.logMsg("Error : could not lock DB to save trip " + trip.getReading().getReadingId(),
		    TKLogger.kTRACEERRORS);
		return;
	    }
	    Log.e("TRIP", "Trip id = " + trip.getReading().getReadingId() + " trip alias = "
		+ trip.getReading().getAlias() + " at time " + trip.getCreationTime());
	    ensureTableCreated();
	    ensureAllColumns();
	    SQLiteStatement stmt = DatabaseHandler.getKeptStatement("SaveTrip_stmt");
	    if (stmt == null) {
		// INSERT OR REPLACE with id as primary key overwrites any row with the same id instead of
		// failing.
		stmt = DatabaseHandler.prepareStatement("INSERT OR REPLACE INTO " + tableName
		    + " (creationTime, id, alias, startAbs, endAbs, markForDelete, shared, shortUrl, rank)"
		    + "VALUES (?,?,?,?,?,?,?,?,?)");
		DatabaseHandler.keepStatement(stmt, "SaveTrip_stmt");
	    }
	    // A trip with no creation time gets the current abscissa before binding.
	    if (trip.getCreationTime() <= 0)
		trip.setCreationTime(ZaldeDor.currentAbscissa());
	    // Clearing the bindings is needed because the kept statement still holds the previous
	    // trip's values.
	    stmt.clearBindings();
	    stmt.bindDouble(1, trip.getCreationTime());
	    if (trip.getReading().getReadingId() == null)
		stmt.bindNull(2);
	    else
		stmt.bindString(2, trip.getReading().getReadingId());
	    if (trip.getReading().getAlias() == null)
		stmt.bindNull(3);
	    else
		stmt.bindString(3, trip.getReading().getAlias());
	    stmt.bindDouble(4, trip.getReading().getDefinition().getFrom());
	    stmt.bindDouble(5, trip.getReading().getDefinition().getTo());
	    // Booleans are bound as 1.0 or 0.0, which loadCurrentTrips reads back with getInt(...) ==
	    // 1.
	    stmt.bindDouble(6, (trip.isMarkForDelete()) ? 1 : 0);
	    stmt.bindDouble(7, (trip.getReading().isPublic()) ? 1 : 0);
	    if (trip.getShortUrl() == null)
		stmt.bindNull(8);
	    else
		stmt.bindString(8, trip.getShortUrl());

	    stmt.bindDouble(9, trip.getReading().getRank());

	    // Only abort and constraint errors are caught. Any other SQLiteException propagates after
	    // the finally unlock and skips the event.
	    try {
		Log.w("SQL", stmt.toString());
		stmt.execute();
	    } catch (SQLiteAbortException e) {
		TKLogger.logMsg("Error: Unable to record trip in local DB", TKLogger.kTRACEERRORS);
	    } catch (SQLiteConstraintException e) {
		TKLogger.logMsg("Error: Unable to record trip in local DB", TKLogger.kTRACEERRORS);
	    }
	} finally {
	    DatabaseHandler.unlockDB();
	}
	// Reached after a successful or caught-failed execute, but not after an early return on a lock
	// failure.
	fireEvent(EVENT_TRIP_LIST_MODIFIED);
    }

    private void _markTripForDelete(Trip trip) {
	// Already-marked trips are left untouched. Otherwise the trip stays in the cache and is saved
	// with the flag set.
	if (!trip.isMarkForDelete()) {
	    trip.setMarkForDelete(true);
	    trip.setCreationTime(ZaldeDor.currentAbscissa()); // Setting date to now
	    _saveTrip(trip);
	}
    }

    private void _deleteTrip(Trip trip) {
	// Removal relies on Trip equality, and the table row is then deleted by getTripId.
	if (currentTrips != null)
	    currentTrips.remove(trip);

	_deleteTripWithId(trip.getTripId());
    }

    private void _deleteTripWithId(String tripId) {
	// A null id returns without touching the table or firing an event.
	if (tripId == null)
	    return;
	try {
	    if (!DatabaseHandler.lockDB()) {
		TKLogger.logMsg("ERROR : could not lock DB to delete trip " + tripId, TKLogger.kTRACEERRORS);
		return;
	    }
	    ensureTableCreated();
	    SQLiteStatement stmt = DatabaseHandler.getKeptStatement("DeleteTrip_stmt");
	    if (stmt == null) {
		stmt = DatabaseHandler.prepareStatement("DELETE FROM " + tableName + " WHERE id=?");
		DatabaseHandler.keepStatement(stmt, "DeleteTrip_stmt");
	    }

	    // Bindings are cleared first because the kept "DeleteTrip_stmt" is reused across calls.
	    stmt.clearBindings();
	    stmt.bindString(1, tripId);
	    try {
		stmt.execute();
		stmt.clearBindings();
	    } catch (SQLiteException e) {
		TKLogger.logMsg("Error : unable to delete trip from local DB" + e, TKLogger.kTRACEERRORS);
	    }
	} finally {
	    DatabaseHandler.unlockDB();
	}
	fireEvent(EVENT_TRIP_LIST_MODIFIED);
    }

    private void _selectTrip(Trip trip) {
	selectedTrip = trip;
	// Listeners receive selectedTrip through tripSelected.
	fireEvent(EVENT_TRIP_SELECTED);
    }

    /**
     * Saves two trips with the same id, so INSERT OR REPLACE leaves one row with alias T2. The
     * cache is then cleared to force a reload. The test rows remain in the table, and any
     * Throwable is only logged.
     */
    public static void test() {
	try {

	    Log.i("TRIP DB", "TripManager contains " + TripManager.getCurrentTrips().size() + " trips before test");

	    Trip t1 = Trip.emptyTrip();
	    t1.setTripId("FirstTestTrip");
	    t1.getReading().setAlias("T1");

	    TripManager.saveTrip(t1);

	    Trip t2 = Trip.emptyTrip();
	    t2.setTripId("FirstTestTrip");
	    t2.getReading().setAlias("T2");
	    TripManager.saveTrip(t2);

	    // Setting the field to null makes the next getCurrentTrips reload from the table.
	    TripManager.get().currentTrips = null;

	    Log.i("TRIP DB", "TripManager contains " + TripManager.getCurrentTrips().size() + " trips after test");

	    for (Trip tmp : TripManager.getCurrentTrips()) {
		if ("FirstTestTrip".equals(tmp.getReading().getReadingId())) {
		    Log.i("TRIP DB", "TripManager contains tested trip " + tmp.getReading().getAlias());
		}
	    }

	} catch (Throwable t) {
	    Log.e("TRIP DB", "Error in test of TripManager", t);
	}

    }

    public static void removeAllShortUrls() {
	for (Trip t : getCurrentTrips()) {
	    t.setShortUrl(null);
	    // saveTrip(t) also resets each trip's creation time to now and fires one event per trip.
	    saveTrip(t);
	}
    }

    /**
     * Callbacks run on whichever thread triggers fireEvent, while the listener list is locked.
     */
    public interface Listener {
	public void tripsModified();

	public void tripSelected(Trip trip);

    }
}
