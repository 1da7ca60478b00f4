/*
 * Scans each newly installed or replaced package's APK with the antivirus engine and reports the
 * result through a single ongoing notification. beginMonitorSWI registers one SWIReceiver, which
 * calls back into the NqAvSWIMonitor methods here. Those methods call scanPackage, then either
 * open MonitorVirusTip with the detection or post a clean result. scanPackage reuses
 * AntiVirusScanDoing.scController when it exists, using its isFullScaning and isMonitorScaning
 * flags to share the engine with a running full scan. endMonitorSWI must follow beginMonitorSWI,
 * because it unregisters the receiver that call created.
 */
package com.jallaren.antivirussc.antivirus;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.jallaren.antivirussc.AntiVirusMain;
import com.jallaren.antivirussc.common.CommonDefine;
import com.jallaren.antivirussc.log.LogEngine;
import com.jallaren.antivirussc15.R;

public class SWIManager implements ISWIMonitorObserver
{
	/**
	 * contextWrapper is used only to register and unregister the receiver; context serves system
	 * services, strings, the package manager and activity launches.
	 */
	private ContextWrapper contextWrapper; 
    Context context;
    
	public SWIManager(ContextWrapper contextWrapper, Context _context)
	{
		this.contextWrapper = contextWrapper;
		context = _context;
	}
	
	/**
	 * Null until beginMonitorSWI runs; endMonitorSWI unregisters whatever this holds.
	 */
	private SWIReceiver receiver;
	
	public void beginMonitorSWI()
	{
		receiver = new SWIReceiver(this);
		
		// only broadcasts whose data uses the "package" scheme
		IntentFilter filter1 = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter1.addDataScheme("package");

		IntentFilter filter2 = new IntentFilter(Intent.ACTION_PACKAGE_REPLACED);
		filter2.addDataScheme("package");
		
		IntentFilter filter3 = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
		filter3.addDataScheme("package");

		// The same receiver is registered once per action, and a single unregisterReceiver call
		// removes all three registrations.
		contextWrapper.registerReceiver(receiver, filter1);
		contextWrapper.registerReceiver(receiver, filter2);
		contextWrapper.registerReceiver(receiver, filter3);
	}

	public void endMonitorSWI()
	{
		contextWrapper.unregisterReceiver(receiver);
	}

	/**
	 * Last detection found by scanPackage; it is only overwritten on a hit, so callers read it
	 * only after scanPackage returned 1.
	 */
	VirusItem vi;
	
