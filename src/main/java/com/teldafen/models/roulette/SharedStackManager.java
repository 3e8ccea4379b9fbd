/*
 * Maintains an ordered list of trips shown as a stack and writes each trip's position back to it
 * as its stack index. The list is filled from PublishedTripsManager's full set of trips: those
 * with a non-negative index are kept and sorted by it, and shared trips without one are pushed to
 * the top. A push moves a trip to position 0 and renumbers the stack, while a removal takes it out
 * and marks it deleted. Listeners hear of changes in two steps, a being-modified event and then a
 * changed event. TKApp builds the instance, and subclasses may override the protected hooks.
 */
package com.teldafen.models.roulette;

import android.util.Log;

import com.teldafen.TKApp;
import com.zaldedor.library.ZaldeDor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This class manages the Stack of previous trips displayed on the map.
 */
public class SharedStackManager implements PublishedTripsManager.Listener {

   public static final String TAG = SharedStackManager.class.getSimpleName();

   public static final int EVENT__STACK_BEING_MODIFIED = 0;
   public static final int EVENT__STACK_CHANGED = 1;

   /**
    * Sorts by ascending stack index. Collections.sort is stable, so trips with equal indexes keep
    * their current relative order.
    */
   class CompareIndex implements Comparator<PublishedTrip> {
      @Override
      public int compare(PublishedTrip lhs, PublishedTrip rhs) {
         int lsi = lhs.getStackIndex();
         int rsi = rhs.getStackIndex();

         return (lsi < rsi ? -1 : (lsi == rsi? 0 : 1));
      }
   }

   /**
    * Puts the oldest publication date first, using Double.compare.
    */
   class ComparePublicationDate implements Comparator<PublishedTrip> {
      @Override
      public int compare(PublishedTrip lhs, PublishedTrip rhs) {
         return Double.compare(lhs.getPublicationDate(), rhs.getPublicationDate());
      }
   }

   public static interface Listener {
      void stackBeingModified();
      void stackChanged();
   }

   /**
    * TKApp.buildSharedStackManager builds the instance at class load, so it decides the concrete
    * class; every static method acts on this instance.
    */
   protected static SharedStackManager instance = TKApp.buildSharedStackManager();
   private boolean mInitialized = false;

   public static SharedStackManager get() { return instance; }
   /**
    * Returns the live stack itself, not a copy.
    */
   public static ArrayList<PublishedTrip> getStack() { return instance.stack; }

   public static void init() {
      if (!instance.mInitialized) {
         instance._init();
         instance.mInitialized = true;
      }
   }

   protected void _init() {
      instance.initStack();
   }

   /**
    * Unregisters from PublishedTripsManager and lets init run again; the stack contents are left
    * as they are.
    */
   public static void dispose() {
      if (instance.mInitialized) {
         instance._dispose();
         instance.mInitialized = false;
      }
   }

   protected void _dispose() {
      PublishedTripsManager.removeListener(instance);
   }

   @Override
   public void publishedTripsChanged() {
      initStack();
   }

   public static void refreshStack() {
      Log.d(TAG, "Refreshing the stack");
      instance._refreshStack();
   }

   public static void pushTripToStack(PublishedTrip trip) {
      instance.pushTrip(trip, true);
   }

   public static void pushTripToStack(ArrayList<PublishedTrip> trips) {
      instance.pushTrips(trips, true);
   }

   /**
    * Listeners get a changed event even when the trip was not on the stack. When it was,
    * removeTrip has already sent one, so they get two.
    */
   public static void deleteTrip(PublishedTrip trip) {
      instance.removeTrip(trip);
      instance.fireEvent(EVENT__STACK_CHANGED);
   }

   /**
    * Only featured trips leave the stack, marked not shown. The other trips keep their stored
    * indexes, so the numbering may have gaps until the next save.
    */
   public static void clearStack() {
      instance.fireEvent(EVENT__STACK_BEING_MODIFIED);

      synchronized (instance.stack) {
         ArrayList<PublishedTrip> toRemove = new ArrayList<PublishedTrip>();
         for (PublishedTrip trip : instance.stack) {
            if (trip.getType() == PublishedTrip.FEATURED_TRIP) {
               trip.setStackIndex(PublishedTrip.STACK_NOT_SHOWN, true);
               toRemove.add(trip);
            }
         }

         instance.stack.removeAll(toRemove);
      }

      instance.fireEvent(EVENT__STACK_CHANGED);
   }

   /**
    * Empties the stack without notifying listeners or touching any trip's stored index.
    */
   public static void resetCache() {
      instance.stack.clear();
      PublishedTripsManager.getTrips(0);
   }

   protected Comparator<PublishedTrip> compareIndex = new CompareIndex();
   protected Comparator<PublishedTrip> comparePublicationDate = new ComparePublicationDate();

