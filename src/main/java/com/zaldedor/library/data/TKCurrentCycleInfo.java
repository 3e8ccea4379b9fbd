package com.zaldedor.library.data;

import com.zaldedor.library.data.xml.TKBaseParser;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This object gives detailed information on parameters of the billing cycle of a customer.
 */
public class TKCurrentCycleInfo {
  /** Current billing date */
  private Date billingDate;
  /** Remaining amount of units [0.0 - 1.0] of billing unit available after calculation */
  private double remainingRatio;
  /** Value of total usage of customer during billing cycle */
  private double totalUsge;
  /** Amount units of the tarif plan available for the customer */
  private double usageAllowed;
  
  /**
   * Release memory held by this object.
   */
  public void dispose() {
    // Only the date reference is cleared; the numeric fields keep their values.
    billingDate = null;
  }

  /**
   * Create a cycle info from an xml node.
   * @param  node An xml node.
   * @return      A cycle info defined within the node.
   */
  public static TKCurrentCycleInfo fromXml(Node node) {
    String tmp;
    TKCurrentCycleInfo res = new TKCurrentCycleInfo();
    // The attribute name is matched literally as spelled here, so the incoming xml must use this
    // exact name or billingDate stays null.
    if ((tmp = TKBaseParser.getAttribute(node, "billinbDate")) != null) {
      // Seconds, possibly fractional, are converted to epoch milliseconds; for example "10.25"
      // gives 10250 ms.
      res.setBillingDate(new Date((long)(Double.parseDouble(tmp) * 1000)));
    }
    if ((tmp = TKBaseParser.getAttribute(node, "remainingRatio")) != null) {
      // No range check: values outside 0.0 to 1.0 are stored as given.
      res.setRemainingRatio(Double.parseDouble(tmp));
    }
    if ((tmp = TKBaseParser.getAttribute(node, "totalUsage")) != null) {
      res.setTotalUsge(Double.parseDouble(tmp));
    }
    if ((tmp = TKBaseParser.getAttribute(node, "usageAllowed")) != null) {
      res.setUsageAllowed(Double.parseDouble(tmp));
    }
    return res;
  }

  /**
   * Create a cycle info from an xml string.
   * @param  xml An xml string.
   * @return     The cycle info created from the first buyer element of the xml.
   */
  public static TKCurrentCycleInfo fromXml(String xml) {
    Document d = TKBaseParser.parseXml(xml);
    // item(0) returns null when there is no buyer element, and that null is passed on to
    // fromXml(Node).
    Node node = d.getElementsByTagName("buyer").item(0);
    return fromXml(node);
  }

  /**
   * @return the billingDate
   */
  public Date getBillingDate() {
    return billingDate;
  }
  /**
   * @param billingDate the billingDate to set
   */
  public void setBillingDate(Date billingDate) {
    this.billingDate = billingDate;
  }
  /**
   * @return the remainingRatio
   */
  public double getRemainingRatio() {
    return remainingRatio;
  }
  /**
   * @param remainingRatio the remainingRatio to set
   */
  public void setRemainingRatio(double remainingRatio) {
    this.remainingRatio = remainingRatio;
  }
  /**
   * @return the totalUsge
   */
  public double getTotalUsge() {
    return totalUsge;
  }
  /**
   * @param totalUsge the totalUsge to set
   */
  public void setTotalUsge(double totalUsge) {
    this.totalUsge = totalUsge;
  }
  /**
   * @return the usageAllowed
   */
  public double getUsageAllowed() {
    return usageAllowed;
  }
  /**
   * @param usageAllowed the usageAllowed to set
   */
  public void setUsageAllowed(double usageAllowed) {
    this.usageAllowed = usageAllowed;
  }


}
