package com.zaldedor.library.data;

import android.util.Log;

import com.zaldedor.library.ZaldeDor;
import com.zaldedor.library.data.xml.TKBaseParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Any reading from user has a 
 * customer ID formed by customer identifier + @@ + user identifier.
 * <p>All numerical information describing the reading (pictures, videos, number of comments, ...) can only be set
 * when parsing server data. Those attributes are the read only ones of {@link TKReading} class.
 * @see TKReadingDefinition
 */
public class TKReading {	
	/**
	 * A {@link TKReading} is identified by this global unique identifier
	 * @return {@link String} value of the identifier.
	 */
	public String getReadingId() { return this.readingId; }
	
	/**
	 * A {@link TKReading} is identified by this global unique identifier
	 * @param value {@link String} the identifier to use
	 */
	public void setReadingId(String value) { this.readingId = value; }
	
	/**
	 * Provides the customer identifier
	 * @return {@link String} the identifier formatted as customer + "@@" + user names
	 */
	public String getCustomerId() { return this.customerId; }
	
	/**
	 * Sets the customer identifier.
	 * @param value {@link String} the identifier formatted as customer + "@@" + user names
	 */
	public void setCustomerId(String value) { this.customerId = value; }
	
	/**
	 * Getter/Setter methods (accessor&modifier)
	 * @return {@link String} the alias provided by user
	 */
	public String getAlias() { return this.alias; }

	/**
	 * Getter/Setter methods (accessor&modifier)
	 * @param value {@link String}  the alias provided by user
	 */
	public void setAlias(String value) { this.alias = value; }

	/**
	 * Getter/Setter methods (modifier&accessor)
	 * @return double trip abscissa for cover, whenever one of the channels has a trip description 
	 */
	public double getCoverTripAbscissa() { return this.coverAbs; }

	/**
	 * Getter/Setter methods (modifier&accessor)
	 * @param value double absicca previously returned by tracker server
	 */
	public void setCoverTripAbscissa(double value) { this.coverAbs = value; }

	/**
	 * Getter/Setter methods (modifier&accessor)
	 * @return {@link String} the comment
	 */
	public String getComment() { return this.comment; }

	/**
	 * Getter/Setter methods (modifier)
	 * @param value {@link String} the comment
	 */
	public void setComment(String value) { this.comment = value; }

	/**
	 * Getter/Setter methods (modifier)
	 * @return  {@link String} the category
	 */
	public String getCategory() { return this.category; }

	/**
	 * Getter/Setter methods (modifier)
	 * @param value {@link String} the category
	 */
	public void setCategory(String value) { this.category = value; }
    
	/**
	 * Getter/Setter methods (modifier&accessor)
	 * @return int type of the reading
	 */
	public int getType() { return this.type; }

	/**
	 * Getter/Setter methods (modifier&accessor)
	 * @param value int the type of the reading
	 */
	public void setType(int value) { this.type = value; }
	
	/**
	 * Getter/Setter methods (modifier&accessor)
	 * @return int rank of the reading
	 */
	public int getRank() { return this.rank; }

	/**
	 * Getter/Setter methods (modifier&accessor)
	 * @param value int the rank of the reading
	 */
	public void setRank(int value) { this.rank = value; }
	
	/**
	 * Getter/Setter methods (modifier&accessor)
	 * @return int viewer value of the reading
	 */
	public int getViewer() { return this.viewer; }

	/**
	 * Getter/Setter methods (modifier&accessor)
	 * @param value int the viewer value of the reading
	 */
	public void setViewer(int value) { this.viewer = value; }

	/**
	 * Getter/Setter methods (modifier&accessor)
	 * @return {@link Date} the date of the last modification
	 */
	public Date getLastModified() { return this.lastModified; }

	/**
	 * Getter/Setter methods (modifier&accessor)
	 * Updates the date of last modification
	 */
	public void setLastModified(Date value) { this.lastModified = value; }

	/**
	 * Getter/Setter methods (modifier&accessor)
	 * @return boolean true if the reading is edited in the public namespace
	 */
	public boolean isPublic() { return this.isPublic; }

	/**
	 * Getter/Setter methods (modifier&accessor)
	 * edit the public namespace
	 */
	public void setPublic(boolean value) { this.isPublic = value; }
	
	/**
	 * Getter methods 
	 * @return int number of pictures linked to the reading 
	 */
	public int getPictureCount() { return this.pictureCount; }
	
	/**
	 * Getter methods 
	 * @return int number of videos linked to the reading 
	 */
	public int getVideoCount() { return this.videoCount; }
	
	/**
	 * Getter methods 
	 * @return int number of audio/sound files linked to the reading 
	 */
	public int getAudioCount() { return this.audioCount; }
	
	/**
	 * Getter methods 
	 * @return int number of comments linked to the reading 
	 */
	public int getCommentCount() { return this.commentCount; }
	
