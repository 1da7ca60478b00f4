/*
 * Receives package broadcasts and forwards each one to an ISWIMonitorObserver, choosing the
 * callback by the intent action and passing the package name taken from the intent data.
 */
package com.jallaren.antivirussc.antivirus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class SWIReceiver extends BroadcastReceiver 
{
	private ISWIMonitorObserver monitorObserver;
	
	public SWIReceiver(ISWIMonitorObserver _monitorObserver)
	{
		monitorObserver  = _monitorObserver;
	}
	/**
	 * Overwritten on each broadcast with the context that delivered it.
	 */
	Context context;
	public void onReceive(Context _context, Intent intent)
	{
		this.context = _context;
		// The registered filters require the "package" scheme, so the data reads "package:<name>"
		// and the scheme-specific part is the bare name.
		Uri uri = intent.getData();
		// package name carried by the broadcast
		String packageName = uri.getSchemeSpecificPart();
		
		// On an app update Android sends ADDED, then REPLACED, so both the installed and the
		// replaced callbacks run for one update.
		if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()))
		{
			monitorObserver.NqAvSWIMonitorInstalled(packageName);
		}
		else if (Intent.ACTION_PACKAGE_CHANGED.equals(intent.getAction()))
		{
			
		}
		else if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction()))
		{
			monitorObserver.NqAvSWIMonitorReplaced(packageName);
		}
		else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()))
		{
			monitorObserver.NqAvSWIMonitorRemoved(packageName);
		}
	}
}
