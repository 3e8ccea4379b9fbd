package com.zaldedor.library.data;

import java.util.ArrayList;

/**
 * Provides a way to group multiples operations and values
 * into a single message for synchronization.
 */
public class TKValuesMessage {
	
	/**
	 * Builds an empty multilechanel message for synchronization
	 * @return {@link TKValuesMessage} prepared
	 */
	public static TKValuesMessage emptyMessage() {
		return new TKValuesMessage();
	}
	
	

	/**
	 * Adds a new operation to the message
	 * @param op {@link TKValueOperation} the operation to add
	 */
	public void addOperation(TKValueOperation op) {
		this.operations.add(op);
	}
	
	/**
	 * Creates an XML message holding all operations
	 * @return String XML formated message
	 */
	public String toXml() {
		// Operations appear in insertion order. With none, the result is
		// "<xmlStream></xmlStream>".
		StringBuilder res = new StringBuilder();
		res.append("<xmlStream>");
		for(TKValueOperation op : operations) {
			res.append(op.toXML());
		}
		res.append("</xmlStream>");
		return res.toString();
	}
	
	/**
	 * Getters/Setters
	 * @return the operations
	 */
	public ArrayList<TKValueOperation> getOperations() {
		// This is the live list, so changes show up in the next toXml.
		return this.operations;
	}

	private ArrayList<TKValueOperation> operations = new ArrayList<TKValueOperation>();

	/**
	 * Private so that instances come only from emptyMessage().
	 */
	private TKValuesMessage() {
	}
}
