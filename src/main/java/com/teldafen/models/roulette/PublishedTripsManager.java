/*
 * Keeps one in-memory index of published trips, grouped by integer trip type and backed by a
 * database table, and notifies registered listeners when that index changes. init loads the index
 * once from the table, and reload loads it again. The static accessors read whichever map is
 * currently published. Loading builds a fresh map under a lock and then swaps it in, while adds
 * merge into the current map under the same lock before writing to the table. Loading, adding and
 * deleting each end by calling every listener on the caller's thread.
 */
package com.teldafen.models.roulette;

import android.util.Log;
import android.util.SparseArray;

import com.teldafen.models.TKConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class manages the publishedTrips.
 */
public class PublishedTripsManager {

   private static final String TAG = PublishedTripsManager.class.getSimpleName();
   public static final boolean RECREATE_DISCOVER_DB = false;

   public static interface Listener {
      void publishedTripsChanged();
   }

   public static File ROOT_DIR = new File(TKConstants.DOCS_FOLDER+"/TeldaFen/PublicTrips/");
   private static final int EVENT__PUBLISHED_TRIPS_CHANGED = 1;

   /**
    * Lets only the first init call load; reload skips this check and loads on every call.
    */
   private static boolean mInitDone = false;
   /**
    * Eager singleton built at class load with an empty map, so static reads made before init find
    * no trips rather than a null map.
    */
   private static PublishedTripsManager instance = new PublishedTripsManager();
   public static void init() {
      if (!mInitDone) {
         instance.load();
         mInitDone = true;
      }
   }

   public static void reload() {
      instance.load();
   }

   private PublishedTripDbTable dbTable = new PublishedTripDbTable();

   /**
    * Maps each trip type to its trips. It is volatile so another thread sees the map that load
    * swaps in, since readers fetch it without taking tripsLock.
    */
   private volatile SparseArray<ArrayList<PublishedTrip>> loadedTrips = null;

   /**
    * Serializes load with doAddTrip so the map is never filled or swapped by both at once.
    */
   private final Object tripsLock = new Object();

   /**
    * Listener list, also used as the lock for registering, unregistering and dispatching.
    */
   private ArrayList<Listener> listeners;

   private PublishedTripsManager() {
      loadedTrips = new SparseArray<ArrayList<PublishedTrip>>();
      listeners = new ArrayList<Listener>();
   }

   /**
    * Rebuilds the index from every row of the table. A trip still marked as downloading whose
    * downloader is absent or paused is reset to not downloaded and saved, so a stale status does
    * not survive a reload. Example: rows of types 0, 0 and 1 give key 0 with two trips and key 1
    * with one.
    */
   private void load() {
      Log.d("DEVTAG", "LOAD");
      // A new map replaces the old one instead of being cleared, so a caller still holding the
      // previous map keeps its contents; the new map is published only once it is filled.
      SparseArray<ArrayList<PublishedTrip>> newTrips = new SparseArray<ArrayList<PublishedTrip>>();
      
      Log.w("PUBLISHTRIP", "Load all trips");
      synchronized (tripsLock) {
         ArrayList<PublishedTrip> trips = dbTable.loadAll();
         for (PublishedTrip trip : trips) {
            if(trip.getDownloadStatus()==PublishedTrip.DOWNLOADING){
            	TripDownloader tdl = DownloadManager.getTripDownloader(trip,false,false);
            	if(tdl==null||tdl.isPaused()){
            		trip.setDownloadStatus(PublishedTrip.NOT_DOWNLOADED);
            		trip.save();
            	}
            }
            ArrayList<PublishedTrip> tmp = newTrips.get(trip.getType());
            if (tmp == null) {
               tmp = new ArrayList<PublishedTrip>();
               newTrips.put(trip.getType(), tmp);
            }
            tmp.add(trip);
         }
         loadedTrips = newTrips;
      }
      // Listeners are told after the lock is released; SharedStackManager.publishedTripsChanged,
      // for one, reacts by reading getAllTrips.
      fireEvent(EVENT__PUBLISHED_TRIPS_CHANGED);
   }

   /**
    * True only when the type has at least one trip; both an absent key and an emptied list give
    * false.
    */
   public static boolean tripsAreLoaded(int tripType) {
      ArrayList<PublishedTrip> trips = instance.getLoadedTrips().get(tripType);
      return (trips != null && trips.size() > 0);
   }

   /**
    * Flattens the current map into a new list, type by type in ascending key order, since
    * SparseArray keeps its keys sorted. The list is new but the trip objects are shared with the
    * index.
    */
   public static List<PublishedTrip> getAllTrips() {
      SparseArray<ArrayList<PublishedTrip>> allTrips = instance.getLoadedTrips();
      ArrayList<PublishedTrip> result = new ArrayList<PublishedTrip>();

      for (int i = 0; i < allTrips.size(); i++) {
         result.addAll(allTrips.get(allTrips.keyAt(i)));
      }

      return result;
   }

