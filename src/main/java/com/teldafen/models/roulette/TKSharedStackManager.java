package com.teldafen.models.roulette;

import com.teldafen.models.SettingsUtils;
import com.zaldedor.library.ZaldeDor;

import java.util.ArrayList;

/**
 * The stack of the product. Featured trips start off the stack, so they reach it only through a
 * refresh: it takes the previous featured trips off and pushes the loaded ones, except those the
 * user deleted from the stack. Shared trips stay as they are.
 */
public class TKSharedStackManager extends SharedStackManager {

   @Override
   protected void _refreshStack() {
      ArrayList<PublishedTrip> trips = new ArrayList<PublishedTrip>();
      for (PublishedTrip trip : PublishedTripsManager.getTrips(PublishedTrip.FEATURED_TRIP)) {
         if (trip.getStackIndex() != PublishedTrip.STACK_DELETED) {
            trips.add(trip);
         }
      }
      clearStack();
      pushTripToStack(trips);
      SettingsUtils.setLastDiscoverStackRefresh(ZaldeDor.currentAbscissa());
   }

   /**
    * A catalogue loaded since the last refresh is put on the stack.
    */
   @Override
   public void publishedTripsChanged() {
      super.publishedTripsChanged();
      if (SettingsUtils.getLastDiscoverStackRefresh() < SettingsUtils.getLastDiscoverCatalogRefresh()) {
         _refreshStack();
      }
   }
}
