package com.zaldedor.library.data;

import com.zaldedor.library.data.xml.TKBaseParser;

import org.w3c.dom.Node;

/**
 * One access rule. The factories use access 0 for read, 1 for read/write and 2 for all, and
 * objectType 0 for channel and 1 for metadata. ruleType stays 0 unless parsed.
 */
public class TKSharingPolicy {
	
	/**
	 * Builds {@link TKSharingPolicy} for channel with full access
	 * @param objectId {@link String} channel to give access to
	 * @param app {@link String} application identifier
	 * @return {@link TKSharingPolicy}
	 */
	public static TKSharingPolicy policyAllAccessToChannel(String objectId, String app) {
		// All factories share this shape; only access and objectType differ.
		TKSharingPolicy res = new TKSharingPolicy();
		res.access = 2;
		res.objectType = 0;
		res.appId = app;
		res.objectIdPattern = objectId;
		return res;
	}
	
	/**
	 * Builds {@link TKSharingPolicy} for channel with read access
	 * @param objectId {@link String} channel to give access to
	 * @param app {@link String} application identifier
	 * @return {@link TKSharingPolicy}
	 */
	public static TKSharingPolicy policyReadAccessToChannel(String objectId, String app) {
		TKSharingPolicy res = new TKSharingPolicy();
		res.access = 0;
		res.objectType = 0;
		res.appId = app;
		res.objectIdPattern = objectId;
		return res;
	}
	
	/**
	 * Builds {@link TKSharingPolicy} for channel with read/write access
	 * @param objectId {@link String} channel to give access to
	 * @param app {@link String} application identifier
	 * @return {@link TKSharingPolicy}
	 */
	public static TKSharingPolicy policyReadWriteAccessToChannel(String objectId, String app) {
		TKSharingPolicy res = new TKSharingPolicy();
		res.access = 1;
		res.objectType = 0;
		res.appId = app;
		res.objectIdPattern = objectId;
		return res;
	}

	/**
	 * Builds {@link TKSharingPolicy} for metadata with full access
	 * @param objectId {@link String} metadata to give access to
	 * @param app {@link String} application identifier
	 * @return {@link TKSharingPolicy}
	 */
	public static TKSharingPolicy policyAllAccessToMetadata(String objectId, String app) {
		TKSharingPolicy res = new TKSharingPolicy();
		res.access = 2;
		res.objectType = 1;
		res.appId = app;
		res.objectIdPattern = objectId;
		return res;
	}
	
	/**
	 * Builds {@link TKSharingPolicy} for metadata with read access
	 * @param objectId {@link String} metadata to give access to
	 * @param app {@link String} application identifier
	 * @return {@link TKSharingPolicy}
	 */
	public static TKSharingPolicy policyReadAccessToMetadata(String objectId, String app) {
		TKSharingPolicy res = new TKSharingPolicy();
		res.access = 0;
		res.objectType = 1;
		res.appId = app;
		res.objectIdPattern = objectId;
		return res;
	}
	
	/**
	 * Builds {@link TKSharingPolicy} for metadata with read/write access
	 * @param objectId {@link String} metadata to give access to
	 * @param app {@link String} application identifier
	 * @return {@link TKSharingPolicy}
	 */
	public static TKSharingPolicy policyReadWriteAccessToMetadata(String objectId, String app) {
		TKSharingPolicy res = new TKSharingPolicy();
		res.access = 1;
		res.objectType = 1;
		res.appId = app;
		res.objectIdPattern = objectId;
		return res;
	}

	
	/**
	 * Builds a {@link TKSharingPolicy} instance from raw XML data
	 * @param data {@link Node} raw XML data
	 * @return {@link TKSharingPolicy}
	 */
	public static TKSharingPolicy fromXml(Node data) {
		// Each missing attribute leaves its field at 0 or null. Non-numeric numbers throw
		// NumberFormatException.
		TKSharingPolicy res = new TKSharingPolicy();
		String tmp = TKBaseParser.getAttribute(data, "ruleType");
		if(tmp != null) {
			res.ruleType = Integer.parseInt(tmp);
		}
		tmp = TKBaseParser.getAttribute(data, "access");
		if(tmp != null) {
			res.access = Integer.parseInt(tmp);
		}
		tmp = TKBaseParser.getAttribute(data, "objectType");
		if(tmp != null) {
			res.objectType = Integer.parseInt(tmp);
		}
		tmp = TKBaseParser.getAttribute(data, "appId");
		if(tmp != null) {
			res.appId = tmp;
		}
		// The XML attribute is objectId, but the value is stored in objectIdPattern.
		tmp = TKBaseParser.getAttribute(data,"objectId");
		if(tmp != null) {
			res.objectIdPattern = tmp;
		}
		return res;
	}
	
	public String toXML() {
		StringBuilder res = new StringBuilder();
		res.append("<policy ruleType=\""+String.valueOf(this.ruleType)+" access=\""+String.valueOf(this.access)+
				" objectId=\""+String.valueOf(this.objectType));
		if(this.appId != null) {
			res.append(" appId=\""+this.appId+"\"");
		}
		return res.toString();
	}
	
    /**
     * Removes all useless instances,object referenced locally by this one
     */
    public void dispose() {
    	// The numeric fields are kept.
    	this.objectIdPattern = null;
    	this.appId = null;
    }
	
	private int ruleType;
	private int access;
	private int objectType;
	private String objectIdPattern;
	private String appId;
	


}
