/*
 * Pushes locally changed trips to the server one at a time. Only trips whose creation time is
 * after the last synced abscissa stored for the "Trips" channel, and no later than the current
 * abscissa, are taken. doSync builds the pending list on its first call and then handles the head
 * trip: a local-only trip marked for delete is dropped locally, an invalid one is skipped, and any
 * other starts a delete or submit request. The answer arrives in requestDone or
 * processServerError, which remove the head and end the step. When the list empties, the window
 * end is stored as the new synced abscissa.
 */
package com.teldafen.syncer;

import android.util.Log;

import com.teldafen.models.ServerHelper;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.StatusHelper;
import com.teldafen.models.TKLogger;
import com.teldafen.models.acq.ChannelManager;
import com.teldafen.models.trip.Trip;
import com.teldafen.models.trip.TripManager;
import com.zaldedor.library.ZaldeDor;
import com.zaldedor.library.data.TKChannelReadDefinition;
import com.zaldedor.library.data.TKReading;
import com.zaldedor.library.data.TKReadingDefinition;
import com.zaldedor.library.data.TKSampler;
import com.zaldedor.library.utils.ThreadPool;

import java.util.ArrayList;
import java.util.Date;

public class TripSyncer extends AbstractServerSyncer implements TripManager.Listener {

	private final static boolean RETRIEVE_ID_BEFORE_SENDING = true;
	
	/**
	 * End of the sync window, refreshed by hasSomethingToSync and when doSync builds a new list;
	 * requestDone and processServerError use it to push a failed trip past the window.
	 */
	private double currentTime;
	/**
	 * Trips still to handle in this pass, head first; null means the next doSync rebuilds it from
	 * the stored window.
	 */
	private ArrayList<Trip> tripsToSync;
	
	/**
	 * Trip id the head trip had before it got a new reading id, kept so the old local record can
	 * be removed after success or the id restored on error; null when the trip had been synced
	 * before.
	 */
	private String currentTripId;
	
	@Override
	public String getSyncerName() {
		return "TripSyncer";
	}
	
	@Override
	public boolean hasSomethingToSync()
	{
		double currentSyncedTime = SettingsUtils.getLastSyncedAbscissaForChannel("Trips");
		currentTime = ZaldeDor.currentAbscissa();

		boolean r = false;
		for (Trip trip : TripManager.getCurrentTrips()) {
			// A trip counts when lastSynced < creationTime <= now, the same test doSync uses; e.g.
			// with lastSynced 100 and now 200, times 150 and 200 count but 100 does not.
			if (trip.getCreationTime() <= currentSyncedTime || trip.getCreationTime() > currentTime)
				continue;
			r = true;
			break;
		}
		return r;
	}
	
