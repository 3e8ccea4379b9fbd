/*
 * Wraps a TKReading: its readingId is the trip id, its definition holds the from/to abscissa
 * range, and it carries alias, rank, public flag, comment and cover abscissa. emptyTrip gives a
 * new local "_"-prefixed id, while loadedTrip leaves the id for the caller. Each setter writes the
 * reading and then notifies this trip's listeners synchronously. Static helpers judge current
 * status through CurrentTripManager and sync status by id or by comparing creationTime with the
 * last sync abscissa of the "Trips" channel.
 */
package com.teldafen.models.trip;

import com.teldafen.models.SettingsUtils;
import com.zaldedor.library.data.TKReading;
import com.zaldedor.library.data.TKReadingDefinition;
import com.zaldedor.library.data.TKSampler;

import java.util.ArrayList;

public class Trip implements ITrip {

	// private static fields
	private static int currentTripId = 0;
	/**
	 * isSyncedId treats any id containing this character anywhere as not synced.
	 */
	private final static String NOT_SYNCED_TRIP_ID_PREFIX = "_";	
	
	
	// static methods
	public static Trip emptyTrip() {
		// Example: with the counter at 3, the trip gets id "_3" and the counter becomes 4.
		Trip res = new Trip(); 
		res.setReading(new TKReading());
		res.setShortUrl(null);
		res.setTripId(NOT_SYNCED_TRIP_ID_PREFIX + currentTripId);
		currentTripId++;
		res.reading.setDefinition(TKReadingDefinition.definitionWithFromToSampler(0, 0, TKSampler.noSampler() ));
		res.reading.setRank(0);
		
		return res;
	}
	
	/**
	 * Has no id, range 0 to 0 and rank 0, for data filled in afterwards.
	 */
	public static Trip loadedTrip() {
		Trip res = new Trip();
		res.setReading(new TKReading());
		res.setShortUrl(null);
		res.getReading().setDefinition(TKReadingDefinition.definitionWithFromToSampler(0, 0, TKSampler.noSampler()));
		res.getReading().setRank(0);
		
		return res;		
	}
	
	/**
	 * Keeps the counter past any known number: 7 with the counter at 3 sets it to 8, while 7 with
	 * the counter at 10 leaves it unchanged.
	 */
	public static void setCurrentTripId(int val) { 
		if (val >= currentTripId)
			currentTripId = val + 1; 
	}
	
	public static boolean isCurrentTrip(Trip trip) {
		// A trip marked for delete is never current, even if its id matches.
		if (trip == null || trip.markForDelete)
			return false;
		
		// Identity with the in-memory trip is checked first, then the stored id ignoring case.
		if (CurrentTripManager.hasCurrentTrip() && CurrentTripManager.get().getCurrentTrip() == trip)
			return true;
		else
			return isCurrentTripId(trip.getTripId());
	}
	
	public static boolean isCurrentTripId(String tripId) {
		if (tripId == null || CurrentTripManager.getCurrentTripId() == null)
			return false;
		else
			return tripId.equalsIgnoreCase(CurrentTripManager.getCurrentTripId());
	}
	
	public static boolean isNotSyncedTrip(Trip trip) {
		if (trip == null)
			return false;
		else
			return isNotSyncedId(trip.getReading().getReadingId());
	}
	
	public static boolean isNotSyncedId(String readingId) {
		return !isSyncedId(readingId);
	}
	
	public static boolean isSyncedTrip(Trip trip) {
		if (trip == null)
			return false;
		else
			return trip.isSynced();
	}
	public static boolean isSyncedId(String readingId) {
		// A null id counts as not synced. Example: "_4" is not synced, while an id without "_" is.
		return readingId != null && readingId.indexOf(NOT_SYNCED_TRIP_ID_PREFIX) < 0; 
	}
	
	
	// instance fiels
	private TKReading reading;
	private double creationTime;
	private boolean markForDelete;
	private String shortUrl;
	
	private ArrayList<Listener> listeners = new ArrayList<Listener>();
	
	
	public static interface Listener { public void tripModified(); }
	/**
	 * Iterates the live list on the caller's thread, so a listener must not add or remove
	 * listeners during tripModified.
	 */
	private void fireEvent() {
		for (Listener l: this.listeners) 
			l.tripModified();
	}
	
	// instance methods
	public void addListener(Listener l) { this.listeners.add(l); }
	public void removeListener(Listener l) { this.listeners.remove(l); }
	
	public boolean hasNeverBeenSynced() { return !isSyncedId(this.getTripId()); }
	/**
	 * Unlike hasNeverBeenSynced, this compares creationTime with the last sync abscissa of the
	 * "Trips" channel and ignores the id.
	 */
	public boolean isSynced() { return this.getCreationTime() <= SettingsUtils.getLastSyncedAbscissaForChannel("Trips"); }

