/*
 * Stand-in for the obfuscated KML library class com.b.a.b.a_2 that the app bundles (the library's
 * build is not published). Written from the app's callers: a parsed KML document. a(InputStream)
 * reads a KML file with the JDK's XML parser; b() gives its placemarks in document order.
 */
package com.b.a.b;

import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class a_2 {

    private static final String TAG = "Kml";

    private final List<b> placemarks;

    a_2(List<b> placemarks) {
        this.placemarks = Collections.unmodifiableList(placemarks);
    }

    /**
     * Parses the KML read from the stream and closes it. A stream that is not well-formed XML gives
     * a document without placemarks.
     */
    public static a_2 a(InputStream in) {
        List<b> placemarks = new ArrayList<b>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setExpandEntityReferences(false);
            try {
                factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception e) {
                // a parser without these features still reads plain KML
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(in);
            NodeList nodes = document.getElementsByTagNameNS("*", "Placemark");
            for (int i = 0; i < nodes.getLength(); i++) {
                placemarks.add(new b(coordinatesOf((Element) nodes.item(i))));
            }
        } catch (Exception e) {
            Log.w(TAG, "KML not read", e);
            placemarks.clear();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing left to read
                }
            }
        }
        return new a_2(placemarks);
    }

    /** The placemarks, in document order. */
    public List<b> b() {
        return placemarks;
    }

    /**
     * The text of the placemark's first coordinates element, its tuples separated by single
     * spaces; null when it has none.
     */
    private static String coordinatesOf(Element placemark) {
        NodeList coordinates = placemark.getElementsByTagNameNS("*", "coordinates");
        if (coordinates.getLength() == 0) {
            return null;
        }
        Node node = coordinates.item(0);
        String text = node.getTextContent();
        if (text == null) {
            return null;
        }
        return text.trim().replaceAll("\\s+", " ");
    }
}
