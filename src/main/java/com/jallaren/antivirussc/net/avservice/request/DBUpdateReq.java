package com.jallaren.antivirussc.net.avservice.request;

import android.content.ContentValues;

import com.jallaren.antivirussc.Security;

/**
 * Database Update Request This class send to server request for Database
 * Update, submit the current Database information to Server.
 * 
 */
public class DBUpdateReq extends Request {

	/** The content. */
	private ContentValues content;

	/**
	 * Instantiates a new dB update req.
	 * 
	 * @param content
	 *            the content
	 */
	public DBUpdateReq(ContentValues content) {
		super(content);
		this.content = content;
		super.setCommand("11");
	}

	@Override
	public String getRequestXML() {
		addHeadString();
		addClientInfo();
		requestBuffer.append("\n\t<VirusInfo>\n\t\t");
		requestBuffer.append("<VirusVersion>");
		if (this.content.containsKey("VirusVersion"))
			requestBuffer.append(this.content.getAsString("VirusVersion"));
		requestBuffer.append("</VirusVersion>\n\t");
		requestBuffer.append("</VirusInfo>\n");

  requestBuffer.append("</Request>");
  return requestBuffer.toString();
 }

 @Override
 public byte[] getRequestBytes() {
  return Security.ecrypt(getRequestXML().getBytes());
 }
}
