/*
 * Models a published trip, filled either from a roulette trip (type FEATURED_TRIP) or from a
 * reading (type SHARED_TRIP), with its metadata, media counts and download state. Outside download
 * code drives the state through setDownloadStatus, setDownloadProgress and the pause, resume and
 * cover callbacks. Each of these goes through fireEvent, which calls every registered Listener
 * while holding the listener list's lock. The nested BoundingBox holds bounds that its Location
 * getters convert with MapHelper.radToDegree, and it can reverse geocode its center and corners
 * into country codes. BoundingBox and CountryCodes both read and write semicolon-delimited text,
 * and save hands the whole trip to PublishedTripsManager.
 */
package com.teldafen.models.roulette;

import android.graphics.RectF;
import android.location.Address;
import android.location.Location;
import android.util.Log;

import com.teldafen.map.MapHelper;
import com.teldafen.models.trip.ITrip;
import com.teldafen.utils.TKReverseGeocoder;
import com.zaldedor.library.ZaldeDor;
import com.zaldedor.library.data.TKReading;
import com.zaldedor.library.data.roulette.LTRouletteTrip;
import com.zaldedor.library.data.roulette.LTTripCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Two trips are treated as the same trip when their ids match, so equals and hashCode ignore every
 * other field.
 */
public class PublishedTrip implements ITrip {

    public static final int FEATURED_TRIP = 0;
    public static final int SHARED_TRIP = 1;


    /**
     * Gives a display label for a type constant: FEATURED_TRIP gives "Discover", SHARED_TRIP gives
     * "Shared", and any other value, such as 5, falls through to "???".
     */
    public static String typeToString(int type) {
        String s = "???";
        switch (type) {
        case FEATURED_TRIP:
            s = "Discover";
            break;
        case SHARED_TRIP:
            s = "Shared";
            break;
        default:
            break;
        }

        return s;
    }


    /**
     * Holds FEATURED_TRIP or SHARED_TRIP as set by the constructors, and setType can overwrite it
     * with any int.
     */
    private int type;

    private String id;
    private String title;
    private String description;
    private String ownerId;

    private String gridAlias;

    /**
     * Only setNbFiles sets this count. nbBytes is taken from the roulette trip's zip size or from
     * setNbBytes.
     */
    private int nbFiles;
    private int nbBytes;

    /**
     * Holds a position, STACK_NOT_SHOWN (-1) or STACK_DELETED (-2). Both filling constructors
     * start it at STACK_NOT_SHOWN.
     */
    private int stackIndex;

    /**
     * Abscissa values are doubles on the same scale as ZaldeDor.currentAbscissa, which isRealTime
     * compares endAbs against.
     */
    private double coverAbs;
    private double startAbs;
    private double endAbs;

    private double publicationDate;
    private double stackAddingDate;

    private String language;

    private String serverUrl;

    private String landingUrl;

    private BoundingBox boundingBox;

    private boolean sponsored;

    private List<LTTripCategory> categories;

    /**
     * Stays null when a roulette trip has no country list, and a reading never sets it.
     */
    private CountryCodes countryCodes;

    private int rank;

    /**
     * Leaves every field at its Java default, so type is 0 (equal to FEATURED_TRIP) and stackIndex
     * is 0 rather than STACK_NOT_SHOWN. Callers using this constructor must set them.
     */
    public PublishedTrip() {
    }

    public PublishedTrip(LTRouletteTrip trip) {
        this();
        type = FEATURED_TRIP;
        stackIndex = STACK_NOT_SHOWN;
        fillOutWith(trip);
    }

    public PublishedTrip(TKReading reading) {
        this();
        type = SHARED_TRIP;
        stackIndex = STACK_NOT_SHOWN;
        fillOutWith(reading);
    }

