package com.jallaren.antivirussc.net.avservice.response;

import android.content.ContentValues;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a server response: the text of every leaf element goes into the content under the
 * element's name, which is the key name of Value (IsExpired, UserType, DownloadUrl, MessageCount,
 * Message1, ...). The other response parsers extend it.
 */
public class ResponseHandler extends DefaultHandler {
    protected final ContentValues content;
    private final StringBuilder text = new StringBuilder();
    private boolean leaf;

    public ResponseHandler(ContentValues content) {
        this.content = content;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        text.setLength(0);
        leaf = true;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (leaf) {
            value(localName == null || localName.length() == 0 ? qName : localName, text.toString().trim());
        }
        leaf = false;
    }

    /** Receives each leaf element's name and text. */
    protected void value(String name, String value) {
        content.put(name, value);
    }
}
