package com.zaldedor.library.data;

import com.zaldedor.library.data.xml.TKBaseParser;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * This enumerates the account status as numerical values.
 */
public enum TKAccountStatus {
  /** Status unknown. */
  UNKNOWN,
  /** Account not activated. */
  NOT_ACTIVATED,
  /** Account activated. */
  ACTIVATED;
  
  /**
   * Get account status from given xml data.
   * @param  xml The status xml.
   * @return     The status matching this xml, {@code null} if none could be parsed.
   */
  public static TKAccountStatus fromXml(String xml) {
    // A non-numeric or absent message throws NumberFormatException from Integer.valueOf below
    // instead of returning null.
    Document d = TKBaseParser.parseXml(xml);
    TKAccountStatus status = null;
    NodeList statusNode = d.getElementsByTagName("success");
    String msgString = TKBaseParser.getAttribute(statusNode.item(0), "message");
    int msg = Integer.valueOf(msgString);
    // Only codes 0, 1 and 2 are mapped; any other integer matches no case and leaves status null,
    // as the method contract states.
    switch (msg) {
      case 0: {
        status = UNKNOWN;
        break;
      }
      case 1: {
        status = NOT_ACTIVATED;
        break;
      }
      case 2: {
        status = ACTIVATED;
        break;
      }
    }
    return status;
  }
}