	/**
	 * Creates a list of {@link TKReading} from a raw XML content
	 * @param xmlReadings {@link String} XML formatted reading(s)
	 * @return {@link ArrayList} of {@link TKReading}, or null when no reading is found
	 */
    public static ArrayList<TKReading> listFromXml(String xmlReadings) {
    	// getElementsByTagName matches "reading" elements at any depth, in document order.
    	Document dom = TKBaseParser.parseXml(xmlReadings);
		NodeList readings = dom.getElementsByTagName("reading");
		// Stays null, not an empty list, when no reading element exists.
		ArrayList<TKReading> ret = null;
		if((readings != null) && (readings.getLength() != 0)) {
			ret = new ArrayList<TKReading>(); 
			for (int i = 0; i < readings.getLength(); i++) {
				Node node = readings.item(i);			
				ret.add(TKReading.fromXml(node));
			}
		}
		return ret;
    }
    
    /**
     * Unique {@link TKReading} from XML answer
     * @param xmlReading {@link String} the XML data
     * @return {@link TKReading}
     */
	public static TKReading fromXml(String xmlReading) {
		Document dom = TKBaseParser.parseXml(xmlReading);
		NodeList readings = dom.getElementsByTagName("reading");
		// Only the first reading is used; any others are ignored.
		return ((readings != null) && (readings.getLength() != 0)) ? TKReading.fromXml(readings.item(0)) : null;
	}
    
    /**
     * Parses the given node as a {@link TKReading} XML data
     * @param node {@link Node} XML representation of the reading
     * @return {@link TKReading}
     */
    public static TKReading fromXml(Node node) {
		// Attributes are read first. Alias, comment and category child elements are parsed
		// afterwards and overwrite the attribute values.
		TKReading toBeCreate = new TKReading();
		String tmp = TKBaseParser.getAttribute(node, "customerId");
		if(tmp != null) {
			toBeCreate.customerId = tmp;
		}
		tmp = TKBaseParser.getAttribute(node, "id");
		if(tmp != null) {
			toBeCreate.readingId = tmp;
		}
		tmp = TKBaseParser.getAttribute(node, "alias");
		if(tmp != null) {
			toBeCreate.alias = tmp;
		}
		tmp = TKBaseParser.getAttribute(node, "coverImageAbs");
		if(tmp != null) {
			toBeCreate.coverAbs = Double.parseDouble(tmp);
		}
		tmp = TKBaseParser.getAttribute(node, "comment");
		if(tmp != null) {
			toBeCreate.comment = tmp;
		}
		tmp = TKBaseParser.getAttribute(node, "category");
		if(tmp != null) {
			toBeCreate.category = tmp;
		}
		tmp = TKBaseParser.getAttribute(node, "rank");
		if(tmp != null) {
			toBeCreate.rank = Integer.parseInt(tmp);
		}
		tmp = TKBaseParser.getAttribute(node, "viewer");
		if(tmp != null) {
			toBeCreate.viewer = Integer.parseInt(tmp);
		}
		tmp = TKBaseParser.getAttribute(node, "lastModified");
		// The value may be fractional: "1.5" becomes 1500 ms since the epoch.
		if(tmp != null) {
			// server sends seconds
			toBeCreate.lastModified = new Date((long) (1000.0 * Double.parseDouble(tmp)));
		}
		tmp = TKBaseParser.getAttribute(node, "isPublic");
		if(tmp != null) {
			toBeCreate.isPublic = Boolean.parseBoolean(tmp);
		}
		// Count attributes that are absent leave the count at 0. A non-numeric value throws
		// NumberFormatException.
		tmp = TKBaseParser.getAttribute(node, "pictureCount");
		if(tmp != null) {
			toBeCreate.pictureCount = Integer.valueOf(tmp);
		}
		tmp = TKBaseParser.getAttribute(node, "videoCount");
		if(tmp != null) {
			toBeCreate.videoCount = Integer.valueOf(tmp);
		}
		tmp = TKBaseParser.getAttribute(node, "audioCount");
		if(tmp != null) {
			toBeCreate.audioCount = Integer.valueOf(tmp);
		}
		tmp = TKBaseParser.getAttribute(node, "commentCount");
		if(tmp != null) {
			toBeCreate.commentCount = Integer.valueOf(tmp);
		}
		NodeList content = node.getChildNodes();
		for (int i = 0; i < content.getLength(); i++) {
			Node n = content.item(i);			
			if("alias".equals(n.getNodeName())) {
				// An empty element has no first child and leaves the value taken from the
				// attribute in place.
				if(n.getFirstChild() != null)
					toBeCreate.alias = n.getFirstChild().getNodeValue();
			} 
			else if("comment".equals(n.getNodeName())) {
				if(n.getFirstChild() != null)
					toBeCreate.comment = n.getFirstChild().getNodeValue();
			} 
			else if("category".equals(n.getNodeName())) {
				if(n.getFirstChild() != null)
					toBeCreate.category = n.getFirstChild().getNodeValue();
			} 
			else if("listeningDescriptorData".equals(n.getNodeName())) {
				toBeCreate.definition = TKReadingDefinition.fromXml(n);
			} else if("linked".equals(n.getNodeName())) {
				if(n.getFirstChild() != null) {
					tmp = n.getFirstChild().getNodeValue();
					// This is a semicolon list with empty tokens dropped, e.g. "a;;b" gives [a,
					// b]. toXML writes it back joined with ';'.
					toBeCreate.linkedChannels = new ArrayList<String>();
					StringTokenizer tok = new StringTokenizer(tmp, ";");
					while(tok.hasMoreTokens()) {
						toBeCreate.linkedChannels.add(tok.nextToken());
					}
				}
			}
		}
		// The log line serializes the whole reading, so it needs definition to be set by a
		// listeningDescriptorData child.
		Log.i("ZALDEDOR", "ParsedReading:"+toBeCreate.toXML());
		return toBeCreate;
	}
	
