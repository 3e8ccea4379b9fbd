/*
 * Fetches a shared trip from the server by grid alias and id, and either builds and registers a
 * new PublishedTrip or refreshes an existing one in place. loadShared sets the new trip's size,
 * server address and alias, then hands it to PublishedTripsManager.addTrip, which saves it and
 * tells listeners, before calling the caller's callback. Errors are passed on to the callback, and
 * a null answer calls neither of its methods.
 */
package com.teldafen.models.roulette;

import com.zaldedor.library.ZaldeDor;
import com.zaldedor.library.data.TKReading;

import org.apache.http.client.methods.HttpPost;

public class SharedTripLoader {
	public static void loadShared(final String tripId, final String gridDnsAlias, final ZaldeDor.Callback callback) {
		ZaldeDor.getSharedTrip(gridDnsAlias, tripId, new ZaldeDor.Callback() {
			public void onSuccess(Object serverAnswer) {
				TKReading reading = (TKReading) serverAnswer;
				if (reading != null) {
					PublishedTrip res = new PublishedTrip(reading);

					res.setNbBytes(TripDownloader.computeSharedTripSize(res));
					res.setServerUrl("https://" + gridDnsAlias + ".tracks-host.example/GridWebApp");
					res.setGridAlias(gridDnsAlias);

					// Save and add to the data manager
					PublishedTripsManager.addTrip(res);

					if (callback != null) {
						callback.onSuccess(serverAnswer);
					}
				}
			}

			public void onError(String error) {
				if (callback != null) {
					callback.onError(error);
				}
			}

			public void postingRequest(HttpPost request) {}
		});
	}

	public static void reloadShared(final PublishedTrip trip, final ZaldeDor.Callback callback) {
		ZaldeDor.getSharedTrip(trip.getGridAlias(), trip.getId(), new ZaldeDor.Callback() {
			public void onSuccess(Object serverAnswer) {
				TKReading reading = (TKReading) serverAnswer;
				if (reading != null) {
					// Updates the caller's own trip object, so anyone holding it, such as
					// RTTripDownloader, sees the new values before the callback runs.
					trip.fillOutWith(reading);

					if (callback != null) {
						callback.onSuccess(serverAnswer);
					}
				}
			}

			@Override
			public void onError(String error) {
				if (callback != null) {
					callback.onError(error);
				}
			}

			@Override
			public void postingRequest(HttpPost request) {}
		});
	}
}
