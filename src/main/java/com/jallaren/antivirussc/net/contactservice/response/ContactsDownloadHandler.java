/*
 * Adds nothing to ResponseHandler: every leaf element's text is stored in the given content under
 * its name.
 */
package com.jallaren.antivirussc.net.contactservice.response;

import android.content.ContentValues;

import com.jallaren.antivirussc.net.avservice.response.ResponseHandler;

public class ContactsDownloadHandler extends ResponseHandler {
    public ContactsDownloadHandler(ContentValues content) {
        super(content);
    }
}