	/**
     * Getter/Setter methods (modifier&accessor)
     * @return the definition
     */
    public TKReadingDefinition getDefinition() { return this.definition; }

	/**
     * Getter/Setter methods (modifier&accessor)
     * @param value {@link TKReadingDefinition} the new definition
     */
    public void setDefinition(TKReadingDefinition value) { this.definition = value; }


	/**
	 * Builds a valid XML representation of the current instance.
	 * @return String formated XML data.
	 */
	public String toXML() {
		StringBuilder res = new StringBuilder();
		res.append("<reading isPublic=\"").append(this.isPublic()).append("\" viewer=\"").append(this.viewer)
				.append("\" coverImageAbs=\"").append(this.coverAbs).append("\" rank=\"").append(this.rank).append("\" type=\"").append(this.type)
				.append("\" pictureCount=\"").append(this.pictureCount).append("\" videoCount=\"").append(this.videoCount)
				.append("\" audioCount=\"").append(this.audioCount).append("\" commentCount=\"").append(this.commentCount).append("\"");
        if (this.readingId != null) {
            res.append(" id=\"").append(this.readingId).append("\"");
        }
        // Falls back to TK_CUSTOMER + "@@" + TK_USER when no customer id is set, matching the
        // customer@@user format. Only this attribute is escaped.
        res.append(" customerId=\"").append(TKBaseParser.escapeXMLChars(
                this.customerId != null ? this.customerId : ZaldeDor.TK_CUSTOMER + "@@" + ZaldeDor.TK_USER)).append("\"");
        res.append(">");        
        // Text fields go inside CDATA sections, so markup characters in them need no escaping.
        if (this.alias != null) 
        	res.append("<alias><![CDATA[").append(this.alias).append("]]></alias>");       
        if (this.comment != null) 
        	res.append("<comment><![CDATA[").append(this.comment).append("]]></comment>");           
        if (this.category != null) 
        	res.append("<category><![CDATA[").append(this.category).append("]]></category>");           
        // An empty list writes no linked element, the same as null.
        if(this.linkedChannels != null && this.linkedChannels.size() > 0) {
            res.append("<linked>");
        	res.append(this.linkedChannels.get(0));
        	for(int i=1;i<this.linkedChannels.size();i++) {
        		res.append(";").append(this.linkedChannels.get(i));
        	}
            res.append("</linked>");
        }
        // definition must be set before calling; it is written without a null check.
        res.append(this.definition.toXML());
        res.append("</reading>");
        return res.toString();    
     }
	
	  /**
     * Gets the list of strings being the identifiers of linked {@link TKChannel}
     * @return {@link ArrayList} of {@link String}(each string is an identifier)
     */
    public ArrayList<String> getLinkedChannels() {
        return linkedChannels;
    }
    
    /**
     * Sets the list of channels to be linked to the current {@link TKReading}
     * @param linkedChannels {@link ArrayList} of {@link String}(each string is an identifier)
     */

    public void setLinkedChannels(ArrayList<String> linkedChannels) {
        this.linkedChannels = linkedChannels;
    }
    
    /**
     * Removes all useless instances,object referenced locally by this one
     * 
     */
    public void dispose() {
    	// definition and the numeric fields are kept.
    	this.readingId = null;
    	this.customerId = null;
    	this.alias = null;
		this.comment = null;
		this.category = null;
		this.lastModified = null;
		this.linkedChannels = null;
    }
	
	private int pictureCount;
	private int videoCount;
	private int audioCount;
	private int commentCount;
	private Date lastModified;
	private int type;
	private int rank;
	private int viewer;
	private boolean isPublic;
	private String category;
	private String comment;
	private String readingId;
	private double coverAbs;
	private String alias;
	private String customerId;
	
	private ArrayList<String> linkedChannels;
	private TKReadingDefinition definition;

}
