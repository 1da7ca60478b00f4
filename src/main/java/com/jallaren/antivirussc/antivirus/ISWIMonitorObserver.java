/*
 * Three callbacks, each given a package name, for installed, replaced and removed events.
 */
package com.jallaren.antivirussc.antivirus;

interface ISWIMonitorObserver
{
	//Call back for SWI monitor
	public void NqAvSWIMonitorInstalled(String packageName);
	public void NqAvSWIMonitorReplaced(String packageName);
	public void NqAvSWIMonitorRemoved(String packageName);
}
