package com.jallaren.antivirussc.antivirus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/*
 * Package manager helper (like android package manager)
 * to manage package uninstall
 */
public class  NqPackageManager
{
	private Context act;
	
	public NqPackageManager(Context act)
	{
		this.act = act;
	}
	
    /***Function to uninstall a package by the given package name**/
    public void uninstallPackage(String strPkgName)
    {
		// Only opens the system uninstall screen; the result is not returned here, so callers
		// check for the package afterwards.
		Intent intent = new Intent(Intent.ACTION_DELETE);
		Uri pkgUri = Uri.fromParts("package", strPkgName, null);
		intent.setData(pkgUri);
		// Needed so that a non-activity Context, such as a service, can start the activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		act.startActivity(intent);
    }    
    
}
