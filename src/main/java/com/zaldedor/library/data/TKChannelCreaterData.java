package com.zaldedor.library.data;

import com.zaldedor.library.ZaldeDor;
import com.zaldedor.library.data.xml.TKBaseParser;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * A data creator provides the possibility to create several
 * channels (through {@link TKChannel} objects) in one step.
 * A revision comprises one to many channels.
 * </p>
 */
public class TKChannelCreaterData {
  //Constants for creater commands
  /** Revision of user init command */
  public static final int TK_ADDUSER_TO_SHARINGGROUP = 0;
  /** Revision of user clean command */
  public static final int TK_REMOVEUSER_FROM_SHARINGGROUP = 1;
  /** Revision of addPolicies command */
  public static final int TK_ADDPOLICIES_TO_SHARINGGROUP = 2;
  /** Revision of removeAllPoliciesOfChannel command */
  public static final int TK_REMOVEALPOLICIES_OF_SHARINGGROUP = 3;
  /** Revision of deletePolicies command */
  public static final int TK_DELETEPOLICIES_OF_SHARINGGROUP = 4;

  //Constants for empty channel cycle value
  /** Value for empty channel cycle property for all */
  public static final String TK_CURRENT_CYCLE_INFO_ALL = "All";

  /** Value for empty List of policies to delete for all */
  public static final String TK_ALL_OBJECTS = "All";

  /** Access constant for channel policy for unspecified */
  public static final int TK_CHANNEL_POLICY = 0;
  /** Access constant for channel policy for modify */
  public static final int TK_METADATA_POLICY = 1;

  /** Access constant for read */
  public static final int TK_READ_ACCESS = 0;
  /** Access constant for write */
  public static final int TK_WRITE_ACCESS = 1;
  /** Access constant for read/write */
  public static final int TK_ALL_ACCESS = 2;


  /** Channel type for numerical values */
  public static final int TK_CHANNEL_NUMERICAL = 0;
  /** Channel type for short text values */
  public static final int TK_CHANNEL_TEXTUAL = 1;
  /** Channel type for long text values */
  public static final int TK_CHANNEL_LARGE_TEXT = 2;
  /** Channel type for binary data */
  public static final int TK_CHANNEL_BINARY = 4;

  /** Filter values for defining behavior of sampling process */
  public static final int TK_NO_FILTER = 0;
  /** Returning the smallest values encountered in a given interval. */
  public static final int TK_FILTER_MIN = 1;
  /** Returning the largest values encountered in a given interval. */
  public static final int TK_FILTER_MAX = 2;
  /** Returning the latest values encountered in a given interval. */
  public static final int TK_FILTER_LAST = 3;
  /** Returning the first values encountered in a given interval. */
  public static final int TK_FILTER_FIRST = 4;
  /** Returning the most meaningful values encountered in a given interval. */
  public static final int TK_FILTER_MEANINGFUL = 5;
  /** Returning the linearly interpolated values encountered in a given interval. */
  public static final int TK_FILTER_LINEAR = 6;
  /** Returning the average of the values encountered in a given interval. */
  public static final int TK_FILTER_AVERAGE = 7;


  /** No sampling */
  public static final int TK_NO_SAMPLER = 0;
  /** Renewal of the value is only allowed with more then one active sampler. */
  public static final int TK_MODIFY_INTERVAL = 1;
  /** No change of the interval can be allowed. */
  public static final int TK_FIX_SAMPLER = 1;
  /** behavior describing if appending or head insertion of a sample can occur. */
  public static final int TK_APPEND = 0;
  /** behavior describing if insertion is cutted at start or end of defined timerange. */
  public static final int TK_CUT_END = 2;

  /** The channels created with this creater */
  private ArrayList<TKChannel> channels = new ArrayList<TKChannel>();


  /**
   * Adds a channel to the channels contained in this revision.
   * @param channel The channel to add.
   */
  public void addChannel(TKChannel channel) {
    // Null and duplicate entries are accepted; a channel added twice is written twice by toXML.
    channels.add(channel);
  }

  /**
   * Removes a channel from the channels contained in this revision.
   * @param channel The channel to remove
   */
  public void removeChannel(TKChannel channel) {
    // ArrayList.remove drops only the first match. TKChannel defines no equals here, so matching
    // is by identity, and a separately built channel with the same id is not removed.
    channels.remove(channel);
  }

  /**
   * Retrieves a channel by channelId.
   * @param  channelId The channel id of the channel to get.
   * @return           The channel to with the channelId, {@code null} if none could be found.
   */
  public TKChannel getChannel(String channelId) {
    if (channels != null) {
      for (TKChannel ch : channels) {
        // The first channel with a matching id wins. A stored channel whose channelId is null
        // throws NullPointerException here, which can happen for channels parsed from xml.
        if (ch.getChannelId().equals(channelId)) {
          return ch;
        }
      }
    }
    return null;
  }

  /**
   * Creates and adds a numerical channel with the given id and pointsize.
   * @param  channelId The id of the channel.
   * @param  pointSize The number of values per point.
   * @return           The created channel
   */
  public TKChannel addNumericalChannelWithPointSize(String channelId, int pointSize) {
    // Each add method both creates and registers the channel. It returns the channel so callers
    // can still adjust it, for example with setQuantities, before toXML is called.
    TKChannel res = TKChannel.numericalChannelWithPointSize(channelId, pointSize);
    addChannel(res);
    return res;
  }

  /**
   * Creates and adds a textual channel with the given id.
   * @param  channelId The ID of the channel.
   * @return           The created channel
   */
  public TKChannel addtextualChannel(String channelId) {
    TKChannel res = TKChannel.textualChannel(channelId);
    addChannel(res);
    return res;
  }

  /**
   * Creates and adds a Large Text channel with the given id.
   * @param  channelId The ID of the channel.
   * @return           The created Large Text channel
   */
  public TKChannel addLargeTextChannel(String channelId) {
    TKChannel res = TKChannel.largeTextChannel(channelId);
    addChannel(res);
    return res;
  }

  /**
   * Creates and adds a binary channel with the given id and mimeType.
   * @param channelId The ID of the channel.
   * @param mimeType  The mimeType of the channel.
   * @return          The created Binary channel
   */
  public TKChannel addBinaryChannelForMimeType(String channelId, String mimeType) {
    TKChannel res = TKChannel.binaryChannelForMimeType(channelId, mimeType);
    addChannel(res);
    return res;
  }

  /**
   * Returns xml representation of this object.
   * @return An xml representation
   */
  public String toXML() {
    StringBuilder res = new StringBuilder();
    // ZaldeDor's ids are read when this runs, not when channels were added, and are inserted without
    // escaping.
    res.append("<createrData customerId=\"" + ZaldeDor.TK_CUSTOMER + "\" applicationId=\"" + ZaldeDor.TK_APP + "\" userId=\"" + ZaldeDor.TK_USER + "\">");
    // Channels are written in insertion order.
    for (TKChannel ch : channels) {
      res.append(ch.toXML());
    }
    res.append("</createrData>");
    return res.toString();
  }

  /**
   * Get a ChannelCreaterData from a given string.
   * @param  xml An xml string.
   * @return     The CreaterData created from the xml.
   */
  public static TKChannelCreaterData fromXml(String xml) {
    Document d = TKBaseParser.parseXml(xml);
    // Matches channel elements at any depth, in document order; with none, the result simply has
    // no channels.
    NodeList nodes = d.getElementsByTagName("channel");
    TKChannelCreaterData res = new TKChannelCreaterData();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node n = nodes.item(i);
      res.addChannel(TKChannel.fromXml(n));
    }
    return res;
  }

}
