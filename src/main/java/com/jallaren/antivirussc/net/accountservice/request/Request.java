/*
 * Builds the XML body of a user-server request in a StringBuffer. It writes a header with protocol
 * and command, then mobile, client and service sections, then Value.m_szEndTag. Values come from
 * the constructor's ContentValues and from constants in Value. Subclasses call the same builders
 * in the same order and insert a Properties section before the closing tag.
 */
package com.jallaren.antivirussc.net.accountservice.request;

import android.content.ContentValues;

import com.jallaren.antivirussc.Value;

/**
 * 业务请求基类
 */
public class Request {

	private ContentValues content;

	/**
	 * Public so subclasses can append their own sections. Every builder appends, so one instance
	 * yields one message.
	 */
	public StringBuffer requestBuffer;
	
	/**
	 * Null until a subclass calls setCommand; in that case StringBuffer.append writes the text
	 * null.
	 */
	private String command;

	public void setCommand(String command) {
		this.command = command;
	}

	/**
	 * 构造函数
	 * 
	 * @param content
	 */
	public Request(ContentValues content) {
		this.content = content;
		requestBuffer = new StringBuffer();
	}

	/**
	 * Leaves content null, so addMobileInfo and addServiceInfo would throw NullPointerException on
	 * this instance.
	 */
	public Request(){
		requestBuffer = new StringBuffer();
	}
	
	/**
	 * 添加手机参数信息
	 */
	public void addMobileInfo() {

		requestBuffer.append("<MobileInfo>\n\t\t<Model>");

		requestBuffer.append(Value.Model);
		requestBuffer.append("</Model>\n\t\t<Language>");
		requestBuffer.append(Value.Language);
		requestBuffer.append("</Language>\n\t\t<Country>");
		requestBuffer.append(Value.Country);
		requestBuffer.append("</Country>\n\t\t<IMEI>");

		// IMEI, IMSI, SC and APN are skipped when null; CellID, LAC and UID are tested with
		// containsKey instead. An absent value leaves an empty element.
		if (content.getAsString("IMEI") != null) {
			requestBuffer.append(content.getAsString("IMEI"));

		}
		requestBuffer.append("</IMEI>\n\t\t<IMSI>");

		if (content.getAsString("IMSI") != null) {

			requestBuffer.append(content.getAsString("IMSI"));
		}
		requestBuffer.append("</IMSI>\n\t\t<SMSCenter>");

		if (content.getAsString("SC") != null) {
			requestBuffer.append(content.getAsString("SC"));
		}
		requestBuffer.append("</SMSCenter>\n\t\t<CellID>");
		if (content.containsKey("CellID")) {

			requestBuffer.append(content.getAsString("CellID"));
		}
		requestBuffer.append("</CellID>\n\t\t<LAC>");
		if (content.containsKey("LAC")) {

			requestBuffer.append(content.getAsString("LAC"));
		}
		requestBuffer.append("</LAC>\n\t\t<APN>");
		if (content.getAsString("APN") != null) {
			requestBuffer.append(content.getAsString("APN"));
		}
		requestBuffer.append("</APN>\n\t</MobileInfo>\n\t");

	}

	/**
	 * 添加软件相关信息
	 */
	public void addClientInfo() {

		requestBuffer.append("<ClientInfo>\n\t\t<SoftLanguage>");
		requestBuffer.append(Value.SoftLanguage);
		requestBuffer.append("</SoftLanguage>\n\t\t<PlatformID>");
		requestBuffer.append(Value.PlatformID);
		requestBuffer.append("</PlatformID>\n\t\t<EditionID>");
		requestBuffer.append(Value.EditionID);
		requestBuffer.append("</EditionID>\n\t\t<SubCoopID>");
		requestBuffer.append(Value.SubCoopID);
		requestBuffer.append("</SubCoopID>\n\t");
		requestBuffer.append("</ClientInfo>\n\t");

	}

	/**
	 * 添加用户信息
	 */
	public void addServiceInfo() {

		requestBuffer.append("<ServiceInfo>\n\t\t<UID>");
		if (content.containsKey("UID")) {
			requestBuffer.append(content.getAsString("UID"));

		}
		requestBuffer.append("</UID>\n\t\t<Business>");

		requestBuffer.append(Value.Business);
		requestBuffer.append("</Business>\n\t");
		requestBuffer.append("</ServiceInfo>\n\t");
	}

	/**
	 * 添加请求头信息
	 */
	public void addHeadString() {

		// Must run first, since it writes Value.XML_HEAD and Value.m_szBeginTag ahead of the
		// Protocol and Command elements.
		requestBuffer.append(Value.XML_HEAD);

		requestBuffer.append(Value.m_szBeginTag);

		requestBuffer.append("\t<Protocol>");
		requestBuffer.append(Value.ProtocolVersion);
		requestBuffer.append("</Protocol>\n\t<Command>");
		requestBuffer.append(command);
		requestBuffer.append("</Command>\n\t");
	}

	/**
	 * 获取请求报文
	 * 
	 * @return
	 */
	public String getRequestXML() {

		// Call once per instance, because a second call appends another full message to the same
		// buffer.
		addHeadString();
		addMobileInfo();
		addClientInfo();
		addServiceInfo();
		requestBuffer.append(Value.m_szEndTag);
		return requestBuffer.toString();

	}

	/**
	 * 获取请求报文
	 * 
	 * @return
	 */
	public byte[] getRequestBytes() {

		// String.getBytes encodes with the platform default charset.
		return getRequestXML().getBytes();
	}
}
