/*
 * Lets the response parsers run in host tests by feeding the caller's ContentHandler from a JDK
 * SAX parse of the same string.
 */
package com.jallaren.antivirussc;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Host adaptation: Android's Xml.parse runs the native Expat parser, which Robolectric lacks;
 * under Robolectric the JDK's SAX parser does the same work.
 */
@Implements(Xml.class)
public class ShadowXml {
    @Implementation
    protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
        try {
            // Naming the JDK's built-in Xerces factory stops lookup from choosing another SAX
            // implementation on the test class path.
            SAXParserFactory factory = SAXParserFactory.newInstance(
                    "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl", null);
            // Namespace awareness fills localName, which ResponseHandler uses as the key for each
            // leaf's text.
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            reader.parse(new InputSource(new StringReader(xml)));
        } catch (IOException | ParserConfigurationException e) {
            // parse declares only SAXException, so read and set-up failures reach callers wrapped
            // in it.
            throw new SAXException(e);
        }
    }
}
