/*
 * Builds trip records from XML "publishedTrip" elements or from a TKReading, and otherwise holds
 * their values behind getters and setters. parseList parses the whole string through
 * TKBaseParser.parseXml and hands each matching node to fromXml. fromXml reads scalar values from
 * attributes and text, bounding box, categories and countries from direct child elements. The
 * categories and countries lists are created lazily, so they stay null until a first entry is
 * added.
 */
package com.zaldedor.library.data.roulette;

import android.graphics.RectF;

import com.zaldedor.library.ZaldeDor;
import com.zaldedor.library.data.TKReading;
import com.zaldedor.library.data.xml.TKBaseParser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LTRouletteTrip {
    private String id;
    private String userId;
    private String tripId;
    private String language;
    private double publicationDate;
    private int rank;
    /**
     * fromXml stores west as left, north as top, east as right and south as bottom.
     */
    private RectF boundingBox;
    private String description;
    private String alias;
    /**
     * Exposed as getStartAbs/setStartAbs; fromReading copies the reading definition's from value
     * here.
     */
    private double start;
    private double end;
    private int pictureCount;
    private int commentCount;
    private int videoCount;
    private int audioCount;
    /**
     * Null until addCategory is first called, so getCategories can return null.
     */
    private List<LTTripCategory> categories;
    /**
     * Null until a country is added; only fromXml fills it, through the private addCountry.
     */
    private List<String> countries;
    private int zipFileByteSize;
    private double coverPictureAbscissa;
    private boolean sponsored;

    public LTRouletteTrip() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public double getPublicationDate() {
        return publicationDate;
    }

    public void setPublicationDate(double publicationDate) {
        this.publicationDate = publicationDate;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getZipFileByteSize() {
        return this.zipFileByteSize;
    }

    public void setZipFileByteSize(int val) {
        this.zipFileByteSize = val;
    }

    public double getCoverPictureAbscissa() {
        return coverPictureAbscissa;
    }

    public void setCoverPictureAbscissa(double coverPictureAbscissa) {
        this.coverPictureAbscissa = coverPictureAbscissa;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public RectF getBoundingBox() {
        return boundingBox;
    }

    public void setBoundingBox(RectF boundingBox) {
        this.boundingBox = boundingBox;
    }

    public double getStartAbs() {
        return start;
    }

    public void setStartAbs(double val) {
        this.start = val;
    }

    public double getEndAbs() {
        return end;
    }

    public void setEndAbs(double val) {
        this.end = val;
    }

    public boolean isSponsored() {
        return sponsored;
    }

    public void setSponsored(boolean val) {
        this.sponsored = val;
    }

    public int getPictureCount() {
        return pictureCount;
    }

    public void setPictureCount(int val) {
        this.pictureCount = val;
    }

    public int getAudioCount() {
        return audioCount;
    }

    public void setAudioCount(int val) {
        this.audioCount = val;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int val) {
        this.commentCount = val;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(int val) {
        this.videoCount = val;
    }

    public List<LTTripCategory> getCategories() {
        return categories;
    }

    /**
     * Creates the list on first use, so a trip with no categories keeps a null list rather than an
     * empty one.
     */
    public void addCategory(LTTripCategory val) {
        if (this.categories == null) {
            this.categories = new ArrayList<>();
        }
        this.categories.add(val);
    }

    public List<String> getCountries() {
        return countries;
    }

    /**
     * Private: countries come only from "country" child elements read in fromXml.
     */
    private void addCountry(String val) {
        if (this.countries == null) {
            this.countries = new ArrayList<>();
        }
        this.countries.add(val);
    }

    /**
     * Returns null when parsing fails or the document has no publishedTrip elements; otherwise one
     * trip per element in document order, found at any depth. Exceptions thrown by fromXml are not
     * caught here and abort the whole list.
     */
    public static ArrayList<LTRouletteTrip> parseList(String xmlStr) {
        Document doc = TKBaseParser.parseXml(xmlStr);
        if (doc == null) {
            return null;
        }
        NodeList tripNodes = doc.getElementsByTagName("publishedTrip");
        // NOTE: the return must never be an empty ArrayList - always use null instead!
        ArrayList<LTRouletteTrip> res = null;
        if ((tripNodes != null) && (tripNodes.getLength() != 0)) {
            res = new ArrayList<LTRouletteTrip>();
            for (int i = 0; i < tripNodes.getLength(); i++) {
                Node n = tripNodes.item(i);
                LTRouletteTrip trip = LTRouletteTrip.fromXml(n);
                res.add(trip);
            }
        }
        return res;
    }

    /**
     * The id, userId, tripId and language attributes may be absent and then stay null. The four
     * count attributes must be present and numeric, because a null reaches Integer.parseInt and
     * throws NumberFormatException.
     */
    public static LTRouletteTrip fromXml(Node n) {
        LTRouletteTrip res = new LTRouletteTrip();
        String tmp;

        tmp = TKBaseParser.getAttribute(n, "id");
        res.setId(tmp);
        tmp = TKBaseParser.getAttribute(n, "userId");
        res.setUserId(tmp);
        tmp = TKBaseParser.getAttribute(n, "tripId");
        res.setTripId(tmp);
        tmp = TKBaseParser.getAttribute(n, "language");
        res.setLanguage(tmp);
        res.setPictureCount(Integer.parseInt(TKBaseParser.getAttribute(n, "pictureCount")));
        res.setVideoCount(Integer.parseInt(TKBaseParser.getAttribute(n, "videoCount")));
        res.setAudioCount(Integer.parseInt(TKBaseParser.getAttribute(n, "audioCount")));
        res.setCommentCount(Integer.parseInt(TKBaseParser.getAttribute(n, "commentCount")));
        tmp = TKBaseParser.getAttribute(n, "publicationDate");
        // The remaining numeric attributes are optional; when absent the field keeps its default
        // of 0.
        if (tmp != null)
            res.setPublicationDate(Double.parseDouble(tmp));
        tmp = TKBaseParser.getAttribute(n, "start");
        if (tmp != null)
            res.setStartAbs(Double.parseDouble(tmp));
        tmp = TKBaseParser.getAttribute(n, "end");
        if (tmp != null)
            res.setEndAbs(Double.parseDouble(tmp));
        tmp = TKBaseParser.getAttribute(n, "rank");
        if (tmp != null)
            res.setRank(Integer.parseInt(tmp));
        tmp = TKBaseParser.getAttribute(n, "zipFileByteSize");
        if (tmp != null)
            res.setZipFileByteSize(Integer.parseInt(tmp));
        tmp = TKBaseParser.getAttribute(n, "coverPictureAbscissa");
        if (tmp != null)
            res.setCoverPictureAbscissa(Double.parseDouble(tmp));

        // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing
        // attribute means not sponsored.
        res.setSponsored(Boolean.parseBoolean(TKBaseParser.getAttribute(n, "sponsored")));

        // Only direct children are scanned; text nodes and unknown element names fall through
        // every branch and are ignored.
        NodeList datas = n.getChildNodes();
        for (int i = 0; i < datas.getLength(); i++) {
            Node n1 = datas.item(i);
            if ("description".equals(n1.getNodeName())) {
                // Only the first child node's value is taken, so an empty element leaves the
                // description null.
                if (n1.getFirstChild() != null) {
                    res.setDescription(n1.getFirstChild().getNodeValue());
                }
            }
            else if ("alias".equals(n1.getNodeName())) {
                if (n1.getFirstChild() != null) {
                    res.setAlias(n1.getFirstChild().getNodeValue());
                }
            }
            else if ("boundingBox".equals(n1.getNodeName())) {
                // All four attributes are required. Example: north 48.9, south 48.8, west 2.2,
                // east 2.4 gives RectF(2.2, 48.9, 2.4, 48.8), where top is greater than bottom, so
                // RectF.height() is negative.
                float north = Float.parseFloat(TKBaseParser.getAttribute(n1, "north"));
                float south = Float.parseFloat(TKBaseParser.getAttribute(n1, "south"));
                float west = Float.parseFloat(TKBaseParser.getAttribute(n1, "west"));
                float east = Float.parseFloat(TKBaseParser.getAttribute(n1, "east"));
                res.setBoundingBox(new RectF(west, north, east, south));
            }
            else if ("category".equals(n1.getNodeName())) {
                String label = TKBaseParser.getAttribute(n1, "label");
                String code = TKBaseParser.getAttribute(n1, "code");
                boolean active = Boolean.parseBoolean(TKBaseParser.getAttribute(n1, "isActive"));
                // A category whose label is missing or is the literal text "null" is dropped; its
                // code may still be null.
                if (label != null && !label.equals("null")) {
                    res.addCategory(new LTTripCategory(label, code, active));
                }
            }
            else if ("country".equals(n1.getNodeName())) {
                if (n1.getFirstChild() != null) {
                    res.addCountry(n1.getFirstChild().getNodeValue());
                }
            }

        }
        return res;
    }

    /**
     * Both id and tripId come from the reading id. The publication date is taken from
     * ZaldeDor.currentAbscissa() at call time. Counts, language, userId, bounding box, categories
     * and countries keep their defaults. reading.getDefinition() must not return null.
     */
    public static LTRouletteTrip fromReading(TKReading reading) {
        LTRouletteTrip res = new LTRouletteTrip();
        res.setAlias(reading.getAlias());
        res.setDescription(reading.getComment());
        res.setId(reading.getReadingId());
        res.setRank(reading.getRank());
        res.setPublicationDate(ZaldeDor.currentAbscissa());
        res.setTripId(reading.getReadingId());
        res.setStartAbs(reading.getDefinition().getFrom());
        res.setEndAbs(reading.getDefinition().getTo());
        return res;
    }

}
