package com.zaldedor.library.data;

import com.zaldedor.library.data.xml.TKBaseParser;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents a collection of a various number of {@link TKDataPoint}
 * per channel.
 * A {@link TKDataPoint} always contains a multiple of values for the targeted channel
 * according to the interface pointsize.
 */
public class TKDataSet {
  /** Number of data points (samples) within this dataset */
  private int count;
  /** Width of the samples in numerical values */
  private int pointSize;
  /** Width of the samples in object values */
  private int objectSize;
  /** All object types indexed by global index. */
  private String[] objectTypes;
  /** The points available in this dataset. */
  private ArrayList<TKDataPoint> points = new ArrayList<TKDataPoint>();

  /**
   * Convert an xml string to a TKDataSet.
   * @param  xml An xml string.
   * @return     The TKDataSet reprented by the first dataset element of the xml.
   */
  public static TKDataSet fromXml(String xml) {
    // item(0) returns null when there is no dataset element, and that null is passed on to
    // fromXml(Node).
    Document d = TKBaseParser.parseXml(xml);
    Node dsNode = d.getElementsByTagName("dataset").item(0);
    return fromXml(dsNode);
  }

  /**
   * Convert an xml node to a TKDataSet.
   * @param  dsNode An xml node.
   * @return        The TKDataSet reprented by the node.
   */
  public static TKDataSet fromXml(Node dsNode) {
    TKDataSet res = new TKDataSet();
    String tmp;
    // Counts are parsed first because objectTypes is sized from them and every point reads
    // pointSize from this dataset.
    if ((tmp = TKBaseParser.getAttribute(dsNode, "count")) != null) {
      res.count = Integer.parseInt(tmp);
    }
    if ((tmp = TKBaseParser.getAttribute(dsNode, "pointSize")) != null) {
      res.pointSize = Integer.parseInt(tmp);
    }
    if ((tmp = TKBaseParser.getAttribute(dsNode, "objectSize")) != null) {
      res.objectSize = Integer.parseInt(tmp);
    }
    if ((tmp = TKBaseParser.getAttribute(dsNode, "objectTypes")) != null) {
      // Length is pointSize + objectSize - 1; for example pointSize 2 and objectSize 3 give 4
      // types. Fewer tokens throw NoSuchElementException, and with both sizes 0 the length is -1
      // and allocation throws.
      res.objectTypes = new String[res.pointSize + res.objectSize - 1];
      StringTokenizer tok = new StringTokenizer(tmp, ";");
      for (int i = 0; i < res.objectTypes.length; i++) {
        res.objectTypes[i] = tok.nextToken();
      }
    }
    NodeList points = dsNode.getChildNodes();
    // Every child node becomes a point, in document order; points parse against this partially
    // built dataset.
    for (int i = 0; i < points.getLength(); i++) {
      Node n = points.item(i);
      res.addPoint(TKDataPoint.fromXml(res, n));
    }
    return res;
  }

  /** Private Constructor. */
  private TKDataSet() {
    // Instances are created only through fromXml.
    super();
  }

  /**
   * @return the pointSize
   */
  public int getPointSize() {
    return pointSize;
  }

  /**
   * @return the objectSize
   */
  public int getObjectSize() {
    return objectSize;
  }
  /**
   * @return the number of data points given for this dataset
   */
  public int getCount() {
    return count;
  }

  /**
   * @return the object types ordered by index
   */
  public String[] getObjectTypes() {
    return objectTypes;
  }

  /**
   * @param pt the point to add to this dataset
   */
  public void addPoint(TKDataPoint pt) {
    points.add(pt);
  }

  /**
   * @return the points with index
   */
  public ArrayList<TKDataPoint> getPoints() {
    return points;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // count is the declared value and points.size() is the parsed number, so the two can differ.
    sb.append("DataSet: Count=").append(this.getCount()).append(" / ").append(this.points.size()).append("\n");
    for (TKDataPoint pt : points) {
      sb.append(" * ").append(pt.toString()).append("\n");
    }
    return sb.toString();
  }

}
