package com.zaldedor.library.data;

import com.zaldedor.library.data.xml.TKBaseParser;

import java.util.StringTokenizer;

import org.w3c.dom.Node;

/**
 * Holds one object value tagged with its object index. The value is either text (textValue) or a
 * link to a binary file (URL, extension and MIME type).
 */
public class TKObjectValue {
	
	/**
	 * Builds a {@link TKObjectValue} that contains the given text and index
	 * @param text {@link String} the text to use
	 * @param index int the index to use at synchronization time
	 * @return {@link TKObjectValue} initialized
	 */
	public static TKObjectValue textValueForIndex(String text, int index) {
		TKObjectValue res = new TKObjectValue();
		res.objectIndex = index;
		res.textValue = text;
		return res;
	}
	
	/**
	 * Bulds a {@link TKObjectValue} that contains a link to a binary file
	 * @param binaryFileUrl {@link String} the URL of the binary file content
	 * @param fileExtension {@link String} the extension of the file (jpg, wav, ogg, ...)
	 * @param mimeType {@link String} the MIME type of the file
	 * @param index int the index to use at synchronization time
	 * @return {@link TKObjectValue} initialized
	 */
	public static TKObjectValue binaryValueForIndex(String binaryFileUrl, String fileExtension, String mimeType, int index) {
		TKObjectValue res = new TKObjectValue();
		res.objectIndex = index;
		res.binaryFileUrl = binaryFileUrl;
		res.fileExtension = fileExtension;
		res.mimeType = mimeType;
		return res;		
	}
	
	/**
	 * Parses an object value from an XML node
	 * @param ds {@link TKDataSet} the dataset the object is linked to
	 * @param object {@link Node} XML node holding the value
	 * @return {@link TKObjectValue} value obtained, or null when the node has no index or value
	 */
	public static TKObjectValue fromXml(TKDataSet ds, Node object) {
		// Returns null when objectIndex or objectValue is missing. A non-numeric index throws
		// NumberFormatException.
		TKObjectValue value = null;
		String tmp = TKBaseParser.getAttribute(object, "objectIndex");
		if(tmp != null) {
			int index = Integer.parseInt(tmp);
			tmp = TKBaseParser.getAttribute(object, "objectValue");
			if(tmp != null) {
				// Without object types, every value is treated as text.
				if(ds.getObjectTypes() == null) {
					value = TKObjectValue.textValueForIndex(tmp, index);
				} else {
					// Example: with getPointSize() 3 and index 2, the type is read from entry 4 of
					// the type array.
					String type = ds.getObjectTypes()[ds.getPointSize() + index - 1];
					if(type.startsWith("text/")) {
						value = TKObjectValue.textValueForIndex(tmp, index);
					} else {
						// binary values are given as "extension;mime;url"
						StringTokenizer tok = new StringTokenizer(tmp,";");
						String extension = tok.nextToken();
						String mimetype = tok.nextToken();
						String url = tok.nextToken();
						value = TKObjectValue.binaryValueForIndex(url, extension, mimetype, index);
					}
				}
			}
		}
		return value;
	}
	
	public int getObjectIndex() { return this.objectIndex; }	
	public String getTextValue() { return this.textValue; } 
	public String getFileExtension() { return this.fileExtension; }
	public String getMimeType() { return this.mimeType; }
	public String getBinaryFleUrl() { return this.binaryFileUrl; }
	
	/**
	 * objectIndex is kept; only the strings are released.
	 */
	public void dispose() {
		this.binaryFileUrl = null;
		this.fileExtension = null;
		this.mimeType = null;
		this.textValue = null;
	}
	
	private int objectIndex;
	private String textValue;
	private String fileExtension;
	private String mimeType;
	private String binaryFileUrl;

}
