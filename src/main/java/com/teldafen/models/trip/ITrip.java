package com.teldafen.models.trip;

/**
 * Abscissas are the time values that ZaldeDor converts to dates.
 */
public interface ITrip {

	
	public String getId();
	
	public String getTitle();
	
	public String getDescription();
	
	public double getStartAbscissa();

	public double getEndAbscissa();
	
	public double getCoverAbscissa();
	public void setCoverAbscissa(double val);
	
	public boolean isCurrent();

	public int getRank();
	
}