    /**
     * Copies the roulette trip's values over the current fields. The categories field stores
     * whatever list getCategories returns, with no wrapping.
     */
    public void fillOutWith(LTRouletteTrip trip) {
        id = trip.getId();
        title = trip.getAlias();
        nbBytes = trip.getZipFileByteSize();
        coverAbs = trip.getCoverPictureAbscissa();
        publicationDate = trip.getPublicationDate();
        description = trip.getDescription();
        language = trip.getLanguage();
        rank = trip.getRank();

        ownerId = trip.getUserId();

        startAbs = trip.getStartAbs();
        endAbs = trip.getEndAbs();

        // The RectF is mapped by the BoundingBox(RectF) constructor: bottom becomes latMin, top
        // latMax, left longMin and right longMax.
        boundingBox = new BoundingBox(trip.getBoundingBox());

        sponsored = trip.isSponsored();

        categories = trip.getCategories();

        List<String> ltCountries = trip.getCountries();
        if (ltCountries != null) {
            countryCodes = new CountryCodes(ltCountries);
        }

        // mBlogCount is not reset here, so a blog count already computed by getBlogCount keeps its
        // old sum after the counts are refilled.
        pictureCount = trip.getPictureCount();
        videoCount = trip.getVideoCount();
        audioCount = trip.getAudioCount();
        commentCount = trip.getCommentCount();
    }

    /**
     * Fills only the fields a reading provides. nbBytes, language, boundingBox, sponsored,
     * categories and countryCodes keep their previous values.
     */
    public void fillOutWith(TKReading reading) {
        id = reading.getReadingId();
        title = reading.getAlias();
        coverAbs = reading.getCoverTripAbscissa();
        // A reading carries no publication time here, so the current abscissa is recorded at the
        // moment of filling.
        publicationDate = ZaldeDor.currentAbscissa();
        description = reading.getComment();
        rank = reading.getRank();

        // keep only the part of the customer id after the last "@@" separator
        String custo = reading.getCustomerId();
        int index = custo.lastIndexOf("@@");
        // The check is index > 0, so "abc@@xyz" becomes "xyz", while "@@xyz" keeps its leading
        // separator and an id without "@@" is kept whole.
        if (index > 0) {
            custo = custo.substring(index+2);
        }
        ownerId = custo;

        startAbs = reading.getDefinition().getFrom();
        endAbs = reading.getDefinition().getTo();

        pictureCount = reading.getPictureCount();
        videoCount = reading.getVideoCount();
        audioCount = reading.getAudioCount();
        commentCount = reading.getCommentCount();
    }

    /**
     * Asks DownloadManager directly instead of reading the status field, so the answer can differ
     * from getDownloadStatus.
     */
    public boolean isDownloading() {
        return DownloadManager.isDownloadRunning(this);
    }

    /**
     * Values for the status field, which starts at NOT_DOWNLOADED.
     */
    public static final int NOT_DOWNLOADED = 0;
    public static final int DOWNLOADING = 1;
    public static final int READY = 2;
    public static final int FULLY_DOWNLOADED = 3;


    private int status = NOT_DOWNLOADED;

    public int getDownloadStatus() {
        return status;
    }

    /**
     * Fires an event only on a real change: setting READY twice in a row notifies listeners once.
     */
    public void setDownloadStatus(int newStatus) {

        if (status != newStatus) {
            status = newStatus;
            fireEvent(EVENT__DOWNLOAD_STATUS_CHANGED, newStatus);
        }
    }

    public void coverDownloaded() {
        fireEvent(EVENT__COVER_DOWNLOADED);
    }

    /**
     * The progress value is not stored. It is only forwarded to listeners, which receive it as a
     * boxed Double.
     */
    public void setDownloadProgress(double progress) {
        fireEvent(EVENT__DOWNLOAD_PROGRESS_CHANGED, progress);
    }

    public double getDownloadProgress() {
        // A fully downloaded trip reports 100. Any other status reads the live progress from the
        // downloader that DownloadManager returns for this trip.
        return status == FULLY_DOWNLOADED ? 100 : DownloadManager.getTripDownloader(this, false, true).getProgress();
    }

    public void downloadPaused() {
        fireEvent(EVENT__DOWNLOAD_PAUSED);
    }

    public void downloadResumed() {
        fireEvent(EVENT__DOWNLOAD_RESUMED);
    }

