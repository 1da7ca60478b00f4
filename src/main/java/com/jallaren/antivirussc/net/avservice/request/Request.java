/*
 * Assembles a request document as text in requestBuffer and passes its bytes to Security.ecrypt.
 * Callers set the command first. getRequestXML then writes the XML declaration and header with
 * addHeadString, the device, client and service blocks with addClientInfo, and the closing tag.
 * The request subclasses in this package override getRequestXML to put their own elements between
 * the client info and the closing tag. Every variable value comes from the ContentValues given to
 * the constructor.
 */
package com.jallaren.antivirussc.net.avservice.request;

import android.content.ContentValues;

import com.jallaren.antivirussc.Security;
import com.jallaren.antivirussc.Value;
import com.jallaren.antivirussc.common.CommonMethod;

/**
 * Builds the XML request package sent to the service.
 */
public class Request {

	/**
	 * Only ever appended to and never cleared, so each getRequestXML call adds a whole further
	 * document after any text already there; build one request per instance.
	 */
	public StringBuffer requestBuffer;

	/** The content which used to created Request package. */
	private ContentValues content;

	/** The command for which operation. */
	private String command;

	/**
	 * set command.
	 * 
	 * @param command
	 *            the new command
	 */
	public void setCommand(String command) {
		this.command = command;
	}

	/**
	 * Instantiates a new request with ContentValues.
	 * 
	 * @param content
	 *            the content
	 */
	public Request(ContentValues content) {
		this.content = content;
		requestBuffer = new StringBuffer();
	}

	public Request() {
		requestBuffer = new StringBuffer();
	}

	/**
	 * Adds the client info.
	 */
	public void addClientInfo() {
		// Model, Language, Country, PlatformID, EditionID and Business are fixed strings, while
		// SoftLanguage and SubCoopID come from CommonMethod and Value; IMEI and IMSI stay empty
		// when their value is null.
		requestBuffer.append("\t<MobileInfo>\n\t\t<Model>");
		requestBuffer.append("Android 2.0");
		requestBuffer.append("</Model>\n\t\t<Language>");
		requestBuffer.append("31");
		requestBuffer.append("</Language>\n\t\t<Country>");
		requestBuffer.append("86");
		requestBuffer.append("</Country>\n\t\t<IMEI>");
		if (content.getAsString("IMEI") != null)
			requestBuffer.append(content.getAsString("IMEI"));
		requestBuffer.append("</IMEI>\n\t\t<IMSI>");
		if (content.getAsString("IMSI") != null)
			requestBuffer.append(content.getAsString("IMSI"));
		requestBuffer.append("</IMSI>\n\t\t<SMSCenter>");
		// SC, CellID, LAC and APN fall back to "1" when the key is missing or its value is empty;
		// for example a CellID of "" is written as <CellID>1</CellID>.
		if (content.containsKey("SC")
				&& !content.getAsString("SC").equals(""))
			requestBuffer.append(content.getAsString("SC"));
		else
			requestBuffer.append("1");
		requestBuffer.append("</SMSCenter>\n\t\t<CellID>");
		if (content.containsKey("CellID")
				&& !content.getAsString("CellID").equals(""))
			requestBuffer.append(content.getAsString("CellID"));
		else
			requestBuffer.append("1");
		requestBuffer.append("</CellID>\n\t\t<LAC>");
		if (content.containsKey("LAC")
				&& !content.getAsString("LAC").equals(""))
			requestBuffer.append(content.getAsString("LAC"));
		else
			requestBuffer.append("1");
		requestBuffer.append("</LAC>\n\t\t<APN>");
		if (content.containsKey("APN")
				&& !content.getAsString("APN").equals(""))
			requestBuffer.append(content.getAsString("APN"));
		else
			requestBuffer.append("1");
		requestBuffer.append("</APN>\n\t</MobileInfo>\n\t");
		requestBuffer.append("<ClientInfo>\n\t\t<SoftLanguage>");
		requestBuffer.append(CommonMethod.getPlatformLanguage());
		requestBuffer.append("</SoftLanguage>\n\t\t<PlatformID>");
		requestBuffer.append("350");
		requestBuffer.append("</PlatformID>\n\t\t<EditionID>");
		requestBuffer.append("344");
		requestBuffer.append("</EditionID>\n\t\t<SubCoopID>");
		requestBuffer.append(Value.SubCoopID);
		requestBuffer.append("</SubCoopID>\n\t</ClientInfo>\n\t");
		requestBuffer.append("<ServiceInfo>\n\t\t<UID>");
		// UID is written only when the key is present; otherwise the element stays empty.
		if (this.content.containsKey("UID"))
			requestBuffer.append(this.content.getAsString("UID"));
		requestBuffer.append("</UID>\n\t\t<Business>");
		requestBuffer.append("101");
		requestBuffer.append("</Business>\n\t</ServiceInfo>\n");
	}

	/**
	 * Adds the head string.
	 */
	public void addHeadString() {
		requestBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		requestBuffer.append("<Request>\n");
		requestBuffer.append("\t<Protocol>");
		requestBuffer.append("1.0.0");
		requestBuffer.append("</Protocol>\n\t<Command>");
		// command is read here, so setCommand must run before getRequestXML; an unset command is
		// appended as the text null.
		requestBuffer.append(command);
		requestBuffer.append("</Command>\n\t<Mandatory>");
		requestBuffer.append("Y");
		requestBuffer.append("</Mandatory>\n");

	}

	/**
	 * Gets the request xml.
	 * 
	 * @return the request xml
	 */
	public String getRequestXML() {
		addHeadString();
		addClientInfo();
		requestBuffer.append("</Request>");
		return requestBuffer.toString();
	}

	/**
	 * Gets the request bytes.
	 * 
	 * @return the request bytes
	 */
	public byte[] getRequestBytes() {
		// Goes through getRequestXML, so it also appends to requestBuffer; getBytes uses the
		// platform default charset.
		return Security.ecrypt(getRequestXML().getBytes());
	}

}