   private ArrayList<Listener> listeners = new ArrayList<SharedStackManager.Listener>();
   protected ArrayList<PublishedTrip> stack = new ArrayList<PublishedTrip>();

   /**
    * Adds all the loaded published trips to the stack and notifies the listeners.
    */
   private void initStack() {
      // Trips already on the stack are skipped, so running this after every change only adds
      // newcomers.
      addTrips(PublishedTripsManager.getAllTrips());
   }

   protected void _refreshStack() { } // default implementation is empty

   /**
    * unique decides whether the whole stack is renumbered and listeners are told at once; the
    * cover is requested either way. Example: pushing D onto [A,B,C,D] gives [D,A,B,C], and save
    * then writes indexes 0 to 3.
    */
   protected void pushTrip(PublishedTrip trip, boolean unique) {
      if (trip != null) {
         // The trip goes to the top of the stack.
         synchronized (stack) {
            stack.remove(trip);
            stack.add(0, trip);
            trip.setStackAddingDate(ZaldeDor.currentAbscissa());
         }

         if (unique) {
            save();
            fireEvent(EVENT__STACK_CHANGED);
         }

         DownloadManager.downloadTripCover(trip);
      }
   }

   /**
    * Each trip in turn goes to position 0, so the last one in the list ends up on top: pushing
    * [X,Y] onto [A] gives [Y,X,A]. All of them share one adding date.
    */
   protected void pushTrips(List<PublishedTrip> trips, boolean unique) {
      if (trips == null || trips.size() == 0) {
         return;
      }

      double addedDate = ZaldeDor.currentAbscissa();
      synchronized (stack) {
         for (PublishedTrip trip : trips) {
            stack.remove(trip);
            stack.add(0, trip);
            trip.setStackAddingDate(addedDate);
            DownloadManager.downloadTripCover(trip);
         }
      }

      if (unique) {
         save();
         fireEvent(EVENT__STACK_CHANGED);
      }
   }

   /**
    * Empty input does nothing, not even events. A trip with a negative index that is not shared is
    * left off the stack.
    */
   protected void addTrips(List<PublishedTrip> trips) {
      if (trips.size() != 0) {
         // 1. Notify the listeners that the stack is being modified
         fireEvent(EVENT__STACK_BEING_MODIFIED);

         // 2. if stack index is valid, add it to the stack (Private, public, etc.)
         ArrayList<PublishedTrip> hiddenSharedTrips = new ArrayList<PublishedTrip>();
         for (PublishedTrip trip : trips) {
            // Don't add it twice.
            if (!stack.contains(trip)) {
               if (trip.getStackIndex() >= 0) {
                  stack.add(trip);
               } else if (trip.getType() == PublishedTrip.SHARED_TRIP) {
                  hiddenSharedTrips.add(trip);
               }
            }
         }

         // 3. keep the previous order (order them by their stack index)
         orderByStackIndex();

         // 4. shared trips without a stack index are pushed to the top of the stack
         if (hiddenSharedTrips.size() > 0) {
            pushTrips(hiddenSharedTrips, true);
            // It saves the stack indexes and fires a EVENT__STACK_CHANGED event
         } else {
            // 5. Notify the listeners
            fireEvent(EVENT__STACK_CHANGED);
         }
      }
   }

   /**
    * A trip that is not on the stack is ignored, with no save or event. Otherwise its adding date
    * is zeroed, it is marked deleted, and save renumbers the rest so the indexes stay contiguous.
    */
   protected void removeTrip(PublishedTrip trip) {
      synchronized (stack) {
         if (!stack.contains(trip)) { return; }
         stack.remove(trip);
         trip.setStackAddingDate(0);

         Log.i(TAG, String.format("Delete %s trip: %s",
               PublishedTrip.typeToString(trip.getType()),
               trip.getTitle()
         ));
         trip.setStackIndex(PublishedTrip.STACK_DELETED, true);
      }

      save();
      fireEvent(EVENT__STACK_CHANGED);
   }

   protected void orderByStackIndex() {
      Collections.sort(instance.stack, instance.compareIndex);
   }

   /**
    * Writes each trip's position as its index only where the two differ: for [A(0),B(5)], only B
    * is written, as 1.
    */
   protected void save() {
      for (int i = 0; i < stack.size(); i++) {
         PublishedTrip trip = stack.get(i);
         if (trip.getStackIndex() != i) {
            trip.setStackIndex(i, true);
         }
      }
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

   /**
    * Listeners run on the caller's thread in the order they registered; an unknown event code does
    * nothing.
    */
   protected void fireEvent(int event) {
      switch (event) {
         case EVENT__STACK_BEING_MODIFIED:
            for (SharedStackManager.Listener l : listeners) { l.stackBeingModified(); }
            break;
         case EVENT__STACK_CHANGED:
            for (SharedStackManager.Listener l : listeners) { l.stackChanged(); }
            break;
      }
   }
}
