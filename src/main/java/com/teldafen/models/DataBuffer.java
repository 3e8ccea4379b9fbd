/*
 * Holds an ordered list of DataPoint objects together with the point and object sizes that
 * createPoint uses for new points. The factories pick those sizes per kind of data. getPoints
 * returns the live list, so callers share it. getReturnedCount reports a caller-set count, or the
 * list size while none is set.
 */
package com.teldafen.models;

import java.util.ArrayList;

public class DataBuffer
{

	/**
	 * 0 / 0d evaluates to NaN, which never equals itself, so test for it with Double.isNaN.
	 */
	public static final double INVALID_VALUE = 0 / 0d;
	private ArrayList<DataPoint> points;
	private int pointSize;
	private int objectSize;
    /**
     * -1 means unset; getReturnedCount then falls back to the list size.
     */
    private int count = -1;

    public static DataBuffer bufferForText()
	{
		return new DataBuffer(1, 1); // value size doesn't matter
	}

	public static DataBuffer bufferForBinnary()
	{
		return new DataBuffer(1, 1);// value size doesn't matter
	}

	public static DataBuffer bufferWithPointSize(int ptSize)
	{
		return new DataBuffer(ptSize, 0);// object size doesn't matter
	}

	public static DataBuffer bufferWithPointSizeAndObjectSize(int ptSize, int objSize)
	{
		return new DataBuffer(ptSize, objSize);
	}

	public DataBuffer(int pointSize, int objectSize)
	{
		this.pointSize = pointSize;
		this.objectSize = objectSize;
		points = new ArrayList<DataPoint>();
	}


	public DataPoint getPoint(int index)
	{
		return points.get(index);
	}

	/**
	 * Returns the last non-null point at or before abs, the first non-null point when all lie
	 * after abs, and null when there is none. With abscissas 1, 2 and 3 and abs 2.5 it returns the
	 * point at 2; with abs 0.5 it returns the point at 1. The scan stops at the first later point,
	 * so it needs the points in ascending order.
	 */
	public DataPoint getPointAt(double abs) {
		DataPoint res=null;
		for (DataPoint dp:points){
			if (dp==null)
				continue;

			if (res!=null && dp.getAbscissa()>abs){
				break;
			}
			res = dp;
		}
		return res;
	}

	public int getPointsCount()
	{
		return points.size();
	}

	public DataPoint createPoint() {
		return DataPoint.pointWithPointSizeAndObjectSize(pointSize, objectSize);
	}

	public void appendPoint(DataPoint pt) {
		points.add(pt);
	}

	public void appendPoints(ArrayList<DataPoint> pts) {
		points.addAll(pts);
	}

	public void appendNumericalPoint(double[] values) {
		appendPoint(DataPoint.numericalPoint(values));
	}

	public void appendObjectOfTypeAt(byte[] obj,String mime,double abs)
	{
		appendPoint(DataPoint.binaryPointWithDataAndType(abs,obj,mime));
	}

	public void appendTextAt(String text,double abs){
		appendPoint(DataPoint.textPoint(abs,text));
	}

	public ArrayList<DataPoint> getPoints() {
		return points;
	}

	public int getPointSize() {
		return pointSize;
	}

	public void setPointSize(int pointSize)
	{
		this.pointSize = pointSize;
	}

	public int getObjectSize()
	{
		return objectSize;
	}

	public void setObjectSize(int objectSize)
	{
		this.objectSize = objectSize;
	}

	public int getReturnedCount(){
		return (count<0)?getPointsCount():count;
	}

	public void setReturnedCount(int val){
		this.count = val;
	}

}
