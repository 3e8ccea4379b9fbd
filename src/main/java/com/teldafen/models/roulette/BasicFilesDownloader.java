/*
 * Downloads nine fixed channel files for a trip (GPS, Comment, MetaBlog, Headings, ThPicture,
 * ThVideo, Picture, Audio and Video), each named after its channel with the '.ch' extension.
 */
package com.teldafen.models.roulette;

import java.io.File;

/**
 * This class handles the download of the basic files for a trip
 * (basically the text channels)
 */

public class BasicFilesDownloader extends AbstractTripDataFileDownloader {

    public BasicFilesDownloader(PublishedTrip trip, File dest, TripDownloader parent) {
        super(trip, dest, parent);
    }

    /**
     * Add all the basic files to the file list
     */
    protected void updateFiles() {
        // The list is rebuilt from scratch on every call. A null URL lets addFileToDownloadAtUrl
        // build each URL through getUrlFor(); for a non-shared trip, 'GPS.ch' is fetched from
        // under the trip's id on the roulette server.
        files.clear();
        addFileToDownloadAtUrl("GPS" + CHANNEL_EXTENSION, null,
                "GPS");
        addFileToDownloadAtUrl("Comment" + CHANNEL_EXTENSION, null,
                "Comment");
        addFileToDownloadAtUrl("MetaBlog" + CHANNEL_EXTENSION, null,
                "MetaBlog");
        addFileToDownloadAtUrl("Headings" + CHANNEL_EXTENSION, null,
                "Headings");
        addFileToDownloadAtUrl("ThPicture"
                + CHANNEL_EXTENSION, null,
                "ThPicture");
        addFileToDownloadAtUrl("ThVideo"
                + CHANNEL_EXTENSION, null,
                "ThVideo");

        addFileToDownloadAtUrl("Picture" + CHANNEL_EXTENSION, null,
                "Picture");
        addFileToDownloadAtUrl("Audio" + CHANNEL_EXTENSION, null,
                "Audio");
        addFileToDownloadAtUrl("Video" + CHANNEL_EXTENSION, null,
                "Video");
    }


}