    public void rtEnded() {
        fireEvent(EVENT__RT_ENDED);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setId(String value) {
        id = value;
    }


    public void setTitle(String val) {
        title = val;
    }



    public void setDescription(String val) {
        description = val;
    }


    public int getNbFiles() {
        return nbFiles;
    }

    public void setNbFiles(int val) {
        nbFiles = val;
    }


    public int getNbBytes() {
        return nbBytes;
    }

    public void setNbBytes(int val) {
        nbBytes = val;
        // Fires EVENT__SIZE_CHANGED on every call, even when the new value equals the old one.
        fireEvent(EVENT__SIZE_CHANGED);
    }

    public static final int STACK_NOT_SHOWN = -1;
    public static final int STACK_DELETED = -2;

    public int getStackIndex() {
        return stackIndex;
    }

    /**
     * When save is true, the trip is persisted at once through save(); otherwise only the field
     * changes.
     */
    public void setStackIndex(int index, boolean save) {
        stackIndex = index;
        if (save) {
            save();
        }
    }


    public void setRank(int val) {
        rank = val;
    }


    public void setStartAbs(double val) {
        startAbs = val;
    }


    public void setEndAbs(double val) {
        endAbs = val;
    }


    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String value) {
        serverUrl = value;
    }


    public String getLandingUrl() {
        return landingUrl;
    }

    public void setLandingUrl(String url) {
        landingUrl = url;
    }


    public String getGridAlias() {
        return gridAlias;
    }

    public void setGridAlias(String alias) {
        gridAlias = alias;
    }


    @Override
    public void setCoverAbscissa(double val) {
        coverAbs = val;
    }


    public double getPublicationDate() {
        return publicationDate;
    }

    public void setPublicationDate(double val) {
        publicationDate = val;
    }


    public double getStackAddingDate() {
        return stackAddingDate;
    }

    public void setStackAddingDate(double val) {
        stackAddingDate = val;
    }


    public String getLanguage() {
        return language;
    }

