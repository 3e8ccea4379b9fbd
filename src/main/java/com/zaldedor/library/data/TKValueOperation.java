package com.zaldedor.library.data;

import com.zaldedor.library.ZaldeDor;

import java.util.ArrayList;

/**
 * One operation on one channel. It carries numerical values, optionally paired with textual ones,
 * plus from/to bounds for modify and cut.
 */
public class TKValueOperation {
	/**
	 * Maximum number of points (values) per message
	 */
	public static int MAX_NUMERICAL_VALUES = 10000;
	
	public static int MAX_TEXTUAL_VALUES = 1000;
	
	/**
	 * <p>Builds a new instance for a given operation
	 * @param operation int operation (0 append, 1 modify, 2 cut end)
	 * @param channelId {@link String} the identifier of the channel on which the operation is to be done
	 * @return {@link TKValueOperation} prepared
	 */
	public static TKValueOperation buildOperationForChannel(int operation, String channelId) {
		TKValueOperation res = new TKValueOperation();
		res.channelId = channelId;
        res.operation = operation;
        // numericalValues always exists after a factory call, so the add methods need no null
        // check for it. textualValues is created on the first text point.
        res.numericalValues = new ArrayList<Double>();
		return res;
	}
	
	/**
	 * <p>Builds a new instance for an append operation
	 * @param channelId {@link String} the identifier of the channel on which the operation is to be done
	 * @return {@link TKValueOperation} prepared
	 */
	public static TKValueOperation buildAppendOperationForChannel(String channelId) {
		return TKValueOperation.buildOperationForChannel(ZaldeDor.TK_APPEND, channelId);
	}
	
	/**
	 * <p>Builds a new instance for a modify operation
	 * @param channelId {@link String} the identifier of the channel on which the operation is to be done
	 * @return {@link TKValueOperation} prepared
	 */
	public static TKValueOperation buildModifyOperationForChannelFromTo(String channelId, double start, double end) {
		TKValueOperation res = TKValueOperation.buildOperationForChannel(ZaldeDor.TK_MODIFY_INTERVAL, channelId);
		res.from = start;
		res.to = end;
		return res;
	}
	
	/**
	 * <p>Builds a new instance for a cut end operation
	 * @param channelId {@link String} the identifier of the channel on which the operation is to be done
	 * @return {@link TKValueOperation} prepared
	 */
	public static TKValueOperation buildCutEndOperationForChannelCutAt(String channelId, double cutAt) {
		TKValueOperation res = TKValueOperation.buildOperationForChannel(ZaldeDor.TK_CUT_END, channelId);
		// Only from is set; to stays 0.
		res.from = cutAt;
		return res;
	}
	
	public void addTextualPointAtAbscissa(String comment, double date) {
        // Worked example: with MAX_TEXTUAL_VALUES 1000, the 1001st call sets full and still adds
        // its point; the 1002nd call throws.
        if (this.countPoints == MAX_TEXTUAL_VALUES) {
            this.full = true;
        } 
        else if (this.countPoints > MAX_TEXTUAL_VALUES) {
            throw new RuntimeException("Max number points per message reached.");
        }
        if(this.textualValues == null) {
        	this.textualValues = new ArrayList<String>();
        }
        // The abscissa goes into numericalValues, so entry i of both lists describes the same
        // point.
        this.numericalValues.add(Double.valueOf(date));
        if(this.textualValues == null) {
        	this.textualValues = new ArrayList<String>();
        }
        this.textualValues.add(comment);
        this.countPoints += 1;
	}
	
	/**
	 * countPoints grows by one per call whatever the array length, and the limit is checked
	 * against that count.
	 */
	public void addNumericalValues(double[] values) {
        if (this.countPoints == MAX_NUMERICAL_VALUES) {
            this.full = true;
        } 
        else if (this.countPoints > MAX_NUMERICAL_VALUES) {
            throw new RuntimeException("Max number points per message reached.");
        }
        for(int i=0;i<values.length;i++)
        	this.numericalValues.add(Double.valueOf(values[i]));
        this.countPoints += 1;
	}
	