	@Override
	protected void startCheckingSomethingToSync() {
		Log.w("TRIP SYNCER", "Listen to Trips modification");
		// The listener stays registered only until the first change, since tripsModified removes
		// it.
		TripManager.addListener(this);
	}
	@Override
	public void tripsModified() {
		Log.w("TRIP SYNCER", "Trips Modified, try to sync");
		// The listener is removed before sync() so trip changes made during this sync do not start
		// another one; the sync runs on a pool thread rather than the caller's.
		ThreadPool.execute(new Runnable() {
			public void run() {
				TripManager.removeListener(TripSyncer.this);
				Log.w("TRIP SYNCER", "Do not Listen to Trips modification anymore");
				sync();
			}
		});
	}
	@Override
	public void tripSelected(Trip trip) {
	}
	
	
	@Override
	protected boolean doSync() {
		boolean r = false;

		// Built once per pass; the calls made after each server answer reuse the remaining list.
		if (tripsToSync == null)
		{
			tripsToSync = new ArrayList<Trip>();
			double currentSyncedTime = SettingsUtils.getLastSyncedAbscissaForChannel("Trips");
			currentTime = ZaldeDor.currentAbscissa();
			ArrayList<Trip> tl = TripManager.getCurrentTrips();
			for (Trip trip : tl) {
				if (trip.getCreationTime() <= currentSyncedTime || trip.getCreationTime() > currentTime)
					continue;
				tripsToSync.add(trip);
			}
		}

		// End of pass: moving the stored start to currentTime keeps trips handled here from being
		// picked again, while a trip pushed to currentTime+0.0001 falls into the next window.
		if (tripsToSync.isEmpty())
		{
			TKLogger.logMsg("Syncer : No more trips to sync", TKLogger.kTRACESYNCER);
			tripsToSync = null;
			SettingsUtils.setLastSyncedAbscissaForChannel("Trips", currentTime);
			TKLogger.logMsg("Trips synced until "+(new Date((long)(currentTime*1000))), TKLogger.kTRACESYNCER);
		}
		else
		{
			// Only the head is handled per call; requestDone and processServerError take and
			// remove index 0, so the head must not change until the answer arrives.
			Trip currentTrip = tripsToSync.get(0);
			TKLogger.logMsg("Syncer : Syncing trip "+currentTrip.getAlias()+" (out of "+tripsToSync.size()+" trips to sync)", TKLogger.kTRACESYNCER);
			Log.i("TRIP SYNCER", "Syncing trip "+currentTrip.getAlias()+" (out of "+tripsToSync.size()+" trips to sync)");
			try	{
				if (currentTrip.isMarkForDelete())
				{
					if (!currentTrip.hasNeverBeenSynced()) {
						// we need to delete the non local only trip from the server
						TKLogger.logMsg("Deleting trip "+currentTrip.getReading().getReadingId()+" from server", TKLogger.kTRACESYNCER);
						// Without a connection nothing is sent and false is returned, leaving the
						// trip at the head for a later call.
						if (StatusHelper.isInternetReachable(null))
						{
							setRequestPending(true);
							ZaldeDor.deleteReading(currentTrip.getReading().getReadingId(), this);
							r=true;
						}
					} else {
						// we only to delete the local trip that does not exist on the server
						TKLogger.logMsg("Deleting not synced trip "+currentTrip.getReading().getReadingId()+" from local DB", TKLogger.kTRACESYNCER);
						TripManager.deleteTrip(currentTrip);
						tripsToSync.remove(currentTrip);
						// Local work finishes at once, so the recursion moves straight to the next
						// trip and returns whatever that trip's handling returns, or ends the
						// pass.
						r=doSync();
					}
				}
				else {
					// validateReading also fills in default sampler, channels and customer fields
					// on the reading before it is sent.
					if (!validateReading(currentTrip.getReading())) {
						tripsToSync.remove(currentTrip);
						r=doSync();
					}
					else {
						currentTripId = null;
						if (currentTrip.hasNeverBeenSynced()) {
							// The new id is fetched synchronously before the first submit; on an
							// error answer false is returned with the trip still at the head.
							String newReadingId = ZaldeDor.retrieveReadingId(null);
							if (ZaldeDor.isErrorMessage(newReadingId)) {
								Log.e("TRIP SYNCER", "Error getting new trip id - "+newReadingId);
								return r;
							}
							currentTripId = currentTrip.getTripId();
							currentTrip.getReading().setReadingId(newReadingId.trim());
							// The trip is saved under its new reading id and the record under the
							// old trip id is deleted, so only one local copy remains.
							TripManager.saveTrip(currentTrip, false);
							TripManager.deleteTripWithId(currentTripId);
						}

						if (StatusHelper.isInternetReachable(null))
						{
							TKLogger.logMsg("Submitting Trip "+currentTrip.getReading().getAlias()+" to server", TKLogger.kTRACESYNCER);
							setRequestPending(true);
							ZaldeDor.submitReading(currentTrip.getReading(), this);
							r=true;
						}
					}
				}
			}
			catch (Throwable t) {
				// Any failure ends this step with the result gathered so far; the trip stays at
				// the head.
				Log.w("TRIP SYNCER", t);
			}
		}
		return r;
	}

	
	@Override
	protected void requestDone(Object serverAnswer) {
		// The answer belongs to the head trip, the one doSync started the request for.
		Trip currentTrip = tripsToSync.get(0);
		
		if (currentTrip.isMarkForDelete())
		{
			if (!currentTrip.hasNeverBeenSynced()) {
				// An "Unknown Reading" answer means the server no longer has the trip, which is
				// treated as a completed delete.
				if (ZaldeDor.isSuccessMessage((String)serverAnswer) || ((String)serverAnswer).contains("Unknown Reading"))
				{
					TKLogger.logMsg("Deleting trip "+currentTrip.getTripId()+" form local DB", TKLogger.kTRACESYNCER);
					TripManager.deleteTrip(currentTrip);
				}
				else {
					TKLogger.logMsg("ERROR : Unable to delete trip:"+ZaldeDor.getErrorMessage((String)serverAnswer), TKLogger.kTRACEERRORS);
					// Moving creation time just past the window end keeps the trip for a later
					// pass: with currentTime 1000.0 it becomes 1000.0001, which is after the
					// stored 1000.0 once this pass ends.
					currentTrip.setCreationTime(currentTime+0.0001);
					TripManager.doSaveTrip(currentTrip);
				}
			}
		}
		else {
			if (ZaldeDor.isErrorMessage((String)serverAnswer))
			{
				TKLogger.logMsg("ERROR : unable to send Trip: "+ZaldeDor.getErrorMessage((String)serverAnswer), TKLogger.kTRACEERRORS);
				currentTrip.setCreationTime(currentTime+0.0001);
				TripManager.doSaveTrip(currentTrip);
			}
			else
			{
				TKLogger.logMsg("Trip "+currentTrip.getAlias()+" successfully sent to server ("+serverAnswer+")", TKLogger.kTRACESYNCER);
				Log.i("TRIP SYNCER", "Trip "+currentTrip.getAlias()+" successfully synced. id:"+serverAnswer);
				// The trimmed server answer becomes the trip's id.
				currentTrip.setTripId(((String)serverAnswer).trim());
				TripManager.doSaveTrip(currentTrip);
				// Removes the local record stored under the id the trip had before its first
				// submit.
				if (currentTripId != null)
					TripManager.deleteTripWithId(currentTripId);
			}
		}
		
		// Removed on every answer, success or not, so the pass moves on.
		tripsToSync.remove(currentTrip);
		
		super.requestDone(serverAnswer);
		Log.w("TRIP SYNCER", "Trip "+currentTrip.getTripId()+" successfully synced. Status is now : "+currentTrip.isSynced());
		currentSyncingEnded(true);
	}
	