	public enum TripFieldValidation { OK, ERR_MISSING_INFO, ERR_TO_BEFORE_FROM, ERR_MAXTIME_EXCEEDED };
	public TripFieldValidation validateFields() {
		String tmp = getAlias();
		if (tmp != null)
			tmp = tmp.trim();
		// The alias must be non-blank after trimming and not a default "[...]" alias, and the
		// start must be nonzero.
		boolean isAliasValid = tmp != null && !tmp.equalsIgnoreCase("") && !CurrentTripManager.isDefaultAlias(tmp) && getFrom() != 0;
		if (!isAliasValid)
			return TripFieldValidation.ERR_MISSING_INFO;
		
		
		// A zero end means open-ended and skips both range checks. Example: from 1000 and to 1000
		// gives ERR_TO_BEFORE_FROM; to 174000 is 173000 past the start, above 172800, so it gives
		// ERR_MAXTIME_EXCEEDED.
		if (getTo() != 0 && getTo() <= getFrom()) 
			return TripFieldValidation.ERR_TO_BEFORE_FROM;
		
		if (getTo() != 0 && getTo() - getFrom() > (2*24*60*60)) 
			return TripFieldValidation.ERR_MAXTIME_EXCEEDED;
		
		return TripFieldValidation.OK;
	}
	
	public Trip clone() {
		// Going through emptyTrip advances the local id counter even though fillOutWith replaces
		// the id. Listeners are not copied.
		Trip res = Trip.emptyTrip();
		res.fillOutWith(this);
		return res;
	}
	/**
	 * Each setter used here may fire its own event; the final fireEvent covers the fields written
	 * directly. If this trip is current, setTripId also changes the stored current id.
	 */
	public void fillOutWith(Trip t) {
		this.markForDelete = t.markForDelete;
		this.creationTime = t.creationTime;
		if (t.reading.getReadingId() == null)
			setTripId(null);
		else
			setTripId(t.reading.getReadingId());
		
		if (t.reading.getAlias() == null)
			this.reading.setAlias(null);
		else
			this.reading.setAlias(t.reading.getAlias());
		
		if (t.shortUrl == null)
			this.shortUrl = null;
		else
			this.shortUrl = t.getShortUrl();
		
		// Both trips need a definition, which emptyTrip and loadedTrip always create.
		reading.getDefinition().setFrom(t.getReading().getDefinition().getFrom());
		reading.getDefinition().setTo(t.getReading().getDefinition().getTo());
		reading.setRank(t.getReading().getRank());
		
		fireEvent();
	}
	
	
	
	
	// public properties
	public String getTripId() { return this.getReading().getReadingId(); }
	public void setTripId(String val) {
		// Settings are updated while the old id still identifies this trip as current; updating
		// after the change could fail the id match.
		if (this.isCurrent()) {
			CurrentTripManager.setCurrentTripId(val);
		}
		// Null-safe comparison, so listeners hear about it only when the id actually changes.
		if (val == null ? this.getReading().getReadingId() != null : !val.equals(this.getReading().getReadingId())) {
			this.getReading().setReadingId(val);
			fireEvent();
		}

	}
	
	public void dispose() {
		this.listeners.clear();
		this.listeners = null;
		this.reading = null;
		this.shortUrl = null;
	}
	
	
	@Override
	public boolean isCurrent() { return isCurrentTrip(this); }

	public TKReading getReading() { return reading; }
	public void setReading(TKReading val) { this.reading = val; fireEvent(); }
	
	public double getCreationTime() { return creationTime; }
	public void setCreationTime(double val) { this.creationTime = val; fireEvent(); }
	
	public boolean isMarkForDelete() { return markForDelete; }
	public void setMarkForDelete(boolean val) { this.markForDelete = val; fireEvent(); }
	
	public String getShortUrl() { return shortUrl; }
	public void setShortUrl(String value) { shortUrl = value; fireEvent(); }
	
	@Override
	public int getRank()  { return this.getReading().getRank(); }
	public void setRank(int value) { this.getReading().setRank(value); fireEvent(); }
	
	public double getFrom() { return this.getReading().getDefinition().getFrom(); }
	public void setFrom(double value) { this.getReading().getDefinition().setFrom(value); fireEvent(); }
	
	public double getTo() { return this.getReading().getDefinition().getTo(); }
	public void setTo(double value) { this.getReading().getDefinition().setTo(value); fireEvent(); }

	public String getAlias() { return this.getReading().getAlias(); }
	public void setAlias(String value) { this.getReading().setAlias(value); fireEvent(); }

	
	/**
	 * Already-public trips are not saved again.
	 */
	public void ensureForSharing() { 
		if (!isPublic()) { // it's not public
			setPublic(true);  // we switch it to public
			TripManager.saveTrip(this); // we resync it
		}
	}
	
	public boolean isPublic() { return this.getReading().isPublic(); }
	public void setPublic(boolean value) { this.getReading().setPublic(value);  fireEvent();}
	
	
	// public methods inherited from ITrip
	@Override
	public String getId() { return this.getTripId(); }
	
	@Override
	public String getTitle() { return this.getAlias(); }
	
	@Override
	public double getStartAbscissa() { return this.getReading().getDefinition().getFrom(); }

	@Override
	public double getEndAbscissa() { return this.getReading().getDefinition().getTo(); }
	
	@Override
	public String getDescription() { return this.getReading().getComment(); }
	@Override
	public double getCoverAbscissa() { return this.getReading().getCoverTripAbscissa(); }
	/**
	 * Unlike the other setters, this one does not notify listeners.
	 */
	@Override
	public void setCoverAbscissa(double v) { this.getReading().setCoverTripAbscissa(v); }

}
