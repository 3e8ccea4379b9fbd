/*
 * Holds one sample: a numeric vector whose first entry is the abscissa, optionally paired with
 * text or a binary payload and its MIME type. Static factories size the values array from
 * pointSize and fill in the abscissa. A binary payload can be held directly or fetched lazily by
 * getBinary from a channel id kept in text.
 */
package com.teldafen.models;

import com.teldafen.models.DB.FileManager;

 public class DataPoint {

     private String mimeType;
     private String text=null;
     private byte[] binary=null;

     /**
      * Length of values as set by the factories; dataPointToString walks this many entries.
      */
     private int pointSize=0;
    /**
     * Set to 0 by the numerical factories and to 1 by the text and binary ones.
     */
    private int objectSize=0;
    private double[] values=null;
     private int pointIndex=0;


    private DataPoint() {
    }

    /**
     * Every other factory goes through here, and values starts as ptSize zeros. Callers that later
     * use getAbscissa or dataPointToString need ptSize of at least 1, since both read values[0].
     */
    public static DataPoint pointWithPointSizeAndObjectSize(int ptSize, int objSize) {
       DataPoint res=new DataPoint();
        res.pointSize=ptSize;
        res.objectSize=objSize;
        res.values=new double[res.pointSize];
            return res;
    }

    public static DataPoint numericalPointOfSize(int ptSize)
    {
        return pointWithPointSizeAndObjectSize(ptSize,0);
    }

    public static DataPoint binaryPointWithDataAndType(double abs,byte[] obj, String mime)
    {
        DataPoint res = pointWithPointSizeAndObjectSize(1, 1);
        res.binary=obj;

            res.mimeType=mime;
                  res.values[0]=abs;
        return res;
    }

     /**
      * No bytes are kept here. The channelId is stored in text, and because mime is set too,
      * getBinary later loads the payload through FileManager from the abscissa and this id.
      */
     public static DataPoint binaryPointWithTypeLoadedFrom(double abs, String mime,String channelId) {
         DataPoint res = pointWithPointSizeAndObjectSize(1, 1);
         res.values[0] = abs;
         res.binary = null;

             res.mimeType = mime;
                   res.text=channelId;
         return res;

     }


     public static DataPoint textPoint(double abs,String text) {
        DataPoint res =pointWithPointSizeAndObjectSize(1,1);
        res.text = text;
         res.values[0]=abs;
        return res;
    }

    /**
     * Copies vals into the fresh array, so later writes to the caller's array don't reach this
     * point.
     */
    public static DataPoint numericalPoint(double[] vals)
    {
        DataPoint res=pointWithPointSizeAndObjectSize(vals.length,0);
       System.arraycopy(vals, 0, res.values, 0, vals.length);
      return res;
    }

    /**
     * Example: values {2.0, 5.5} with text "a" gives "(2.0, 5.5, a)". A binary payload adds only
     * its length, never its bytes.
     */
    public String dataPointToString()
    {
       StringBuilder res= new StringBuilder();
        res.append("("+String.valueOf(values[0]));
        for (int i=1;i<pointSize;i++)
        {
            res.append(", "+values[i]);
        }
        if (text!=null)
        {
            res.append(", "+text);
        }
        if (binary!=null)
        {
            res.append(", BinaryValueLength="+String.valueOf(binary.length));
        }
        res.append(")");
        return res.toString();
    }


public int getPointSize()
{
    return  pointSize;
}

    public int getObjectSize()
    {
        return objectSize;
    }

    /**
     * Returns the internal array itself, so writes through it change this point.
     */
    public double[] getValues() {
        return values;
    }

    public void setValues(double[] values) {
        this.values = values;
    }

    public byte[] getBinary() {

        // Lazy path, taken only when no bytes are held and both MIME type and text are set. The
        // loaded bytes are returned but not stored, so each call loads again.
        if (binary==null && getMimeType()!=null &&  getText()!=null)
        {
            return  FileManager.loadFile(getAbscissa(), getText());
        }

        return binary;
    }

    public void setBinary(byte[] binary) {
        this.binary = binary;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }


    public double getAbscissa()
    {
        return values[0];
    }

    public int getPointIndex() {
        return pointIndex;
    }

    public void setPointIndex(int val) {
        this.pointIndex = val;
    }}