   /**
    * Returns a copy of the loaded trips of the given type.
    */
   public static ArrayList<PublishedTrip> getTrips(int type) {
      ArrayList<PublishedTrip> res = instance._getTrips(type);
      // An unknown type yields an empty list rather than null.
      return (res == null ? new ArrayList<PublishedTrip>() : new ArrayList<PublishedTrip>(res));
   }

   public static PublishedTrip getTrip(int type, String id) {
      Log.d(TAG, "getTrip - (type:"+type+",id:"+id+")");
      return instance._getTrip(type, id);
   }

   // -----------------------------------------------
   // --------------Private methods------------------
   // -----------------------------------------------

   private SparseArray<ArrayList<PublishedTrip>> getLoadedTrips() {
      return loadedTrips;
   }

   /**
    * Linear search within one type by exact equals on each stored id; gives null when the type has
    * no list or no trip matches.
    */
   private PublishedTrip _getTrip(int type, String id) {
      ArrayList<PublishedTrip> trips = getLoadedTrips().get(type);
      Log.d(TAG, "_getTrip - (type:"+type+",id:"+id+") - trips:"+
            (trips == null? "null" : trips.size()));
      if (trips != null) {
         for (PublishedTrip pt : trips) {
            if (pt.getId().equals(id)) {
               return pt;
            }
         }
      }
      return null;
   }

   /**
    * Returns the live stored list, not a copy; other methods in this class change it directly.
    */
   private ArrayList<PublishedTrip> _getTrips(int type) {
      return getLoadedTrips().get(type);
   }

   public static void deleteTrip(PublishedTrip trip, boolean deleteEverything) {
      instance._deleteTrip(trip, deleteEverything);
   }

   public static void addTrip(PublishedTrip trip) {
      instance._addTrip(trip);
   }
   public static void addTrips(ArrayList<PublishedTrip> trips) {
      instance._addTrips(trips);
   }

   public static void saveTrip(PublishedTrip publishedTrip) {
      instance.doSaveTrip(publishedTrip);
   }

   /**
    * With deleteEverything false, only the trip's data goes and the trip stays indexed, marked not
    * downloaded. With true, it also leaves the stack, and a shared trip is further dropped from
    * memory and from its table row; other types keep both.
    */
   private void _deleteTrip(PublishedTrip trip, boolean deleteEverything) {
      PublishedTripDataManager.deleteTrip(trip);
      if (deleteEverything) {
         SharedStackManager.deleteTrip(trip);
         // Shared trips are also removed from memory and from the database
         if (trip.getType() == PublishedTrip.SHARED_TRIP) {
            ArrayList<PublishedTrip> trips = _getTrips(trip.getType());
            if (trips != null) {
               trips.remove(trip);
            }
            dbTable.deleteByID(trip.getId());
         }
      } else {
         trip.setDownloadStatus(PublishedTrip.NOT_DOWNLOADED);
         trip.save();
      
      }
      fireEvent(EVENT__PUBLISHED_TRIPS_CHANGED);
   }

   /**
    * Memory is updated first, then one row is written and listeners are told, so a listener
    * reading getTrips finds the new trip.
    */
   private void _addTrip(PublishedTrip pt) {
      doAddTrip(pt);
      doSaveTrip(pt);
      fireEvent(EVENT__PUBLISHED_TRIPS_CHANGED);
   }

   /**
    * Unlike addTrip, this writes every indexed trip of every type back to the table in one batch,
    * not just the new ones.
    */
   private void _addTrips(ArrayList<PublishedTrip> trips) {
      for (PublishedTrip pt : trips) {
         doAddTrip(pt);
      }
      save();
      fireEvent(EVENT__PUBLISHED_TRIPS_CHANGED);
   }

   /**
    * Creates the type's list on first use and skips a trip already present by equals, so adding
    * the same trip twice leaves one entry.
    */
   private void doAddTrip(PublishedTrip pt) {
      synchronized (tripsLock) {
         ArrayList<PublishedTrip> tmp = _getTrips(pt.getType());
         if (tmp == null) {
            tmp = new ArrayList<PublishedTrip>();
            loadedTrips.put(pt.getType(), tmp);
         }
         if (!tmp.contains(pt)) {
            tmp.add(pt);
         }
      }
   }

   private void doSaveTrip(PublishedTrip publishedTrip) {
      dbTable.save(publishedTrip);
   }

   private void save() {
      ArrayList<PublishedTrip> toSave = new ArrayList<PublishedTrip>();
      for (int i = 0; i < loadedTrips.size(); i++) {
         for (PublishedTrip trip : loadedTrips.valueAt(i)) {
            toSave.add(trip);
         }
      }

      dbTable.save(toSave);
   }

   public static void addListener(Listener l) {
      synchronized (instance.listeners) {
         instance.listeners.add(l);
      }
   }

   public static void removeListener(Listener l) {
      synchronized (instance.listeners) {
         instance.listeners.remove(l);
      }
   }

   private void fireEvent(int event) {
      synchronized (listeners) {
         switch (event) {
         case EVENT__PUBLISHED_TRIPS_CHANGED:
            for (PublishedTripsManager.Listener l : listeners) { l.publishedTripsChanged(); }
            break;
         }
      }
   }
}
