package com.jallaren.antivirussc.antivirus;

/**
 * Interface for antivirus scan UI.
 */
public interface IScanUi
{
	/**
	 * Update scan progressbar view.
	 * 
	 * @param currentProcess
	 *            current scanned file number
	 * @param totalProcess
	 *            total scanned file number
	 */
	public void updateScanProgress(int currentProcess, int totalProcess);

	/**
	 * Update scan progressbar view in thread.
	 * 
	 * @param currentProcess
	 *            current scanned file number
	 * @param totalProcess
	 *            total scanned file number
	 */
	public void updateScanProgressThread(int currentProcess, int totalProcess);

	/**
	 * Update scan status view.
	 * 
	 * @param path
	 *            file full path
	 * @param isPkg
	 *            whether it is a installed package or not
	 * @param isVirus
	 *            whether it is a virus or not
	 */
	public void updateScanFile(String path, boolean isPkg, boolean isVirus);

	/**
	 * Update scan status view in thread.
	 * 
	 * @param path
	 *            file full path
	 * @param isPkg
	 *            whether it is a installed package or not
	 * @param isVirus
	 *            whether it is a virus or not
	 */
	public void updateScanFileThread(String path, boolean isPkg, boolean isVirus);

	/**
	 * Show scan start view.
	 */
	public void notifyScanBegin();

	/**
	 * Show scan start view in thread.
	 */
	public void notifyScanBeginThread();

	/**
	 * Show scan finish view.
	 */
	public void notifyScanEnd();

	/**
	 * Show scan finish view in thread.
	 */
	public void notifyScanEndThread();
	
	/**
	 * Update scan status view with a free text message.
	 */
	public void updateScanStatus(String str);
	
	/**
	 * Update scan status view with a free text message in thread.
	 */
	public void updateScanStatusThread(String str);
}
