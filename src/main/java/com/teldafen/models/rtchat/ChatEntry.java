/*
 * Converts a chat message to and from the text payload of a TKDataPoint. The point's first
 * numerical value holds the abscissa. Its first object value holds an XML `entry` element carrying
 * timestamp and userId attributes, a `nickname` child, and the message as CDATA text passed
 * through EscapeChars. fromDataPoint and toDataPoint are inverses on those fields. state and
 * deletable are not written to the XML; callers set them after parsing.
 */
package com.teldafen.models.rtchat;

import com.zaldedor.library.data.TKDataPoint;
import com.zaldedor.library.data.TKObjectValue;
import com.zaldedor.library.data.xml.TKBaseParser;
import com.zaldedor.library.utils.EscapeChars;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ChatEntry {

	/**
	 * Key of the entry within the reading's data, read back from numerical value 0 and used by the
	 * model to delete the message.
	 */
	private double abscissa;
	/**
	 * Not serialized; the model sets it after parsing when the current user owns the trip or wrote
	 * the entry.
	 */
	private boolean deletable;
	private double timestamp;
	private String userId;
	private String nickname;
	private String message;
	/**
	 * New and parsed entries start synced; RTChat marks outgoing entries STATE__UNSYNCED_SENT.
	 */
	private int state = STATE__SYNCED;

	public static final int STATE__SYNCED = 1;
	public static final int STATE__UNSYNCED_SENT = 2;
	public static final int STATE__UNSYNCED_DELETE = 3;

	/**
	 * Returns null for a null point. The whole message is built from every child of `entry` other
	 * than `nickname`. Element children have a null node value and are skipped, while text and
	 * CDATA children append. For the sample in main, the nickname becomes "Nickname of the user"
	 * and the message is the CDATA text after fromTransfert. With no non-nickname child, message
	 * stays null.
	 */
	public static ChatEntry fromDataPoint(TKDataPoint pt) {

		ChatEntry res;
		if (pt == null) {
			res = null;
		} else {
			res = new ChatEntry();

			res.abscissa = pt.getNumericalValues()[0];
			String xml = ((TKObjectValue) pt.getObjectValues().get(0)).getTextValue();
			Node n = TKBaseParser.parseXml(xml).getElementsByTagName("entry").item(0);
			res.timestamp = Double.parseDouble(TKBaseParser.getAttribute(n, "timestamp"));
			res.userId = TKBaseParser.getAttribute(n, "userId");

			NodeList children = n.getChildNodes();
			StringBuilder message = null;
			for (int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);
				System.out.println("Found child : " + child.getNodeName() + " : " + child.getNodeValue());
				if (child.getNodeName().equals("nickname")) {
					res.nickname = textOf(child);
				} else {
					if (message == null) {
						message = new StringBuilder();
					}
					if (child.getNodeValue() != null) {
						message.append(child.getNodeValue());
					}
				}
			}
			if (message != null) {
				res.message = EscapeChars.fromTransfert(message.toString());
			}
		}

		return res;
	}

	/**
	 * Joins the values of a node's direct text or CDATA children, giving "" for an empty element.
	 */
	private static String textOf(Node node) {
		StringBuilder sb = new StringBuilder();
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			String value = children.item(i).getNodeValue();
			if (value != null) {
				sb.append(value);
			}
		}
		return sb.toString();
	}

	/**
	 * Splits any "]]>" across two sections so the value cannot close the CDATA early: "a]]>b"
	 * becomes "<![CDATA[a]]]]><![CDATA[>b]]>", which parses back to "a]]>b". A null value is
	 * written as the text "null".
	 */
	private static String cdata(String value) {
		return "<![CDATA[" + String.valueOf(value).replace("]]>", "]]]]><![CDATA[>") + "]]>";
	}

	private static String escapeAttribute(String value) {
		// Ampersand is replaced first so the entities added afterwards are not escaped again: a"b&
		// becomes a&quot;b&amp;.
		return String.valueOf(value).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public TKDataPoint toDataPoint() {
		// Uses the same layout fromDataPoint reads: one numerical value for the abscissa and one
		// text object value at index 0.
		TKDataPoint point = new TKDataPoint(1); // 1 value for index
		point.setNumericalValues(new double[] { abscissa });
		ArrayList<TKObjectValue> values = new ArrayList<>();
		// The timestamp is written by Double string conversion (3 becomes "3.0"), which
		// Double.parseDouble reads back unchanged.
		String xml = "<entry timestamp=\"" + timestamp + "\" userId=\"" + escapeAttribute(userId) + "\"><nickname>" + cdata(nickname) + "</nickname>"
				+ cdata(EscapeChars.toTransfert(message)) + "</entry>";
		values.add(TKObjectValue.textValueForIndex(xml, 0));
		point.setObjectValues(values);
		return point;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public double getAbscissa() {
		return abscissa;
	}

	public void setAbscissa(double abscissa) {
		this.abscissa = abscissa;
	}

	public boolean isDeletable() {
		return deletable;
	}

	public void setDeletable(boolean deletable) {
		this.deletable = deletable;
	}

	public double getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(double timestamp) {
		this.timestamp = timestamp;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Parses a fixed sample entry at abscissa 8 and prints every field, exercising fromDataPoint
	 * without a server.
	 */
	public static void main(String args[]) {
		try {
			String xml = "<entry timestamp=\"3\" userId=\"TheUserId\"><nickname><![CDATA[Nickname of the user]]></nickname><![CDATA[This is the message of the chat entry]]></entry>";
			TKDataPoint pt = new TKDataPoint(1);
			pt.setNumericalValues(new double[] { 8 });
			ArrayList<TKObjectValue> objs = new ArrayList<TKObjectValue>();
			objs.add(TKObjectValue.textValueForIndex(xml, 0));
			pt.setObjectValues(objs);
			ChatEntry entry = fromDataPoint(pt);
			System.out.println("Result : " + entry.getAbscissa() + " user=" + entry.getUserId() + " nickname=" + entry.getNickname() + " timestamp=" + entry.getTimestamp() + " : "
					+ entry.getMessage());
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
