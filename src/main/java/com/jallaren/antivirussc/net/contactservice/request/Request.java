/*
 * Builds one XML request as text from fixed values in Value, the platform language and entries of
 * a ContentValues map. getRequestXML writes the sections in a fixed order (header, mobile, client,
 * service, account) and then adds the end tag. Each section expects the whitespace the one before
 * it left, so its opening tag lines up. A missing optional key gives an empty element rather than
 * leaving the element out. getRequestBytes passes the default-charset bytes of that XML to
 * Security.ecrypt and returns its result.
 */
package com.jallaren.antivirussc.net.contactservice.request;

import android.content.ContentValues;

import com.jallaren.antivirussc.Security;
import com.jallaren.antivirussc.Value;
import com.jallaren.antivirussc.common.CommonMethod;

public class Request {
    
    /**
     * This map supplies the per-request values, and the no-argument constructor gives an empty
     * one, so every optional element comes out empty.
     */
    private ContentValues content;
    /**
     * Written as-is into the Command element; if setCommand is never called, StringBuffer.append
     * writes the text null.
     */
    private String command;
    
    public void setCommand(String command) {
		this.command = command;
	}
    
    // 数据容器
    public StringBuffer requestBuffer;
     
    public Request(ContentValues content){
    	this.content = content;
        requestBuffer = new StringBuffer();
    }
    
    public Request(){
        this.content = new ContentValues();
        requestBuffer = new StringBuffer();
    }
    
    /**
     * 添加MobileInfo
     */
    public void addMobileInfo() {
        requestBuffer.append("	<MobileInfo>\n");
        requestBuffer.append("		<Model>");
        requestBuffer.append(Value.Model);
        requestBuffer.append("</Model>\n");
        requestBuffer.append("		<Language>");
        requestBuffer.append(Value.Language);
        requestBuffer.append("</Language>\n");
        requestBuffer.append("		<Country>");
        requestBuffer.append(Value.Country);
        requestBuffer.append("</Country>\n");
        requestBuffer.append("		<IMEI>");
        // IMEI, IMSI, SC and APN are tested by value, so a key mapped to null still gives an empty
        // element.
        if(content.getAsString("IMEI") != null){
            requestBuffer.append(content.getAsString("IMEI"));
        }
        requestBuffer.append("</IMEI>\n");
        requestBuffer.append("		<IMSI>");
        if(content.getAsString("IMSI") != null){
            requestBuffer.append(content.getAsString("IMSI"));
        }
        requestBuffer.append("</IMSI>\n");
        requestBuffer.append("		<SMSCenter>");
        if(content.getAsString("SC") != null){
            requestBuffer.append(content.getAsString("SC"));
        }
        requestBuffer.append("</SMSCenter>\n");
        requestBuffer.append("		<CellID>");
        // CellID and LAC are tested by key only, so a key mapped to null passes the test,
        // getAsString returns null and append writes the text null.
        if(content.containsKey("CellID")){
            requestBuffer.append(content.getAsString("CellID"));            
        } 
        requestBuffer.append("</CellID>\n");
        requestBuffer.append("		<LAC>");
        if(content.containsKey("LAC")){
            requestBuffer.append(content.getAsString("LAC"));            
        } 
        requestBuffer.append("</LAC>\n");
        requestBuffer.append("		<APN>");
        if(content.getAsString("APN") != null){
            requestBuffer.append(content.getAsString("APN"));
        }
        requestBuffer.append("</APN>\n");
        // Ends with a newline and a tab, so the next section's opening tag, which is written
        // without indentation, lands one tab in.
        requestBuffer.append("	</MobileInfo>\n	");

    }
    
    /**
     * 添加ClientInfo
     */
    public void addClientInfo() {
        requestBuffer.append("<ClientInfo>\n");
        requestBuffer.append("		<PlatformID>");
        requestBuffer.append(Value.PlatformID);
        requestBuffer.append("</PlatformID>\n");
        requestBuffer.append("		<EditionID>");
        requestBuffer.append(Value.EditionID);
        requestBuffer.append("</EditionID>\n");
        requestBuffer.append("		<CorporationId>");
        requestBuffer.append(Value.CorporationId);
        requestBuffer.append("</CorporationId>\n");
        requestBuffer.append("		<SubCoopID>");
        requestBuffer.append(Value.SubCoopID);
        requestBuffer.append("</SubCoopID>\n");
        requestBuffer.append("		<SoftLanguage>");
        requestBuffer.append(CommonMethod.getPlatformLanguage());
        requestBuffer.append("</SoftLanguage>\n	");
        requestBuffer.append("</ClientInfo>\n	");
    }
    
    /**
     * 添加ServiceInfo
     */
    public void addServiceInfo() {
        requestBuffer.append("<ServiceInfo>\n");
        requestBuffer.append("		<UID>");
        if(content.containsKey("UID")){
            requestBuffer.append(content.getAsString("UID"));        
        }
        requestBuffer.append("</UID>\n");
        requestBuffer.append("		<Business>");
        requestBuffer.append(Value.Business);
        requestBuffer.append("</Business>\n");
        requestBuffer.append("		<ContentType>");
        if(content.containsKey("ContentType")){
            requestBuffer.append(content.getAsString("ContentType"));            
        } 
        requestBuffer.append("</ContentType>\n");
        requestBuffer.append("	</ServiceInfo>\n	");
        
    }
    
    /**
     * 添加Account
     */
    public void addAccountInfo() {
    	 requestBuffer.append("<JallarenAccount>\n");
         requestBuffer.append("		<Username>");
         if(content.containsKey("Username")){
             requestBuffer.append(content.getAsString("Username"));            
         } 
         requestBuffer.append("</Username>\n");
         requestBuffer.append("		<Password>");
         if(content.containsKey("Password")){
             // The password goes inside a CDATA section, so characters such as < or & in it can be
             // written without escaping.
             requestBuffer.append("<![CDATA["+ content.getAsString("Password") +"]]>");
         } 
         requestBuffer.append("</Password>\n	");
         requestBuffer.append("</JallarenAccount>\n");
    }
    
    /**
     * XML数据头信息
     */
    public void addHeadString() {
        // 添加xml头
        requestBuffer.append(Value.XML_HEAD);
        requestBuffer.append(Value.m_szBeginTag);
        requestBuffer.append("	<Protocol>");
        requestBuffer.append(Value.ContactBackupProtocolVersion);
        requestBuffer.append("</Protocol>\n	");
        requestBuffer.append("<Command>");
        requestBuffer.append(command);
        requestBuffer.append("</Command>\n");
        requestBuffer.append("	<FileType>");
        if(content.containsKey("FileType")){
        	requestBuffer.append(content.getAsString("FileType"));
        }
        requestBuffer.append("</FileType>\n");
    }
  
    /**
     * 返回XML格式数据
     */
    public String getRequestXML() {
    	// The buffer is never cleared, so a second call appends another full document after the
    	// first and returns both; build one document per instance.
    	addHeadString();
    	addMobileInfo();
    	addClientInfo();
    	addServiceInfo();
    	addAccountInfo();
        requestBuffer.append(Value.m_szEndTag);
        return requestBuffer.toString(); 
    }
    
    /**
     * 返回byte数组
     */
    public byte[] getRequestBytes() {
        // 加密
        return Security.ecrypt(getRequestXML().getBytes());
    }

}
