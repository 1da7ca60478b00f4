package com.jallaren.antivirussc;

/*
 * No-op logger for the Antivirus SC
 */
public class Log {
	
	/**
	 * Drops both arguments. Callers still pay for building the message string.
	 */
	public static void d(String tag, String msg) {
	}
}
