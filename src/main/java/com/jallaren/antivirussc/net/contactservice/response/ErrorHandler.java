/*
 * Adds nothing to ResponseHandler: leaf element texts are stored in the given content under their
 * names.
 */
package com.jallaren.antivirussc.net.contactservice.response;

import android.content.ContentValues;

import com.jallaren.antivirussc.net.avservice.response.ResponseHandler;

public class ErrorHandler extends ResponseHandler {
    public ErrorHandler(ContentValues content) {
        super(content);
    }
}
