/*
 * Downloads a trip's thumbnail binaries and rebuilds its file list from two data channels each
 * time.
 */
package com.teldafen.models.roulette;

import java.io.File;

public class ThumbnailsDownloader extends AbstractTripDataFileDownloader {

	public ThumbnailsDownloader(PublishedTrip trip, File dest, TripDownloader parent) {
		super(trip, dest, parent);
	}
	
	@Override
	protected void updateFiles() {
		files.clear();
		addBinariesToDownload("ThPicture");
		addBinariesToDownload("ThVideo");
	}	

}
