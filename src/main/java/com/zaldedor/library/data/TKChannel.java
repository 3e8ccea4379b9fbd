package com.zaldedor.library.data;

import com.zaldedor.library.ZaldeDor;
import com.zaldedor.library.data.xml.TKBaseParser;

import java.util.StringTokenizer;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * A channel is an information repository.
 * There are numerical, textual, large text and binary channels.
 * </p><p>
 * A channel always has its absolute path that is automatically derived from the data
 * provided when creating the channel: {@link com.zaldedor.library.ZaldeDor#TK_CUSTOMER}, {@link com.zaldedor.library.ZaldeDor#TK_USER},
 * {@link com.zaldedor.library.ZaldeDor#TK_APP} and the channel id (channelId) given here within the object.
 * Trying to build a channel object manually which is supposed to reference an already existing
 * channel it is essential to build the fullyQualifiedChannelId matching an existing channel.
 * </p>
 */
public class TKChannel {
  /** Channel type for numerical values */
  public static final int TK_CHANNEL_NUMERICAL = 0;
  /** Channel type for short text values */
  public static final int TK_CHANNEL_TEXTUAL = 1;
  /** Channel type for long text values */
  public static final int TK_CHANNEL_LARGE_TEXT = 2;
  /** Channel type for binary data */
  public static final int TK_CHANNEL_BINARY = 4;

  /** MimeType for binary channels */
  private String mimeType;

  /** The channel type of this channel */
  private int channelType;

  /** The id to be given when creating a channel */
  private String channelId;

  /** The number of values per point */
  private int pointSize;

  /** The application id this channel belongs to */
  private String appId;

  /**
   * When retrieving a channel object it will be created with this variable
   * and therefore always know its fully qualified channel name.
   */
  public String fullyQualifiedChannelId;

  /** Quantities to be assigned to values of a channel. */
  private String[] quantities;

  /**
   * Creates a new numerical channel with the given id and pointsize.
   * @param  channelId The id of the channel.
   * @param  pointSize The number of values per point.
   * @return           A created channel.
   */
  public static TKChannel numericalChannelWithPointSize(String channelId, int pointSize) {
    // Factories set only id, point size and type; quantities, mimeType, appId and
    // fullyQualifiedChannelId start out null.
    TKChannel res = new TKChannel();
    res.channelId = channelId;
    res.pointSize = pointSize;
    res.channelType = TK_CHANNEL_NUMERICAL;
    return res;
  }

  /**
   * Creates a new textual channel with the given id.
   * @param  channelId The ID of the channel.
   * @return           The created channel.
   */
  public static TKChannel textualChannel(String channelId) {
    TKChannel res = new TKChannel();
    res.channelId = channelId;
    // Textual, large text and binary channels always carry exactly one value per point.
    res.pointSize = 1;
    res.channelType = TK_CHANNEL_TEXTUAL;
    return res;
  }

  /**
   * Creates a new Large Text channel with the given id.
   * @param  channelId The ID of the channel.
   * @return           The created Large Text channel.
   */
  public static TKChannel largeTextChannel(String channelId) {
    TKChannel res = new TKChannel();
    res.channelId = channelId;
    res.pointSize = 1;
    res.channelType = TK_CHANNEL_LARGE_TEXT;
    return res;
  }
  
  /**
   * Creates a new binary channel with the given id for the given mimeType.
   * @param channelId The ID of the channel.
   * @param mimeType  The mimeType of the channel.
   * @return          The created Binary channel.
   */
  public static TKChannel binaryChannelForMimeType(String channelId, String mimeType) {
	TKChannel res = new TKChannel();
	res.channelId = channelId;
	res.pointSize = 1;
	res.channelType = TK_CHANNEL_BINARY;
	res.mimeType = mimeType;
	return res;
  }

  /**
   * Returns xml representation of this object.
   * @return An xml representation
   */
  public String toXML() {
    // Values are concatenated without XML escaping, so ids, quantities and mime types must not
    // contain quotes, "<" or "&".
    StringBuilder res = new StringBuilder();
    res.append("<channel>");
    res.append("<property name=\"DataId\" value=\"" + channelId + "\"/>");
    res.append("<property name=\"DataPointSize\" value=\"" + pointSize + "\"/>");
    if (quantities != null && quantities.length > 0) {
    	StringBuilder tmp = new StringBuilder();
    	// Each quantity gets a trailing ";", so {"m","s"} becomes "m;s;". fromXml splits with
    	// StringTokenizer, which drops empty tokens, so an empty quantity does not survive a round
    	// trip: {"a","","b"} comes back as {"a","b"}.
    	for (String q : quantities) {
    		tmp.append(q).append(";");
    	}
    	res.append("<property name=\"Quantities\" value=\"" + tmp + "\"/>");
    }
    // The DataType codes written here are not all the TK_CHANNEL_* values: textual writes 6 and
    // large text writes 5, while numerical (0) and binary (4) match. fromXml maps these codes
    // back to the TK_CHANNEL_* values.
    switch (channelType) {
      case TK_CHANNEL_NUMERICAL:
      {
        res.append("<property name=\"DataType\" value=\"" + TK_CHANNEL_NUMERICAL + "\"/>");
        res.append("<property name=\"DataTypeName\" value=\"Numerical\" />");
        break;
      }
      case TK_CHANNEL_TEXTUAL:
      {
        res.append("<property name=\"DataType\" value=\"6\"/>");
        res.append("<property name=\"DataTypeName\" value=\"Strings\" />");
        res.append("<property name=\"DataObjectSize\" value=\"1\" />");
        break;
      }
      case TK_CHANNEL_LARGE_TEXT:
      {
        res.append("<property name=\"DataType\" value=\"5\"/>");
        res.append("<property name=\"DataTypeName\" value=\"Textual\"/>");
        res.append("<property name=\"DataObjectSize\" value=\"1\"/>");
        break;
      }
      case TK_CHANNEL_BINARY:
      {
        res.append("<property name=\"DataType\" value=\"4\"/>");
        res.append("<property name=\"DataTypeName\" value=\"Binary\"/>");
        res.append("<property name=\"DataObjectSize\" value=\"1\"/>");
        if (this.mimeType != null) {
          res.append("<property name=\"mimeType\" value=\"" + mimeType + "\"/>");
        }
        break;
      }
      // An unrecognised channelType writes only id, point size and quantities, with no type
      // properties.
      default: break;
    }
    res.append("</channel>");
    return res.toString();
  }


  /**
   * Create a channel from a given node.
   * @param  n A node.
   * @return   A channel defined within the node.
   */
  public static TKChannel fromXml(Node n) {
    TKChannel res = new TKChannel();
    // Taking the id from "dataId" means getFullyQualifiedChannelId returns the server's value
    // instead of building one locally.
    res.fullyQualifiedChannelId = TKBaseParser.getAttribute(n, "dataId");
    res.channelId = TKBaseParser.getAttribute(n, "id");
    res.appId = TKBaseParser.getAttribute(n, "app");
    NodeList props = n.getChildNodes();
    Node prop;
    String value, name;
    StringTokenizer tok;
    // Only the four property names below are read; others are ignored, and a repeated name
    // overwrites the earlier value.
    for (int i = 0; i < props.getLength(); i++) {
      prop = props.item(i);
      name = TKBaseParser.getAttribute(prop, "name");
      value = TKBaseParser.getAttribute(prop, "value");
      if ("DataType".equals(name)) {
        // The server codes 6 and 5 are mapped to TK_CHANNEL_TEXTUAL and TK_CHANNEL_LARGE_TEXT.
        int type = Integer.parseInt(value);
        res.channelType = type == 6 ? TK_CHANNEL_TEXTUAL : type == 5 ? TK_CHANNEL_LARGE_TEXT : type;
      } else if ("Quantities".equals(name)) {
    	  // Separator matches the trailing-";" format written by toXML.
    	  tok = new StringTokenizer(value, ";");
    	  res.quantities = new String[tok.countTokens()];
    	  for (int j = 0; j < res.quantities.length; j++) {
    		  res.quantities[j] = tok.nextToken();
    	  }
      } else if ("DataPointSize".equals(name)) {
        res.pointSize = Integer.parseInt(value);
      } else if ("mimeType".equals(name)) {
        res.mimeType = value;
      }
    }
    return res;
  }

  /**
   * @return the fullyQualifiedChannelId
   */
  public String getFullyQualifiedChannelId() {
    // The id is built lazily and cached: once set, later changes to channelId or to ZaldeDor's values
    // no longer affect it.
    if (fullyQualifiedChannelId != null) {
      return fullyQualifiedChannelId;
    } else {
      if (channelId != null) {
        // For example, customer "c", user "u", app "a" and channelId "temp" give "c@@u@@a@@temp".
        // While channelId is null nothing is cached and null is returned.
        fullyQualifiedChannelId = ZaldeDor.TK_CUSTOMER + "@@" + ZaldeDor.TK_USER + "@@" + ZaldeDor.TK_APP + "@@" + channelId;
      }
      return fullyQualifiedChannelId;
    }
  }

  /**
   * Sets the fullyQualifiedChannelId.
   * @param fullyQualifiedChannelId The fullyQualifiedChannelId to set.
   */
  public void setFullyQualifiedChannelId(String fullyQualifiedChannelId) {
    this.fullyQualifiedChannelId = fullyQualifiedChannelId;
  }

  /**
   * @return the channelId
   */
  public String getChannelId() {
    return channelId;
  }

  /**
   * @param channelId the channelId to set
   */
  public void setChannelId(String channelId) {
    this.channelId = channelId;
  }

  /**
   * @return the channelType
   */
  public int getChannelType() {
    return channelType;
  }

  /**
   * @param channelType the channelType to set
   */
  public void setChannelType(int channelType) {
    this.channelType = channelType;
  }
  /**
   * @return the pointSize
   */
  public int getPointSize() {
    return pointSize;
  }
  /**
   * @param pointSize the pointSize to set
   */
  public void setPointSize(int pointSize) {
    this.pointSize = pointSize;
  }

  /**
   * @return the mimeType
   */
  public String getMimeType() {
    return mimeType;
  }

  /**
   * @param mimeType the mimeType to set
   */
  public void setMimeType(String mimeType) {
    this.mimeType = mimeType;
  }

  /**
   * @return the appId
   */
  public String getAppId() {
    return appId;
  }

  /**
   * @param appId the appId to set
   */
  public void setAppId(String appId) {
    this.appId = appId;
  }

  /**
   * @return the quantities per value (may be {@code null})
   */
  public String[] getQuantities() {
	  return quantities;
  }

  /**
   * @param quantities the quantities per value
   */
  public void setQuantities(String[] quantities) {
	this.quantities = quantities;
  }

}