	/**
	 * Every call posts under the same fixed id, so each status replaces the previous one rather
	 * than stacking; the ongoing flag keeps the user from swiping it away, and tapping it opens
	 * AntiVirusMain.
	 */
	public void showNotification(String title)
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = new Notification(R.drawable.icon, title, System.currentTimeMillis());
		n.flags |= Notification.FLAG_ONGOING_EVENT;
		Intent mainIntent = new Intent(context, AntiVirusMain.class);
		PendingIntent pi = PendingIntent.getActivity(context, 0, mainIntent, 0);
		n.setLatestEventInfo(context, CommonDefine.NOTIFICATION_MAIN, title, pi);
        notificationManager.notify(16616, n);
	}

	/**
	 * Returns 1 when the engine names a virus in the package's APK, otherwise 0, including when
	 * the engine fails to load; for example, a package removed before the lookup throws
	 * NameNotFoundException and is reported as safe.
	 */
	private int scanPackage(String packageName)
	{
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo;
		try 
		{
			packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
			return 0;
		}
		// publicSourceDir is the APK path handed to the engine.
		String fullPath = packageInfo.applicationInfo.publicSourceDir;
		
		int res = 0;
		
		LogEngine logEngine = new LogEngine();
		logEngine.openDB(context.getFilesDir().getPath());
		
		// With no controller, a temporary one is built, used for this single check, torn down and
		// the static reference cleared, so a later full scan creates its own.
		if(AntiVirusScanDoing.scController == null)
		{
			AntiVirusScanDoing.scController = new ScanController(context, null, pm);
			AntiVirusScanDoing.scController.isMonitorScaning = true;
			res = AntiVirusScanDoing.scController.CreateAvFunc();
			// A nonzero load result means the engine failed; it is released and 0 returned, so
			// callers show the package as safe.
			if(res != 0)
			{
				AntiVirusScanDoing.scController.DeleteAvFunc();
				AntiVirusScanDoing.scController = null;
				logEngine.closeDB();
				return 0;
			}
			String virusName = AntiVirusScanDoing.scController.AvFuncCheck(fullPath);
			if(virusName != null)
			{
				vi = new VirusItem();
				vi.name = packageName;
				vi.fullPath = fullPath;
				vi.type = VirusItem.VIRUS_PACKAGE;
				vi.virusName = virusName;
				logEngine.insertItem(4, virusName);
				res = 1;
			}
			AntiVirusScanDoing.scController.DeleteAvFunc();
			AntiVirusScanDoing.scController = null;
		}
		else
		{
			// A controller already exists, typically one driving or left by a full scan, so it is
			// reused instead of replaced.
			AntiVirusScanDoing.scController.isMonitorScaning = true;
			boolean isCreate = false;
			// during a full scan the engine is shared with the scan thread
			if(AntiVirusScanDoing.scController.isFullScaning == false && !AntiVirusScanDoing.scController.IsAvFuncCreated())
			{
				// isCreate records that this call loaded the engine, so only this call unloads it;
				// an engine loaded by a running full scan stays in place.
				isCreate = true;
				res = AntiVirusScanDoing.scController.CreateAvFunc();
				if(res != 0)
				{
					AntiVirusScanDoing.scController.DeleteAvFunc();
					AntiVirusScanDoing.scController.isMonitorScaning = false;
					logEngine.closeDB();
					return 0;
				}
			}
			// AvFuncCheck returns null when no engine is loaded, so a full scan that has already
			// unloaded its engine makes this check report clean.
			String virusName = AntiVirusScanDoing.scController.AvFuncCheck(fullPath);
			if(virusName != null)
			{
				vi = new VirusItem();
				vi.name = packageName;
				vi.fullPath = fullPath;
				vi.type = VirusItem.VIRUS_PACKAGE;
				vi.virusName = virusName;
				logEngine.insertItem(4, virusName);
				res = 1;
			}
			AntiVirusScanDoing.scController.isMonitorScaning = false;
			if(isCreate)
				AntiVirusScanDoing.scController.DeleteAvFunc();
		}
		logEngine.closeDB();
		
		return res;
	}
	
	/**
	 * Runs synchronously inside the receiver callback: posts a scanning notice, scans, then
	 * replaces the notice with the result.
	 */
	public void NqAvSWIMonitorInstalled(String packageName)
	{
		String title = context.getString(R.string.text_monitor_scaning, packageName);
		this.showNotification(title);

		int res = scanPackage(packageName);
		if(res > 0)
		{
			this.showNotification(context.getString(R.string.text_monitor_virus, packageName));
			// NEW_TASK is required to start an activity from a non-Activity context; the extras
			// use the same keys that VirusDetail reads.
			Intent intent = new Intent(context, MonitorVirusTip.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.putExtra("name", vi.name);
			intent.putExtra("path", vi.fullPath);
			intent.putExtra("virusname", vi.virusName);
			intent.putExtra("type", vi.type);
            context.startActivity(intent);
		}
		else
		{
			this.showNotification(context.getString(R.string.text_monitor_safe, packageName));
		}
	}

	/**
	 * Same flow as the install case, but only the result notification is posted.
	 */
	public void NqAvSWIMonitorReplaced(String packageName)
	{
		context.getString(R.string.text_monitor_scaning, packageName);

		int res = scanPackage(packageName);
		if(res > 0)
		{
			this.showNotification(context.getString(R.string.text_monitor_virus, packageName));
			Intent intent = new Intent(context, MonitorVirusTip.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.putExtra("name", vi.name);
			intent.putExtra("path", vi.fullPath);
			intent.putExtra("virusname", vi.virusName);
			intent.putExtra("type", vi.type);
            context.startActivity(intent);
		}
		else
		{
			this.showNotification(context.getString(R.string.text_monitor_safe, packageName));
		}
	}

	public void NqAvSWIMonitorRemoved(String packageName)
	{
		
	}
	
	/**
	 * Any exception from the uninstall request is printed and swallowed, so the caller gets no
	 * failure signal.
	 */
	public void NqAvSWIMonitorDeletePackage(String packageName)
	{
		NqPackageManager pm = new NqPackageManager(context);
		try 
		{
			pm.uninstallPackage(packageName);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
}
