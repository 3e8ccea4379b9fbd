package com.zaldedor.library.data;

import com.zaldedor.library.data.xml.TKBaseParser;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Instances of this class are containers of {@link TKSharingPolicy}
 */
public class TKSharingGroup {
	
	
	/**
	 * Creates a list of {@link TKSharingGroup}
	 * @param value {@link String} XML formated data
	 * @return {@link ArrayList} of {@link TKSharingGroup}, or null when no group is found
	 */
	public static ArrayList<TKSharingGroup> listFromXml(String value) {
		// Returns null, not an empty list, when no group element exists. Group elements at any
		// depth are included.
		ArrayList<TKSharingGroup> res = null;
    	Document dom = TKBaseParser.parseXml(value); 
		NodeList readings = dom.getElementsByTagName("group");
		if((readings != null) && (readings.getLength() != 0)) {
			res = new ArrayList<TKSharingGroup>();
			for (int i = 0; i < readings.getLength(); i++) {
				res.add(TKSharingGroup.fromXml(readings.item(i)));
			}
		}
		return res;
	}
	
	/**
	 * Parses the given xml definition as a {@link TKSharingGroup}
	 * @param newData {@link Node} XML definition
	 * @return {@link TKSharingGroup}
	 */
	public static TKSharingGroup fromXml(Node newData) {
		TKSharingGroup data = new TKSharingGroup();
		String tmp = TKBaseParser.getAttribute(newData, "id");
		if(tmp != null) {
			data.groupId = tmp;
		}
		// Every child node, including whitespace text between elements, is handed to
		// TKSharingPolicy.fromXml and added as a policy.
		NodeList l = newData.getChildNodes();
		for(int i=0;i<l.getLength();i++) {
			data.policies.add(TKSharingPolicy.fromXml(l.item(i)));
		}
		return data;
	}
	
	/**
	 * Getters/Setters
	 * @return the groupId
	 */
	public String getGroupId() {
		return this.groupId;
	}
	
	/**
	 * Getters/Setters
	 * @param groupId {@link String} the groupId to set
	 */
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	
	/**
	 * Getters/Setters
	 * @return {@link ArrayList} of {@link TKSharingPolicy}
	 */
	public ArrayList<TKSharingPolicy> getPolicies() {
		return this.policies;
	}

	/**
	 * Getters/Setters
	 * @param policies {@link ArrayList} of {@link TKSharingPolicy}
	 */
	public void setPolicies(ArrayList<TKSharingPolicy> policies) {
		this.policies = policies;
	}

    /**
     * Removes all useless instances,object referenced locally by this one
     */
    public void dispose() {
    	this.groupId = null;
    	// After dispose, getPolicies returns null, so callers must not add to it.
    	this.policies = null;
    }

	
	private String groupId;
	/**
	 * Starts empty so fromXml can add without a null check.
	 */
	private ArrayList<TKSharingPolicy> policies = new ArrayList<TKSharingPolicy>();

	
	
}
