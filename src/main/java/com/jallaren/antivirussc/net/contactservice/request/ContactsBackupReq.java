/*
 * Declares a public class with no fields, constructors or methods of its own.
 */
package com.jallaren.antivirussc.net.contactservice.request;

public class ContactsBackupReq {
}
