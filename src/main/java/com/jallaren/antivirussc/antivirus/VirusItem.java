/*
 * Plain record of one detection; type takes one of the three constants, which select the handling
 * in ScanController and VirusDetail.
 */
package com.jallaren.antivirussc.antivirus;

public class VirusItem
{
	public String name;
	public String fullPath;
	public int type;
	public String virusName;
	
	public int pid;
	
	public static final int VIRUS_FILE = 1;
	public static final int VIRUS_PACKAGE = 2;
	public static final int VIRUS_PROCESS = 3;
}