	@Override
	protected void processServerError(String error, boolean showError) {
		Trip currentTrip = tripsToSync.get(0);
		// Any error other than "Unknown Reading", including null, counts as a failed send that is
		// not shown; the trip is delayed to a later pass as in requestDone.
		if (error == null || !error.contains("Unknown Reading"))
		{
			showError = false;
			TKLogger.logMsg("ERROR : unable to send Trip: "+ZaldeDor.getErrorMessage(error), TKLogger.kTRACEERRORS);
			currentTrip.setCreationTime(currentTime+0.0001);
			
			if (currentTripId != null)
				currentTrip.setTripId(currentTripId);	// restore trip's id
			TripManager.doSaveTrip(currentTrip);
		}
		else
		{
			if (currentTrip.isMarkForDelete() && !currentTrip.hasNeverBeenSynced()) {
				// We are trying to delete a Trip existing on the LTServer, and the server replied that the Trip doesn't exist anymore
				// So it's ok, we're done
				showError = false;
				TKLogger.logMsg("Deleting Trip "+currentTrip.getTripId()+" from local DB", TKLogger.kTRACESYNCER);
				TripManager.deleteTrip(currentTrip);
			}
		}
		// Don't want to send it again and again...
		tripsToSync.remove(currentTrip);
		
		super.processServerError(error, showError);

		currentSyncingEnded(true);
	}
	
	/**
	 * Returns true only for a non-null reading with an alias and from >= 0 and to >= from: from 0
	 * to 10 passes, from 5 to 3 fails. A valid reading is changed in place: a missing sampler gets
	 * a fixed step of 5.0 from 0.0, fewer than three channels are replaced by the GPS, Comment and
	 * MetaBlog set, fewer than five linked channels are replaced by the five media names, and
	 * customer id and viewer are set.
	 */
	public static boolean validateReading(TKReading r)
	{
		boolean r_ = false;
		if (r != null && r.getAlias() != null)
		{
			if ( !(r.getDefinition().getFrom() <0) && !(r.getDefinition().getTo() <r.getDefinition().getFrom()) ) {
				if (r.getDefinition().getSampler() == null || r.getDefinition().getSampler().type == TKReadingDefinition.TK_NO_SAMPLER)
					r.getDefinition().setSampler(TKSampler.fixSamplerWithStepFromStart(5.0, 0.0));
				if (r.getDefinition().getChannels() == null) 
					r.getDefinition().setChannels(new ArrayList<TKChannelReadDefinition>());
				if (r.getDefinition().getChannels().size()<3) {
					r.getDefinition().getChannels().clear();
					// channels for lightest data
					r.getDefinition().getChannels().add(TKChannelReadDefinition.definitionForChannelWithFilter(ChannelManager.getChannel("GPS").getDefinition(), 3));
					r.getDefinition().getChannels().add(TKChannelReadDefinition.definitionForChannelWithFilter(ChannelManager.getChannel("Comment").getDefinition(), 3));
					r.getDefinition().getChannels().add(TKChannelReadDefinition.definitionForChannelWithFilter(ChannelManager.getChannel("MetaBlog").getDefinition(), 3));
				}
				// linked channels (medias)
				if (r.getLinkedChannels() == null)
					r.setLinkedChannels(new ArrayList<String>());
				if (r.getLinkedChannels().size()<5) {
					r.getLinkedChannels().clear();
					r.getLinkedChannels().add("ThPicture");
					r.getLinkedChannels().add("ThVideo");
					r.getLinkedChannels().add("Audio");
					r.getLinkedChannels().add("Picture");
					r.getLinkedChannels().add("Video");
				}
				// Customer id is the server customer id and the user id joined with "@@".
				r.setCustomerId(ServerHelper.getCustomerId()+"@@"+SettingsUtils.getUserId());
				r.setViewer(6);
				r_ = true;
            }
		}
		return r_;
	}
}
