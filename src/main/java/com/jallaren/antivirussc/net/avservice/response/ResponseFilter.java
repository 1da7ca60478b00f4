/*
 * Reads a response's command number without parsing the rest. value keeps only Command's text as
 * an int, and the Command end tag throws SAXUserEndException to stop the parse. Callers treat that
 * exception as normal and then parse again with a full handler.
 */
package com.jallaren.antivirussc.net.avservice.response;

import android.content.ContentValues;

import org.xml.sax.SAXException;

/**
 * Reads only the response's Command, then ends the parse with SAXUserEndException.
 */
public class ResponseFilter extends ResponseHandler {
    private int command = 0;

    public ResponseFilter() {
        super(new ContentValues());
    }

    @Override
    protected void value(String name, String value) {
        if ("Command".equals(name)) {
            try {
                command = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                // A non-numeric command leaves 0, the same as a reply with no Command element.
                command = 0;
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The parent runs first so value() receives Command's text before the parse is stopped.
        super.endElement(uri, localName, qName);
        if ("Command".equals(localName) || "Command".equals(qName)) {
            throw new SAXUserEndException();
        }
    }

    public int getCommand() {
        return command;
    }
}
