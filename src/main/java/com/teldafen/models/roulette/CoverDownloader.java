package com.teldafen.models.roulette;

import java.io.File;

/**
 * Downloads a single cover thumbnail. A cover abscissa of 0 or less yields an empty file list.
 */
public class CoverDownloader extends AbstractTripDataFileDownloader {
    private final static String GET_TRIP_COVER = "/teldafen/GetTripCover";

    public CoverDownloader(PublishedTrip trip, File dest, TripDownloader parent) {
        super(trip, dest, parent);
    }

    @Override
    protected void updateFiles() {
        files.clear();
        String url;
        String id;
        if (trip.getCoverAbscissa() <= 0) {
            // No cover picture
            return;
        } else {
            id = "" + trip.getCoverAbscissa();

            // For example, a cover abscissa of 1234.5 gives "ThPicture/1234.5.jpg".
            url = "ThPicture/" + id + ".jpg";
            addBinaryFileToDownload(url, "ThPicture");
        }
    }


    /**
     * Overrides getUrlFor to get special cases like the Shared reading cover picture url
     *
     * @param filename: the filename of the picture
     * @return the url of the picture
     */
    @Override
    public String getUrlFor(String filename) {
        String url;
        switch (trip.getType()) {
            // Type 1 ignores the filename and asks the trip's server for the cover by trip id.
            case PublishedTrip.SHARED_TRIP:
                url = trip.getServerUrl() +
                        GET_TRIP_COVER +
                        "?tripId=" + trip.getId() +
                        "&abs=5";
                break;

            default:
                url = super.getUrlFor(filename);
                break;
        }
        return url;
    }

}
