package com.jallaren.antivirussc.net.avservice.request;

import android.content.ContentValues;

import com.jallaren.antivirussc.Security;

/**
 * Card Recharge Request Clients sent request to server for Card Recharge. And
 * created XML for package to server, Content has <SerialNumber></SerialNumber>
 * SerialNumber is the Card serial Number
 * 
 */
public class CardRechargeReq extends Request {

	/** The content. */
	private ContentValues content;

	/**
	 * Instantiates a new card recharge req.
	 * 
	 * @param content
	 *            the content
	 */
	public CardRechargeReq(ContentValues content) {
		super(content);
		this.content = content;
		super.setCommand("2");
	}

	@Override
	public String getRequestXML() {
		addHeadString();
		addClientInfo();
		requestBuffer.append("\n\t<SerialNumber>");
		if (this.content.containsKey("SerialNumber"))
			requestBuffer.append(this.content.getAsString("SerialNumber"));
		requestBuffer.append("</SerialNumber>\n");

		requestBuffer.append("</Request>");
		return requestBuffer.toString();
	}

	@Override
	public byte[] getRequestBytes() {
		return Security.ecrypt(getRequestXML().getBytes());
	}
}
