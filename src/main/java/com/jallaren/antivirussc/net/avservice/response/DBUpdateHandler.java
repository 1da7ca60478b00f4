/*
 * Adds nothing to ResponseHandler; each leaf element's text fills the content.
 */
package com.jallaren.antivirussc.net.avservice.response;

import android.content.ContentValues;

public class DBUpdateHandler extends ResponseHandler {
    public DBUpdateHandler(ContentValues content) {
        super(content);
    }
}
