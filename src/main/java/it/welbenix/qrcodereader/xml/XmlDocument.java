package it.welbenix.qrcodereader.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlDocument {
    /**
     * Returns the trimmed text of the first descendant element named tagName, or "" if there is
     * none or it is empty.
     */
    public static String ElementValue(Element elem, String tagName) {
        NodeList nodes2;
        org.w3c.dom.Node child2;
        nodes2 = elem.getElementsByTagName(tagName);
        String value2 = "";
        if (nodes2 != null && nodes2.getLength() > 0) {
            child2 = nodes2.item(0);
            // An empty element has no text child and gives "".
            if (child2.getFirstChild() != null)
                value2 = child2.getFirstChild().getNodeValue().trim();
        }

        return value2;
    }

    public static String ElementValueWidthPrefix(Element elem, String tagName, String prefix) {
        String value2 = ElementValue(elem, tagName);
        // ElementValue never returns null, so the prefix is added even to an empty value.
        if (value2 != null) return prefix + value2;
        return "";
    }

    /**
     * For each tag name, returns the trimmed text of its occurrence at index numElem. The same
     * index applies to every tag. Slots for tags that do not occur there, or are empty, stay null.
     */
    public static String[] ElementValue(String xml, int numElem, String... tagNames)
            throws ParserConfigurationException, SAXException, IOException {

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING,true);
        DocumentBuilder db = dbf.newDocumentBuilder();
        InputStream is = new ByteArrayInputStream(xml.getBytes());
        Document doc = db.parse(is);
        Element elem = doc.getDocumentElement();
        NodeList nodes2;
        NodeList nodes;
        String[] values = new String[tagNames.length];
        String value2;
        nodes2 = null;

        for (int i = 0; i < tagNames.length; i++) {
            nodes = elem.getElementsByTagName(tagNames[i]);
            if (nodes != null && nodes.getLength() > 0) {
                nodes2 = nodes;
                Element child2 = (Element) nodes2.item(numElem);
                // No occurrence at numElem, or an empty one, leaves the slot null.
                if (child2 == null || child2.getFirstChild() == null)
                    continue;
                value2 = child2.getFirstChild().getNodeValue().trim();
                values[i] = value2;
            }
        }

        return values;
    }

    /**
     * Returns null, not "", when the tag does not occur at numElem or is empty there.
     */
    public static String ElementValue(String xml, String tagName, int numElem)
            throws ParserConfigurationException, SAXException, IOException {
        String value = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING,true);
        DocumentBuilder db = dbf.newDocumentBuilder();
        InputStream is = new ByteArrayInputStream(xml.getBytes());
        Document doc = db.parse(is);
        Element elem = doc.getDocumentElement();
        NodeList nodes = elem.getElementsByTagName(tagName);
        if (nodes != null && nodes.getLength() > 0) {
            Element child = (Element) nodes.item(numElem);
            // No occurrence at numElem, or an empty one, gives null too.
            if (child != null && child.getFirstChild() != null)
                value = child.getFirstChild().getNodeValue().trim();
        }
        return value;
    }

    /**
     * Reads the first occurrence.
     */
    public static String ElementValue(String xml, String tagName) throws ParserConfigurationException, SAXException, IOException {
        return ElementValue(xml, tagName, 0);
    }

    /**
     * Counts matching descendants at any depth. The root element itself is never counted.
     */
    public static int CountElements(String xml, String tagName) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING,true);
        DocumentBuilder db = dbf.newDocumentBuilder();
        InputStream is = new ByteArrayInputStream(xml.getBytes());
        Document doc = db.parse(is);
        Element elem = doc.getDocumentElement();
        NodeList nodes = elem.getElementsByTagName(tagName);
        return nodes.getLength();
    }

}
