package com.zaldedor.library.data;

import com.zaldedor.library.data.xml.TKBaseParser;

import org.w3c.dom.Node;

/**
 * <p>
 * A billing plan describes contractual conditions of the registered customer.
 * </p><p>
 * The available values for the type parameter are:
 * </p><pre>
 * 0=price/month (other: price relative to units granted)
 * 1=price/contract limited in months (other: price relative to units granted)
 * 2=price per unit (price/month; units granted = minimum granted units/month)
 * </pre>
 * <p>
 * There is a special meaning for the unitsGranted and price parameter:
 * </p><p>
 * In case the unit type is <em>not</em> price/unit,
 * units granted represent the value of granted
 * units to which you must obtain a minimum amount of calculation cost per month resp. contract.
 * For example units granted = 100000, price = 60.00 means
 * that if you use only half of the units granted it will be
 * charged 60.00.
 * </p><p>
 * However if you consume units exceeding units granted you will be charged
 * the corresponding unit cents. (calculationCent/unit).
 * </p><p>
 * In case the unit type is price/unit
 * there is no minimum amount to pay and the unitsGranted is usually set to
 * 1.
 * </p>
 *
 * @see TKBillingPlanInstance
 */
public class TKBillingPlan {
  /** Id, which identifies the tariff pack uniquely in the connected system. */
  private String planId;
  /** Type of tarrif: 0=price/month ; 1=price/contract or cancellation period ; 2=price/unit */
  private int type;
  /** Price of the tariff. */
  private double price;
  /** Units granted of the tariff per cycle */
  private double unitsGranted;
  /** {@code true} when tariff is available to invite new customer */
  private boolean available;
  
  /**
   * Release memory held by this object.
   */
  public void dispose() {
    // Only the id reference is cleared; type, price, unitsGranted and available keep their values.
    planId = null;
  }
  
  /**
   * Create a billing plan from a given node.
   * @param  node A node.
   * @return      The billing plan defined within the node.
   */
  public static TKBillingPlan fromXml(Node node) {
    // Every attribute is optional: when getAttribute yields null, the field keeps its Java default
    // (null, 0, 0.0 or false).
    String tmp;
    TKBillingPlan res = new TKBillingPlan();
    if ((tmp = TKBaseParser.getAttribute(node, "id")) != null) {
      res.setPlanId(tmp);
    }
    if ((tmp = TKBaseParser.getAttribute(node, "type")) != null) {
      // Non-integer text such as "1.0" throws NumberFormatException and aborts the whole plan.
      res.setType(Integer.parseInt(tmp));
    }
    if ((tmp = TKBaseParser.getAttribute(node, "price")) != null) {
      // Double.parseDouble accepts forms like "60.00" or "1e5"; anything non-numeric throws
      // NumberFormatException.
      res.setPrice(Double.parseDouble(tmp));
    }    
    if ((tmp = TKBaseParser.getAttribute(node, "unitsGranted")) != null) {
      res.setUnitsGranted(Double.parseDouble(tmp));
    }
    if ((tmp = TKBaseParser.getAttribute(node, "available")) != null) {
      // Boolean.parseBoolean never throws: only "true" in any letter case gives true, and every
      // other text gives false.
      res.setAvailable(Boolean.parseBoolean(tmp));
    }
    return res;
  }
  
  /**
   * @return the planId
   */
  public String getPlanId() {
    return planId;
  }
  /**
   * @param planId the planId to set
   */
  public void setPlanId(String planId) {
    this.planId = planId;
  }
  /**
   * @return the type
   */
  public int getType() {
    return type;
  }
  /**
   * @param type the type to set
   */
  public void setType(int type) {
    this.type = type;
  }
  /**
   * @return the price
   */
  public double getPrice() {
    return price;
  }
  /**
   * @param price the price to set
   */
  public void setPrice(double price) {
    this.price = price;
  }
  /**
   * @return the unitsGranted
   */
  public double getUnitsGranted() {
    return unitsGranted;
  }
  /**
   * @param unitsGranted the unitsGranted to set
   */
  public void setUnitsGranted(double unitsGranted) {
    this.unitsGranted = unitsGranted;
  }
  /**
   * @return the available
   */
  public boolean isAvailable() {
    return available;
  }
  /**
   * @param available the available to set
   */
  public void setAvailable(boolean available) {
    this.available = available;
  }
}
