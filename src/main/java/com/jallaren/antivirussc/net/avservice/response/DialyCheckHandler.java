/*
 * Adds nothing to ResponseHandler; each leaf element's text fills the content.
 */
package com.jallaren.antivirussc.net.avservice.response;

import android.content.ContentValues;

public class DialyCheckHandler extends ResponseHandler {
    public DialyCheckHandler(ContentValues content) {
        super(content);
    }
}
