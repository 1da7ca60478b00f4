package com.jallaren.antivirussc.net.avservice.response;

import org.xml.sax.SAXException;

/**
 * Call Parser stop use following entry.
 */
public class SAXUserEndException extends SAXException {

	private static final long serialVersionUID = 1L;

}
