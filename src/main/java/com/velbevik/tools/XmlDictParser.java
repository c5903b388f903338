package com.velbevik.tools;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * SAX parser for a key/value dictionary of the form
 * <dict>
 * <key>
 * </key>
 * <string>
 * </string>
 * </dict>
 * <dict>
 * <key>
 * </key>
 * <real>
 * </real>
 * <key>
 * </key>
 * <string>
 * </string>
 * </dict>
 */
public final class XmlDictParser extends BaseXmlHandler {
    /**
     * Stores the parsed key-value pairs
     */
    private final LinkedHashMap<String, String> entries = new LinkedHashMap<String, String>();

    /**
     * If xml is in reading key mode
     */
    private boolean readingKey;

    /**
     * If xml is in reading value mode
     */
    private boolean readingValue;

    /**
     * name of the key element
     */
    final String keyTag;

    /**
     * name of the value element
     */
    final String valueTag;

    /**
     * caches last read key
     */
    private String lastKey;

    /**
     * collects the text of the current key or value
     */
    private final StringBuilder text = new StringBuilder();

    /**
     * Parsing runs to completion inside the constructor, so entries are filled once the object
     * exists. Any configuration, SAX or I/O failure is passed to AppUtils.handleException and the
     * parser keeps whatever entries were read before the failure.
     */
    public XmlDictParser(InputSource inputSource, String keyTag, String valueTag) {
        this.keyTag = keyTag;
        this.valueTag = valueTag;
        SAXParserFactory saxPF = SAXParserFactory.newInstance();
        saxPF.setNamespaceAware(true);
        SAXParser saxP;
        try {
            saxP = saxPF.newSAXParser();
            XMLReader xmlR = saxP.getXMLReader();
            // do not resolve external entities
            try {
                // Disabling both external entity features keeps the reader from fetching outside
                // resources named in the document.
                xmlR.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlR.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // the reader does not support these features
            }
            // This handler receives the events, so keyTag and valueTag must be set before parse is
            // called.
            xmlR.setContentHandler(this);
            xmlR.parse(inputSource);
        } catch (ParserConfigurationException e) {
            AppUtils.handleException(e,false);
        } catch (SAXException e) {
            AppUtils.handleException(e,false);
        } catch (IOException e) {
            AppUtils.handleException(e,false);
        }
    }

    /**
     * Returns the parsed dictionary
     *
     * @return HashMap containing the entries
     */
    public HashMap<String, String> getEntries() {
        // Returns the live LinkedHashMap, so callers see insertion order and any change they make
        // alters this parser's state.
        return entries;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    @Override
    public void characters(char ch[], int start, int length) {
        // Text that SAX delivers in several chunks is collected here and stored when the element
        // ends.
        if (readingKey || readingValue) {
            text.append(ch, start, length);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) {
        text.setLength(0);
        // Matching uses localName, which the reader reports because the factory is set
        // namespace-aware in the constructor.
        if (localName.equals(keyTag)) {
            readingKey = true;
            readingValue = false;
        } else if (localName.equals(valueTag) || ("integer".equalsIgnoreCase(valueTag) && "real".equalsIgnoreCase(localName))) {
            // found value tag -> we can read it in the next run
            readingKey = false;
            // When valueTag is "integer", "real" elements are read as values too.
            readingValue = true;
        } else {
            // Any other element cancels a pending key or value, so whitespace text between tags is
            // never stored.
            readingKey = false;
            readingValue = false;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (text.length() > 0) {
            if (readingKey) {
                // remember the key for the next run
                lastKey = text.toString();
            } else if (readingValue) {
                // A value seen with no key before it is stored under a null key. A repeated key keeps
                // only the last value, still at the position where the key first appeared.
                entries.put(lastKey, text.toString());
                // After a value the key is reset to an empty string rather than null, so a second
                // value with no new key is stored under "".
                lastKey = "";
            }
        }
        readingKey = false;
        readingValue = false;
        text.setLength(0);
    }

}
