/*
 * Builds the request with command code "4". Its only property is the username, written after the
 * shared header, mobile, client and service sections.
 */
package com.jallaren.antivirussc.net.accountservice.request;

import android.content.ContentValues;
import android.text.TextUtils;

import com.jallaren.antivirussc.Value;

public class UserAccountPasswordFindBackReq extends Request {

	private ContentValues content;

	public UserAccountPasswordFindBackReq(ContentValues content) {
		super(content);

		this.content = content;
		super.setCommand("4");

	}

	@Override
	public String getRequestXML() {

		addHeadString();
		addMobileInfo();
		addClientInfo();
		addServiceInfo();
		addProperties();
		requestBuffer.append(Value.m_szEndTag);
		return requestBuffer.toString();

	}

	/**
	 * HTML encoding keeps reserved XML characters in the username from breaking the message. A
	 * missing key yields an empty element.
	 */
	private void addProperties() {

		requestBuffer
				.append("<Properties>\n\t\t<Property name=\"username\">");

		if (content.containsKey("Username")) {
			requestBuffer.append(TextUtils.htmlEncode(content.getAsString("Username")));
		}

		requestBuffer.append("</Property>\n\t");
		requestBuffer.append("</Properties>\n");

	}

	@Override
	public byte[] getRequestBytes() {

		return getRequestXML().getBytes();
	}

}
