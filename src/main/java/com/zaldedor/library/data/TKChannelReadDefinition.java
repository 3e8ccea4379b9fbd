package com.zaldedor.library.data;

import com.zaldedor.library.data.xml.TKBaseParser;

import org.w3c.dom.Node;

/**
 * This is a link referencing and unambiguously defining a TKChannel.
 */
public class TKChannelReadDefinition {
  /** The channel which to be read */
  private TKChannel channel;
  /** One of
   *  TK_NO_FILTER,
   *  TK_FILTER_MIN,
   *  TK_FILTER_MAX,
   *  TK_FILTER_LAST,
   *  TK_FILTER_FIRST,
   *  TK_FILTER_MEANINGFUL,
   *  TK_FILTER_LINEAR,
   *  TK_FILTER_AVERAGE
   */
  private int filter;

  /**
   * Creates a definition for a channel with the given filter
   * @param  channel The channel to define
   * @param  filter  The filter for the definition
   * @return         The created channel definition
   */
  public static TKChannelReadDefinition definitionForChannelWithFilter(TKChannel channel, int filter) {
    TKChannelReadDefinition res = new TKChannelReadDefinition();
    res.channel = channel;
    res.filter = filter;
    return res;
  }

  /**
   * Create a definition from a given node.
   * @param  node A node.
   * @return      The definition defined in the node.
   */
  public static TKChannelReadDefinition fromXml(Node node) {
    TKChannelReadDefinition res = new TKChannelReadDefinition();
    String tmp;
    // The parsed channel carries only its fully qualified id; channelId, type and pointSize stay
    // at defaults.
    res.channel = new TKChannel();
    if ((tmp = TKBaseParser.getAttribute(node, "dataId")) != null) {
      res.channel.setFullyQualifiedChannelId(tmp);
    }
    if ((tmp = TKBaseParser.getAttribute(node, "filter")) != null) {
      // When the attribute is absent, filter stays 0, the value of TK_NO_FILTER.
      res.filter = Integer.parseInt(tmp);
    }
    return res;
  }

  /**
   * @return the channel
   */
  public TKChannel getChannel() {
    return channel;
  }

  /**
   * @return the filter
   */
  public int getFilter() {
    return filter;
  }

  /**
   * Returns xml representation of this definition.
   * @return An xml representation
   */
  public String toXML() {
    // After dispose() channel is null and this throws NullPointerException. A channel with neither
    // id set writes the text "null" through string concatenation.
    return "<datas dataId=\"" + channel.getFullyQualifiedChannelId() + "\" filter=\"" + filter + "\"/>";
  }

  /**
   * Release memory held by this object.
   */
  public void dispose() {
    // The definition is unusable for toXML afterwards.
    channel = null;
  }

}
