package com.teldafen.models.roulette;

import java.io.File;

/**
 * This class handles the download of the binary files for a trip
 * (pictures, audio, video)
 */

public class BinariesDownloader extends AbstractTripDataFileDownloader {

    public BinariesDownloader(PublishedTrip trip, File dest, TripDownloader parent) {
        super(trip, dest, parent);
    }

    /**
     * Add all binary files to the file list
     */
    protected void updateFiles() {
        // Rebuilt on every call from the media referenced in the Picture, Audio and Video
        // channels.
        files.clear();

        addBinariesToDownload("Picture");
        addBinariesToDownload("Audio");
        addBinariesToDownload("Video");
    }

}