    public void setLanguage(String val) {
        language = val;
    }


    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String val) {
        ownerId = val;
    }


    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public void setBoundingBox(BoundingBox box) {
        boundingBox = box;
    }


    public boolean isSponsored() {
        return sponsored;
    }

    public void setSponsored(boolean val) {
        sponsored = val;
    }


    public List<LTTripCategory> getCategories() {
        return categories;
    }

    public void setCategories(List<LTTripCategory> cat) {
        categories = cat;
    }


    public CountryCodes getCountryCodes() {
        return countryCodes;
    }

    public void setCountryCodes(CountryCodes codes) {
        countryCodes = codes;
    }


    /**
     * True while the end abscissa lies after the current one. For example, an end of 1000 against
     * a current abscissa of 900 counts as real time.
     */
    public boolean isRealTime() {
        return getEndAbscissa() > ZaldeDor.currentAbscissa();
    }

    @Override
    public boolean equals(Object obj) {
        // Compares ids only. Any non-PublishedTrip object, or null, is unequal.
        return ((obj == null) || !(obj instanceof PublishedTrip)) ? false : getId().equals(((PublishedTrip)obj).getId());
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing the id alone, with 0 standing in for a trip that has no id.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("PublishedTrip: ").append(id);
        sb.append(", type:").append(type);
        sb.append(", title:").append(title);
        sb.append(", status:").append(status);

        return sb.toString();
    }

    /**
     * Builds a multi-line dump that starts with the title. Categories, bounds and countries print
     * "null" when absent, and bounds print their raw stored values rather than degrees.
     */
    public String toFullString() {
        StringBuilder sb = new StringBuilder(title);

        sb.append("\n * id         : ").append(id);
        sb.append("\n * type       : ").append(type);
        sb.append("\n * status     : ").append(status);

        sb.append("\n * start      : ").append(startAbs);
        sb.append("\n * end        : ").append(endAbs);
        sb.append("\n * published  : ").append(publicationDate);

        sb.append("\n * files      : ").append(nbFiles);
        sb.append("\n * size       : ").append(nbBytes);

        sb.append("\n * owner      : ").append(ownerId);
        sb.append("\n * cover      : ").append(coverAbs);
        sb.append("\n * language   : ").append(language);
        sb.append("\n * sponsored  : ").append(sponsored);

        if (categories == null) {
            sb.append("\n * categories : ").append("null");
        } else {
            sb.append("\n * categories : ");
            for (LTTripCategory cat : categories) {
                sb.append("\n   * ").append(cat.getLabel()).append(", ").append(cat.getCode()).append(", ").append(cat.isActive());
            }
        }

        if (boundingBox == null) {
            sb.append("\n * bounds     : ").append("null");
        } else {
            sb.append("\n * bounds     : ")
                    .append("LatMin=").append(boundingBox.latMin)
                    .append(", LatMax=").append(boundingBox.latMax)
                    .append(", LongMin=").append(boundingBox.longMin)
                    .append(", LongMax=").append(boundingBox.longMax);
        }
        sb.append("\n * countries  : ").append(countryCodes == null ? "null" : countryCodes.toString());


        return sb.toString();
    }

    /**
     * A published trip is never the current trip in the ITrip sense.
     */
    @Override
    public boolean isCurrent() {
        return false;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public double getCoverAbscissa() {
        return coverAbs;
    }

    @Override
    public double getStartAbscissa() {
        return startAbs;
    }

    @Override
    public double getEndAbscissa() {
        return endAbs;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public int getRank() {
        return rank;
    }


    private int pictureCount;
    private int audioCount;
    private int commentCount;
    private int videoCount;
    /**
     * -1 marks a blog count not yet known. getBlogCount then derives it from the four media
     * counts.
     */
    private int mBlogCount = -1;

    public int getPictureCount() {
        return pictureCount;
    }

    public void setPictureCount(int pictureCount) {
        this.pictureCount = pictureCount;
    }

    public int getAudioCount() {
        return audioCount;
    }

    public void setAudioCount(int audioCount) {
        this.audioCount = audioCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(int videoCount) {
        this.videoCount = videoCount;
    }

    /**
     * Overrides any derived value and notifies listeners.
     */
    public void setBlogCount(int blogCount) {
        mBlogCount = blogCount;
        fireEvent(EVENT__BLOG_COUNT_CHANGED);
    }

    /**
     * An unknown count (-1) restarts at 0 before the increment, not at the sum of media counts.
     * From -1, incrementBlogCount(2) gives 2.
     */
    public void incrementBlogCount(int blogCount) {
        if (mBlogCount < 0) {
            mBlogCount = 0;
        }
        mBlogCount += blogCount;
        fireEvent(EVENT__BLOG_COUNT_CHANGED);
    }

    /**
     * Computes the count lazily once and caches it. For example, 3 pictures, 1 video, 0 audio and
     * 2 comments give 6, and later count setters leave that 6 unchanged.
     */
    public int getBlogCount() {
        if(mBlogCount < 0) {
            mBlogCount = pictureCount + videoCount + audioCount + commentCount;
        }
        return mBlogCount;
    }


    /**
     * Stores latitude and longitude limits in the units that MapHelper.radToDegree converts from,
     * and turns them into degree Locations on demand.
     */
    public static class BoundingBox {
        private static final String DELIM = ";";

        private double latMin;
        private double latMax;
        private double longMin;
        private double longMax;

        /**
         * RectF's vertical axis carries latitude: bottom is the minimum and top the maximum, while
         * left and right carry the longitude range.
         */
        public BoundingBox(RectF box) {
            this(box.bottom, box.top, box.left, box.right);
        }

        public BoundingBox(double latMin, double latMax, double longMin, double longMax) {
            this.latMin = latMin;
            this.latMax = latMax;
            this.longMin = longMin;
            this.longMax = longMax;
        }

        /**
         * Returns null for a null string or for any split that does not give exactly four parts. A
         * non-numeric part makes Double.valueOf throw NumberFormatException.
         */
        public static BoundingBox fromString(String str) {

            BoundingBox box = null;

            if (str != null) {
                String[] tmp = str.split(DELIM);
                if (tmp.length == 4) {
                    box = new BoundingBox(Double.valueOf(tmp[0]), Double.valueOf(tmp[1]), Double.valueOf(tmp[2]), Double.valueOf(tmp[3]));
                }
            }

            return box;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            sb.append(latMin).append(DELIM);
            sb.append(latMax).append(DELIM);
            sb.append(longMin).append(DELIM);
            sb.append(longMax);

            return sb.toString();
        }

        /**
         * North takes latMax and west takes longMin. The other corners follow the same pairing of
         * min and max.
         */
        public Location getNorthWest() {
            // The provider name is left empty because only the coordinates are used.
            Location loc = new Location("");
            loc.setLatitude(MapHelper.radToDegree(latMax));
            loc.setLongitude(MapHelper.radToDegree(longMin));
            return loc;
        }

        public Location getNorthEast() {
            Location loc = new Location("");
            loc.setLatitude(MapHelper.radToDegree(latMax));
            loc.setLongitude(MapHelper.radToDegree(longMax));
            return loc;
        }

        public Location getSouthWest() {
            Location loc = new Location("");
            loc.setLatitude(MapHelper.radToDegree(latMin));
            loc.setLongitude(MapHelper.radToDegree(longMin));
            return loc;
        }

        public Location getSouthEast() {
            Location loc = new Location("");
            loc.setLatitude(MapHelper.radToDegree(latMin));
            loc.setLongitude(MapHelper.radToDegree(longMax));
            return loc;
        }

        /**
         * Averages the stored values before converting them. For example, latitudes 0.2 and 0.4
         * give a center at radToDegree(0.3).
         */
        public Location getCenter() {
            Location loc = new Location("");
            loc.setLatitude(MapHelper.radToDegree((latMin + latMax)/2));
            loc.setLongitude(MapHelper.radToDegree((longMin + longMax)/2));
            return loc;
        }

        // reverse geocodes the center and the four corners; the listener is notified once the last location answers
        public void getCountryCodes(final Listener listener) {

            // One deduplicated list is shared by all five callbacks, and each callback adds any
            // new country to it.
            final List<String> countries = new ArrayList<>();
            // The southeast corner is last, and its callback is the one that reports to the
            // listener.
            final Location[] locations = new Location[] { getCenter(), getNorthWest(), getNorthEast(), getSouthWest(), getSouthEast() };

            for (int i=0; i< locations.length; i++) {
                final int idx = i;
                final Location loc = locations[i];

                TKReverseGeocoder.reverseLocation(loc, new TKReverseGeocoder.Listener() {


                    @Override
                    public void onSuccess(Address[] addresses) {

                        // Only the first returned address supplies the country code.
                        Address address = addresses[0];
                        String country = address.getCountryCode();
                        Log.d("PUBLISHTRIP", "Found country " + country + " for location " + loc.getLatitude() + "," + loc.getLongitude());
                        // Duplicate codes are skipped, so a box lying inside one country gives a
                        // single entry.
                        if (!countries.contains(country)) {
                            countries.add(country);
                        }

                        // Completion depends on which location answered, not on how many answers
                        // arrived. Only index 4 (southeast) reports, with whatever countries were
                        // gathered by then.
                        if (idx == locations.length-1 && listener != null) {
                            // An empty list becomes an error, so the listener never gets an empty
                            // array.
                            if (countries == null || countries.isEmpty()) {
                                listener.errorRetrievingCountries(new Exception("No countries found"));
                            } else {
                                listener.countriesFound(countries.toArray(new String[countries.size()]));
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        // A failure still reaches the completion check, so the southeast lookup
                        // failing still reports the countries found so far.
                        Log.e("ERROR", "Could not get country for location " + loc.getLatitude() + "," + loc.getLongitude() + " : " + t.getMessage());

                        if (idx == locations.length-1 && listener != null) {
                            if (countries == null || countries.isEmpty()) {
                                listener.errorRetrievingCountries(new Exception("No countries found"));
                            } else {
                                listener.countriesFound(countries.toArray(new String[countries.size()]));
                            }
                        }
                    }
                }, 1);
            }
        }

        /**
         * Demonstrates a toString and fromString round trip on sample values.
         */
        public static void main(String[] args) {
            BoundingBox bounds = new BoundingBox(11.11111, 22.22222, 33.33333, 44.44444);
            String str = bounds.toString();
            System.out.println(str);
            bounds = BoundingBox.fromString(str);
            System.out.println(bounds.toString());
        }


        /**
         * Receives either the array of distinct codes or an error once the southeast lookup has
         * answered.
         */
        public interface Listener {
            public void countriesFound(String[] codes);
            public void errorRetrievingCountries(Throwable t);
        }

        /**
         * Implements both callbacks as no-ops, so a caller can override just the one it needs.
         */
        public static class Adapter implements Listener {

            @Override
            public void countriesFound(String[] codes) {

            }

            @Override
            public void errorRetrievingCountries(Throwable t) {

            }
        }
    }



    /**
     * Holds country codes as an array and converts them to and from semicolon-joined text.
     */
    public static class CountryCodes {
        private static final String DELIM=";";

        String[] codes;

        public String[] getCodes() {
            return codes;
        }

        public CountryCodes(String[] codes) {
            this.codes = codes;
        }

        /**
         * Copies the list element by element into a new array of the same size.
         */
        public CountryCodes(List<String> codes) {
            this.codes = new String[codes.size()];
            for (int i = 0; i < codes.size(); i++) {
                this.codes[i] = codes.get(i);
            }
        }

        /**
         * A null string gives null. Otherwise "FR;DE" gives the codes FR and DE.
         */
        public static CountryCodes fromString(String str) {
            return str == null ? null : new CountryCodes(str.split(DELIM));
        }

        /**
         * Joins the codes with ";" and no trailing separator, the inverse of fromString, and
         * returns null when there are no codes.
         */
        @Override
        public String toString() {
            if (codes != null) {
                StringBuilder sb = new StringBuilder();

                for (int i=0; i<codes.length; i++) {
                    sb.append(codes[i]);
                    if (i < codes.length - 1) {
                        sb.append(DELIM);
                    }
                }

                return sb.toString();

            } else {
                return null;
            }
        }
    }



    /**
     * These ids are used only inside fireEvent, where each one selects a single Listener method.
     */
    private static final int EVENT__DOWNLOAD_STATUS_CHANGED = 1;
    private static final int EVENT__DOWNLOAD_PROGRESS_CHANGED = 2;
    private static final int EVENT__COVER_DOWNLOADED = 3;
    private static final int EVENT__DOWNLOAD_RESUMED = 4;
    private static final int EVENT__DOWNLOAD_PAUSED = 5;
    private static final int EVENT__BLOG_COUNT_CHANGED = 6;
    private static final int EVENT__SIZE_CHANGED = 7;
    private static final int EVENT__RT_ENDED = 8;



    /**
     * Persistence is entirely delegated; setStackIndex calls this when asked to save.
     */
    public void save() {
        PublishedTripsManager.saveTrip(this);
    }


    /**
     * The list object serves as the lock for add, remove and fireEvent, so changes from other
     * threads wait while an event is being delivered.
     */
    private ArrayList<Listener> listeners = new ArrayList<>();

    public void addListener(Listener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    public void removeListener(Listener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    private void fireEvent(int event) {
        fireEvent(event, null);
    }

    /**
     * Delivers an event on the caller's thread while the lock is held. The value is unboxed as an
     * Integer for status events and as a Double for progress events, matching what
     * setDownloadStatus and setDownloadProgress pass in.
     */
    private void fireEvent(int event, Object value) {
        synchronized (listeners) {
            switch (event) {
            case EVENT__DOWNLOAD_STATUS_CHANGED:
                for (Listener l : listeners) {
                    l.downloadStatusChanged((Integer)value);
                }
                break;

            case EVENT__COVER_DOWNLOADED:
                for (Listener l : listeners) {
                    l.coverDownloaded();
                }
                break;

            case EVENT__DOWNLOAD_PROGRESS_CHANGED:
                for (Listener l : listeners) {
                    l.downloadProgressChanged((Double)value);
                }
                break;

            case EVENT__DOWNLOAD_RESUMED:
                for (Listener l : listeners) {
                    l.downloadResumed();
                }
                break;

            case EVENT__DOWNLOAD_PAUSED:
                for (Listener l : listeners) {
                    l.downloadPaused();
                }
                break;

            case EVENT__BLOG_COUNT_CHANGED:
                for (Listener l : listeners) {
                    l.blogCountChanged();
                }
                break;

            case EVENT__SIZE_CHANGED:
                for (Listener l : listeners) {
                    l.sizeChanged();
                }
                break;

            case EVENT__RT_ENDED:
                for (Listener l : listeners) {
                    l.rtEnded();
                }
                break;
            }
        }
    }


    /**
     * Looks up the thumbnail binary stored for this trip at its cover abscissa.
     */
    public File getCover() {
        return PublishedTripDataManager.getBinaryFile(this, "ThPicture", getCoverAbscissa());
    }



    /**
     * Has one callback per event id. Listeners registered through addListener receive them in
     * registration order.
     */
    public interface Listener {
        void downloadStatusChanged(int newValue);
        void downloadProgressChanged(double newValue);
        void coverDownloaded();
        void downloadResumed();
        void downloadPaused();
        void blogCountChanged();
        void sizeChanged();
        void rtEnded();
    }

}