	public String toXML() {
		StringBuilder res = new StringBuilder();
		res.append("<channel operation=\"").append(operation).append("\" applicationId=\"");
		   res.append(ZaldeDor.TK_APP).append("\" channelId=\"").append(this.channelId).append("\"");
		if(this.operation != ZaldeDor.TK_APPEND)
			res.append(" from=\"").append(this.from).append("\" to=\"").append(this.to).append("\"");
		if(this.numericalValues != null && this.numericalValues.size() > 0) {
            res.append(" values=\"");
            // Values are space-separated with a trailing space, e.g. [1.0, 2.5] gives values="1.0
            // 2.5 ".
            for (double val : this.numericalValues){
                res.append(val).append(" ");
            }
            res.append("\"");           
		}
		res.append(">");
        if(this.textualValues != null) {
            for(String comment : this.textualValues){
                res.append("<comments><![CDATA[").append(comment).append("]]></comments>");
            }
        }
        // TK_USER is written as the element's text, after the comments.
        res.append(ZaldeDor.TK_USER);
        res.append("</channel>");
        return res.toString();
	}
	
    /**
     * Removes all useless instances,object referenced locally by this one
     */
    public void dispose() {
    	this.channelId = null;
        this.numericalValues = null;
        this.textualValues = null;
    }
	
	/**
	 * Getters/Setters
	 * @return the channelId
	 */
	public String getChannelId() {
		return this.channelId;
	}

	/**
	 * Getters/Setters
	 * @param channelId {@link String} the channelId to set
	 */
	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}
	
	/**
	 * Getters/Setters
	 * @return int operation to execute
	 */
	public int getOperation() {
		return this.operation;
	}
	
	/**
	 * Getters/Setters
	 * @param operation int operation to execute
	 */
	public void setOperation(int operation) {
		this.operation = operation;
	}

	/**
	 * Getters/Setters
	 * @return the from
	 */
	public double getFrom() {
		return this.from;
	}

	/**
	 * Getters/Setters
	 * @param from the from to set
	 */
	public void setFrom(double from) {
		this.from = from;
	}

	/**
	 * Getters/Setters
	 * @return the to
	 */
	public double getTo() {
		return this.to;
	}

	/**
	 * Getters/Setters
	 * @param to the to to set
	 */
	public void setTo(double to) {
		this.to = to;
	}
	
	/**
	 * Getters/Setters
	 * @return double array copy of the numericalValues
	 */
	public double[] getNumericalValues() {
		// Returns a copy, so changes to the array do not reach the operation.
		double[] res = new double[numericalValues.size()];
		for(int i=0;i<res.length;i++) res[i] = numericalValues.get(i).doubleValue();
		return res;
	}

	/**
	 * Getters/Setters
	 * @param value double array of the numericalValues to set
	 */
	public void setNumericalValues(double[] value) {
		// Only the list is emptied. countPoints keeps its earlier calls, and the whole array
		// counts as one more.
		this.numericalValues.clear();
		addNumericalValues(value);
	}

	/**
	 * Getters/Setters
	 * @return the textualValues
	 */
	public ArrayList<String> getTextualValues() {
		return this.textualValues;
	}

	/**
	 * Getters/Setters
	 * @param textualValues the textualValues to set
	 */
	public void setTextualValues(ArrayList<String> textualValues) {
		this.textualValues = textualValues;
	}
	
	/**
	 * Getters/Setters
	 * @return true once the maximum number of points has been reached
	 */
	public boolean isFull() {
		return this.full;
	}
	
	private String channelId;
	private int operation;
	private int countPoints;
    private boolean full;
    private double from;
    private double to;
	private ArrayList<Double> numericalValues;
	private ArrayList<String> textualValues;
	
}
