package com.jallaren.antivirussc.net.avservice.request;

import android.content.ContentValues;

import com.jallaren.antivirussc.Security;

/**
 * Database Download Request Client sent HTTP request to server for download
 * Database that server have
 * 
 */
public class DBDownloadReq extends Request {

	/** The content. */
	private ContentValues content;

	/**
	 * Instantiates a new dB download req.
	 * 
	 * @param content
	 *            the content
	 */
	public DBDownloadReq(ContentValues content) {
		super(content);
		this.content = content;
		super.setCommand("12");
	}

	@Override
	public String getRequestXML() {
		addHeadString();
		addClientInfo();
		requestBuffer.append("\n\t<VirusInfo>\n\t\t");
		requestBuffer.append("<ClientVersion>");
		if (this.content.containsKey("ClientVersion"))
			requestBuffer.append(this.content.getAsString("ClientVersion"));
		requestBuffer.append("</ClientVersion>\n\t\t");
		requestBuffer.append("<TargetVersion>");
		if (this.content.containsKey("TargetVersion"))
			requestBuffer.append(this.content.getAsString("TargetVersion"));
		requestBuffer.append("</TargetVersion>\n\t");
		requestBuffer.append("</VirusInfo>\n");

		requestBuffer.append("</Request>");
		return requestBuffer.toString();
	}

	@Override
	public byte[] getRequestBytes() {
		return Security.ecrypt(getRequestXML().getBytes());
	}
}
