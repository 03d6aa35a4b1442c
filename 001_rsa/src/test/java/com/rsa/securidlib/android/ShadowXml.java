/*
 * Replaces android.util.Xml.parse under Robolectric, so the library's XML parsing runs on the
 * JDK's SAX parser. The events it produces go straight to the caller's ContentHandler.
 */
package com.rsa.securidlib.android;

import android.util.Xml;
import java.io.IOException;
import java.io.StringReader;
import javax.xml.parsers.SAXParserFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/** Stands in for the device's native XML parser behind Xml.parse, which Robolectric lacks: the JDK's SAX parser. */
@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    public static void parse(String xml, ContentHandler contentHandler) throws SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness makes the handler receive URIs and local names for prefixed
            // elements such as the p: tags of transaction packages.
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            reader.parse(new InputSource(new StringReader(xml)));
        } catch (IOException | javax.xml.parsers.ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }
}
