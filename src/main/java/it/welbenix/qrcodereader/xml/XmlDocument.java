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
        NodeList nodes;
        org.w3c.dom.Node child;
        nodes = elem.getElementsByTagName(tagName);
        String value = "";
        if (nodes != null && nodes.getLength() > 0) {
            child = nodes.item(0);
            // An empty element has no text child and gives "".
            if (child.getFirstChild() != null)
                value = child.getFirstChild().getNodeValue().trim();
        }

        return value;
    }

    public static String ElementValueWithPrefix(Element elem, String tagName, String prefix) {
        String value = ElementValue(elem, tagName);
        // ElementValue never returns null, so the prefix is added even to an empty value.
        if (value != null) return prefix + value;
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
        NodeList nodes;
        String[] values = new String[tagNames.length];

        for (int i = 0; i < tagNames.length; i++) {
            nodes = elem.getElementsByTagName(tagNames[i]);
            if (nodes != null && nodes.getLength() > 0) {
                Element child = (Element) nodes.item(numElem);
                // No occurrence at numElem, or an empty one, leaves the slot null.
                if (child == null || child.getFirstChild() == null)
                    continue;
                values[i] = child.getFirstChild().getNodeValue().trim();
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
