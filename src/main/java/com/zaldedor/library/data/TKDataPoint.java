package com.zaldedor.library.data;

import com.zaldedor.library.data.xml.TKBaseParser;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents a single point or sample of numerical values
 * as well as object values. Numerical values are decimal values.
 * A point has a defined pointsize which defines the number
 * of values within the numerical values array.<br/>
 * All values are stored in the same sequence as in the channel.<br/>
 */
public class TKDataPoint {
  /** An index used for some REST methods for undertaking various data reads. */
  private int index;
  /** An array of one ore more numerical values. */
  private double numericalValues[];
  /** The object values of this point (Textual, Large Text). */
  private ArrayList<TKObjectValue> objectValues = new ArrayList<TKObjectValue>();

  /**
   * Creates a TKDataPoint from a given xml node.
   * @param  ds   The dataset the datapoint is contained in
   * @param  node The xml node to parse the TKDataPoint from
   * @return      The parsed TKDataPoint
   */
  public static TKDataPoint fromXml(TKDataSet ds, Node node) {
    StringTokenizer tok;
    // The array is sized from the dataset, so the dataset's pointSize must already be parsed when
    // points are read.
    TKDataPoint res = new TKDataPoint(ds.getPointSize());
    String tmp;
    if ((tmp = TKBaseParser.getAttribute(node, "index")) != null) {
      res.index = Integer.parseInt(tmp);
    }
    if ((tmp = TKBaseParser.getAttribute(node, "values")) != null) {
      // Exactly pointSize space-separated tokens are consumed. With pointSize 2, "1.5 2 3" gives
      // {1.5, 2.0}; extra tokens are ignored, and too few throw NoSuchElementException.
      tok = new StringTokenizer(tmp, " ");
      for (int i = 0; i < res.numericalValues.length; i++) {
        res.numericalValues[i] = Double.parseDouble(tok.nextToken());
      }
    }
    //object values are the child nodes
    NodeList objs = node.getChildNodes();
    // Every child node, in document order, becomes an object value; in DOM that includes text
    // nodes between elements.
    for (int i = 0; i < objs.getLength(); i++) {
      res.objectValues.add(TKObjectValue.fromXml(ds, objs.item(i)));
    }
    return res;
  }

  /**
   * Constructor creating a data point with the given
   * point size. The point size defines the number
   * of values within the numerical values array.
   * @param  pointSize Number of numerical values per point
   */
  public TKDataPoint(int pointSize) {
    // A point size of zero gives an empty array; a negative one throws NegativeArraySizeException.
    numericalValues = new double[pointSize];
  }

  /**
   * @return the index
   */
  public int getIndex() {
    return index;
  }
  /**
   * @param index the index to set
   */
  public void setIndex(int index) {
    this.index = index;
  }
  /**
   * @return the numericalValues
   */
  public double[] getNumericalValues() {
    return numericalValues;
  }
  /**
   * @param numericalValues the numericalValues to set
   */
  public void setNumericalValues(double[] numericalValues) {
    // The length is not checked against the dataset's pointSize.
    this.numericalValues = numericalValues;
  }
  /**
   * @return the objectValues
   */
  public ArrayList<TKObjectValue> getObjectValues() {
    return objectValues;
  }
  /**
   * @param objectValues the objectValues to set
   */
  public void setObjectValues(ArrayList<TKObjectValue> objectValues) {
    this.objectValues = objectValues;
  }
}
