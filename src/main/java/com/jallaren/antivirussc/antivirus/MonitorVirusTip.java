/*
 * Asks whether to uninstall a package reported by the monitor, using the type, name, path and
 * virus name from the starting intent. Yes starts the system uninstall screen and sets
 * isDeletingPackage. When this activity resumes afterwards, it logs whether the package's path is
 * gone and then finishes; No finishes at once.
 */
package com.jallaren.antivirussc.antivirus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.jallaren.antivirussc.common.CommonMethod;
import com.jallaren.antivirussc.log.LogEngine;
import com.jallaren.antivirussc15.R;

import java.io.File;

public class MonitorVirusTip extends Activity
{
	VirusItem	vi;
	boolean		isPaused;
	boolean		isDeletingPackage
				= false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		vi = new VirusItem();

		Intent intent = getIntent();
		// type falls back to -1 when the extra is absent. Such an item matches no VIRUS_PACKAGE
		// check in onResume, so nothing is logged, but the activity still finishes.
		vi.type = intent.getIntExtra("type", -1);
		vi.name = intent.getStringExtra("name");
		vi.fullPath = intent.getStringExtra("path");
		vi.virusName = intent.getStringExtra("virusname");

		DialogInterface.OnClickListener listenerYes = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// vi.name, not the path, is handed over as the package name.
				DeletePackage(vi.name);
			}
		};

		DialogInterface.OnClickListener listenerNo = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				finishA();
			}
		};

		String str =
				getResources().getString(R.string.text_monitor_delete_tip, vi.virusName, vi.fullPath);
				

		CommonMethod.yesNoBtnDialogListen(this, listenerYes, listenerNo, str, R.string.label_tip);
	}

    void finishA()
	{
		finish();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (isDeletingPackage)
		{
			LogEngine logEngine = new LogEngine();
			logEngine.openDB(getFilesDir().getPath());
			File file = new File(vi.fullPath);
			// Path existence decides the entry: a path still present logs 7, a missing one logs 6,
			// the same codes AntiVirusScanResult uses.
			if (file.exists())// not deleted, but should be.
			{
				if (vi.type == VirusItem.VIRUS_PACKAGE)
				{
					logEngine.insertItem(7, vi.virusName);
				}
			}
			else
			{
				if (vi.type == VirusItem.VIRUS_PACKAGE)
				{
					logEngine.insertItem(6, vi.virusName);
				}
			}
			logEngine.closeDB();
			isDeletingPackage = false;
			finish();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		isPaused = true;

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

	}

	public void DeletePackage(String packageName)
	{
		// delete
		NqPackageManager pm = new NqPackageManager(this);
		try
		{
			// A failure to start the uninstall screen is only printed. The flag below is still
			// set, so the next resume logs by path as usual.
			pm.uninstallPackage(packageName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Set right after startActivity returns, which happens before the uninstall screen covers
		// this activity, so the flag is in place for the resume that follows.
		isDeletingPackage = true;

	}

}
