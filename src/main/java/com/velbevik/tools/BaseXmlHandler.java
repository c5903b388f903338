/*
 * Abstract base for SAX content handlers; startDocument only calls DefaultHandler's own version.
 */
package com.velbevik.tools;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base SAX handler
 */
public abstract class BaseXmlHandler extends DefaultHandler {

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }
}
