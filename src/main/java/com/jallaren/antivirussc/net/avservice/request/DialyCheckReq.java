package com.jallaren.antivirussc.net.avservice.request;

import android.content.ContentValues;

import com.jallaren.antivirussc.Security;

/**
 * Dialy Check Request Send package to check the service is valid.
 * 
 */
public class DialyCheckReq extends Request {

	/** The content. */
	private ContentValues content;

	/**
	 * Instantiates a new dialy check req.
	 * 
	 * @param content
	 *            the content
	 */
	public DialyCheckReq(ContentValues content) {
		super(content);
		this.content = content;
		super.setCommand("16");
	}

	@Override
	public String getRequestXML() {
		addHeadString();
		addClientInfo();
		requestBuffer.append("\n\t<VirusInfo>\n\t\t");
		requestBuffer.append("<ClientVersion>");
		if (this.content.containsKey("ClientVersion"))
			requestBuffer.append(this.content.getAsString("ClientVersion"));
		requestBuffer.append("</ClientVersion>\n\t");
		requestBuffer.append("</VirusInfo>\n");

		requestBuffer.append("</Request>");
		return requestBuffer.toString();
	}

	@Override
	public byte[] getRequestBytes() {
		return Security.ecrypt(getRequestXML().getBytes());
	}
}
