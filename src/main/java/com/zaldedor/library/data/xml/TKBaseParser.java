/*
 * Static DOM helpers: parseXml turns a string into a Document using one lazily created
 * DocumentBuilder shared by all callers. getAttribute reads a named attribute from a node.
 * escapeXMLChars replaces XML-special characters with character references.
 */
package com.zaldedor.library.data.xml;

import android.util.Log;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class TKBaseParser {
    private static DocumentBuilder docBuilder = null;

    /**
     * Returns null when the node or name is null, when the node has no attribute map (non-element
     * nodes), or when the attribute is absent. Only the missing-map case logs a warning.
     */
    public static String getAttribute(Node n, String attr) {
        String value = null;
        if ((n != null) && (attr != null)) {
            if (n.getAttributes() == null) {
                Log.w("ZALDEDOR", "No attribute " + attr + " found in node " + n.getTextContent());
            } else {
                Node attribute = n.getAttributes().getNamedItem(attr);
                if (attribute != null) {
                    value = attribute.getNodeValue();
                }
            }
        }
        return value;
    }

    /**
     * Synchronized because every call reuses the single static DocumentBuilder, which is not
     * thread-safe. Any Throwable, including a null xmlStr, is logged with the full input and
     * turned into a null return.
     */
    public static synchronized Document parseXml(String xmlStr) {
        Document doc;
        try {
            if (docBuilder == null) {
                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                // do not expand entity references declared in the document
                docBuilderFactory.setExpandEntityReferences(false);
                docBuilder = docBuilderFactory.newDocumentBuilder();
            }
            // The string is encoded as UTF-8 bytes before it is given to the parser.
            ByteArrayInputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
            doc = docBuilder.parse(is);

        } catch (Throwable t) {
            Log.e("ZALDEDOR", "Error while Parsing xml: " + xmlStr, t);
            doc = null;
        }
        return doc;
    }

    /**
     * The ampersand is replaced first so later entities are not double-escaped. Apostrophe and
     * percent are also escaped, and a null str throws NullPointerException.
     */
    public static String escapeXMLChars(String str) {
        return str.replace("&", "&amp;").replace("\"", "&quot;").
                replace("'", "&#39;").replace("%", "&#37;").replace(">", "&gt;").
                replace("<", "&lt;");
    }
}
