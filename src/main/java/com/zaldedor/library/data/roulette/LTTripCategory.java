/*
 * Holds a category as an immutable label, code and active flag and converts lists of them to and
 * from XML. The static toXml wraps each category's own element in a "categories" element. fromXml
 * reads every "category" element back through TKBaseParser. main round-trips two sample categories
 * and prints the XML before and after.
 */
package com.zaldedor.library.data.roulette;

import com.zaldedor.library.data.xml.TKBaseParser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LTTripCategory {

    private String label;
    private String code;
    private boolean active;

    public LTTripCategory(String label, String code, boolean active) {
        this.label = label;
        this.code = code;
        this.active = active;
    }

    public String getLabel() {
        return label;
    }

    public String getCode() {
        return code;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Example: ("label1", "code1", true) gives <category label="label1" code="code1"
     * isActive="true"/>. A null label or code is appended as the text "null", which fromXml then
     * treats as a missing label.
     */
    public String toXml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<category");
        sb.append(" label=\"").append(escapeXml(label)).append("\"");
        sb.append(" code=\"").append(escapeXml(code)).append("\"");
        sb.append(" isActive=\"").append(active).append("\"");
        sb.append("/>");
        return sb.toString();
    }

    private static String escapeXml(String s) {
        if (s == null) {
            return null;
        }
        // The ampersand is replaced first so the entities added by later replacements are not
        // escaped again; "a<b" becomes "a&lt;b".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Returns null for a null list; an empty list gives "<categories></categories>".
     */
    public static String toXml(List<LTTripCategory> categories) {
        if (categories != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("<categories>");
            for (LTTripCategory cat : categories) {
                sb.append(cat.toXml());
            }
            sb.append("</categories>");
            return sb.toString();
        } else {
            return null;
        }
    }

    /**
     * Returns null for null input, unparsable XML or no category elements. If every label is
     * missing or "null", the result is an empty list, not null.
     */
    public static List<LTTripCategory> fromXml(String categoriesXml) {
        List<LTTripCategory> categories = null;
        if (categoriesXml != null) {
            Document doc = TKBaseParser.parseXml(categoriesXml);
            if (doc == null) {
                return null;
            }
            NodeList nodes = doc.getElementsByTagName("category");
            if ((nodes != null) && (nodes.getLength() != 0)) {
                categories = new ArrayList<LTTripCategory>();
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node n = nodes.item(i);
                    String label = TKBaseParser.getAttribute(n, "label");
                    String code = TKBaseParser.getAttribute(n, "code");
                    boolean active = Boolean.parseBoolean(TKBaseParser.getAttribute(n, "isActive"));
                    if (label != null && !label.equals("null")) {
                        categories.add(new LTTripCategory(label, code, active));
                    }
                }
            }
        }
        return categories;
    }

    public static void main(String[] args) {
        List<LTTripCategory> cats = new ArrayList<LTTripCategory>();
        cats.add(new LTTripCategory("label1", "code1", true));
        cats.add(new LTTripCategory("label2", "code2", false));
        String xml = LTTripCategory.toXml(cats);
        System.out.println(xml);
        cats = LTTripCategory.fromXml(xml);
        xml = LTTripCategory.toXml(cats);
        System.out.println(xml);
    }
}
