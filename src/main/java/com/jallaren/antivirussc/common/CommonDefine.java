package com.jallaren.antivirussc.common;

/**
 * Constants shared by the screens and services.
 */
public class CommonDefine {
    /** Title of the monitor's status bar notification: the application's name. */
    public static final String NOTIFICATION_MAIN = "JallaRen Antivirus";
}
