/*
 * Hands GPS acquisition to LocationManager. Starting begins location acquisition at this source's
 * delay, stopping ends it, and the latest values are the locations LocationManager has kept.
 */
package com.teldafen.models.acq;

import com.teldafen.models.DataBuffer;
import com.teldafen.models.TKLogger;

public class GPSAcqSource extends AcqSource {
	
	@Override
	public void doStart() {
		TKLogger.logMsg("GPSAcqSource - GPS acquisition started (" + getDelay() + " s)", TKLogger.kTRACEACQUISITION);
		LocationManager.startAcquiringLocations(getDelay());
		
	}

	@Override
	public void doStop() {
		TKLogger.logMsg("GPSAcqSource - GPS acquisition stopped", TKLogger.kTRACEACQUISITION);
		LocationManager.stopAcquiringLocations();
		
	}
	
	@Override
	public DataBuffer getLastValues() {
	
		return LocationManager.retrieveLastLocations();		
		
	}

}
