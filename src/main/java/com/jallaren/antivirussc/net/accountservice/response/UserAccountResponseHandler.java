/*
 * Uses ResponseHandler's rule unchanged: each leaf element's text is stored in the given content
 * under its element name.
 */
package com.jallaren.antivirussc.net.accountservice.response;

import android.content.ContentValues;

import com.jallaren.antivirussc.net.avservice.response.ResponseHandler;

/** The user server's answer: Result, ErrorCode, Email. */
public class UserAccountResponseHandler extends ResponseHandler {
    public UserAccountResponseHandler(ContentValues content) {
        super(content);
    }
}
