/*
 * Adds nothing to ResponseHandler; leaf element texts fill the content.
 */
package com.jallaren.antivirussc.net.avservice.response;

import android.content.ContentValues;

public class ErrorHandler extends ResponseHandler {
    public ErrorHandler(ContentValues content) {
        super(content);
    }
}
