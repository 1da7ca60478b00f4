/*
 * Adds nothing to ResponseHandler; each leaf element's text fills the content.
 */
package com.jallaren.antivirussc.net.avservice.response;

import android.content.ContentValues;

public class RegisterHandler extends ResponseHandler {
    public RegisterHandler(ContentValues content) {
        super(content);
    }
}
