package com.jallaren.antivirussc.net.contactservice.response;

import android.content.ContentValues;

import com.jallaren.antivirussc.Value;
import com.jallaren.antivirussc.net.avservice.response.ResponseHandler;

/**
 * The contact server's answer (903) to one uploaded packet: whether this packet was stored and
 * whether the whole file has arrived.
 */
public class UploadInfoHandler extends ResponseHandler {
    public UploadInfoHandler() {
        super(new ContentValues());
    }

    public boolean getThisTimeStatus() {
        return "1".equals(content.getAsString(Value.PacketStatus));
    }

    public boolean getTotalStatus() {
        return "1".equals(content.getAsString(Value.TotalStatus));
    }
}
