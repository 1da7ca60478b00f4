/*
 * Runs a full device scan on its own thread and also gives the install monitor synchronized access
 * to one engine instance. run loads the engine through CreateAvFunc, which first applies any
 * pending database update. It then checks every file under /sdcard/ and every installed
 * application's APK, reporting through IScanUi, collecting hits in virusVector, and finally
 * unloads the engine. canRun is polled around each 100 ms pause so another thread can stop the
 * scan. isFullScaning tells SWIManager whether the engine is shared; deleteVirus and ignoreVirus
 * consume virusVector afterwards.
 */
package com.jallaren.antivirussc.antivirus;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.jallaren.antivirussc.Preferences;
import com.jallaren.antivirussc.common.CommonMethod;
import com.jallaren.antivirussc.log.LogEngine;
import com.jallaren.antivirussc15.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class ScanController extends Thread
{
	private Context context;
	private IScanUi scanUi;
	AntiVirusFunc avfunc; 
	LogEngine logEngine;
	/**
	 * isFullScaning is true for the duration of run; SWIManager reads it before loading a second
	 * engine.
	 */
	public volatile boolean isFullScaning = false;
	public volatile boolean isMonitorScaning = false;
	
	public Vector<VirusItem> virusVector;
	private PackageManager pm;

	/**
	 * The current count rises by one per scanned file or package; the total is fixed before
	 * scanning begins.
	 */
	private int currentItemForScrollBar;
	private int totalItemForScrollBar;
	
	/**
	 * Must be set true through setCanRun before start, or run returns at once; setting it false
	 * ends the scan at its next check.
	 */
	public volatile boolean canRun;
	
	public void setCanRun(boolean can)
	{
		this.canRun = can;
	}
	
	public boolean IsCanRun()
	{
		return canRun;
	}
	
	public ScanController(Context ct ,IScanUi scanUi, PackageManager pm)
	{
		super("NqAvSacn");
		this.scanUi = scanUi;
		this.pm = pm;
		this.context = ct;
	}

	/**
	 * Applies a pending update when the stored new version differs from the current one and is not
	 * empty. On failure, the pending version is reset to the current one, so later calls skip the
	 * update. Copy errors are only printed and loading still runs; the engine's load result is
	 * returned, with 0 meaning loaded.
	 */
	public synchronized int CreateAvFunc()
	{
		int loadres;
		Preferences pf = new Preferences(context);
		String oldVer = pf.getVirusDBVersion();
		String newVer = pf.getNewVirusDBVersion();
        if (!oldVer.equals(newVer) && !TextUtils.isEmpty(newVer))
        {
        	String path = pf.getNewVirusDBPath();
            loadres = UpdateVirusDB(context, path, newVer);
            if (loadres != 0)
            {
            	pf.setNewVirusDBVersion(oldVer);
            }
        }
        
        try
        {
            FileUtils.copyVirusDb(context);
        }
        catch(IOException e1)
        {
        	e1.printStackTrace();
        }
		avfunc = new AntiVirusFunc(); 
		String IMEI = CommonMethod.getIMEI(context);
		loadres = avfunc.avEngineLoad(FileUtils.virusDbFilePath(context), FileUtils.recoverDbFilePath(context), IMEI, 0);
		return loadres;
	}
	
	public synchronized boolean IsAvFuncCreated()
	{
		return avfunc != null;
	}
	
	/**
	 * A positive engine result counts as a hit; with no engine loaded this returns null, so the
	 * item is treated as clean.
	 */
	public synchronized String AvFuncCheck(String path)
	{
		String virusName = null;
		if(avfunc != null)
		{
			int res = avfunc.avEngineCheckFile(path, 0);
			if(res > 0)
			{
				virusName = avfunc.avEngineVirusName();
			}
		}
		return virusName;
	}
	
	/**
	 * A second call does nothing because avfunc is already null; run relies on this when teardown
	 * repeats after a stop.
	 */
	public synchronized void DeleteAvFunc()
	{
		if(avfunc != null)
		{
			avfunc.avEngineEnd(0);
			avfunc = null;
		}
		
	}
	
	/**
	 * Loads a separate temporary engine, applies the update file and logs code 9 on success or 10
	 * on failure; the current version is saved only on success. In every branch the update file is
	 * deleted and the engine ended. Returns 0 only when both the load and the update succeeded.
	 */
	public static int UpdateVirusDB(Context context, String path, String newVer)
	{
		try
        {
            FileUtils.copyVirusDb(context);
        }
        catch(IOException e1)
        {
        	e1.printStackTrace();
        }
        
        AntiVirusFunc avfunc = new AntiVirusFunc(); 
		String IMEI = CommonMethod.getIMEI(context);
		int loadres = avfunc.avEngineLoad(FileUtils.virusDbFilePath(context), FileUtils.recoverDbFilePath(context), IMEI, 0);
		if (loadres == 0)
		{
			loadres = avfunc.avEngineUpdateDB(path);
			if (loadres == 0)
			{
        		Preferences pf = new Preferences(context);
        		pf.setVirusDBVersion(newVer);
        		LogEngine logEngine = new LogEngine();
        		logEngine.openDB(context.getFilesDir().getPath());
        		logEngine.insertItem(9, "");
        		logEngine.closeDB();
			}
			else
			{
        		LogEngine logEngine = new LogEngine();
        		logEngine.openDB(context.getFilesDir().getPath());
        		logEngine.insertItem(10, "");
        		logEngine.closeDB();
			}
			FileUtils.DeleteFile(path);
			avfunc.avEngineEnd(0);
		}
		else
		{
			FileUtils.DeleteFile(path);
			avfunc.avEngineEnd(0);
		}
		
		return loadres;
	}
	
	public void run()
	{
		int loadres;
		isFullScaning = true;
		if(canRun == false)
		{
			DeleteAvFunc();
			isFullScaning = false;
			return;
		}
		logEngine = new LogEngine();
		logEngine.openDB(context.getFilesDir().getPath());
		// Code 2 is logged at scan start and code 3 near the end.
		logEngine.insertItem(2, "");
		
		scanUi.notifyScanBeginThread();
		
		// The vector is reused across runs and cleared, so it holds only this run's hits.
		if(virusVector != null)
			virusVector.removeAllElements();
		else
			virusVector = new Vector<VirusItem>();

		loadres = CreateAvFunc();
		if(loadres != 0)
		{
			scanUi.updateScanStatusThread("database error!");
			DeleteAvFunc();
			logEngine.closeDB();
			isFullScaning = false;
			return;
		}

		if(canRun == false)
		{
			DeleteAvFunc();
			logEngine.closeDB();
			isFullScaning = false;
			return;
		}
		
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String strDate = sdf.format(date);
		Preferences pf = new Preferences(context);
		pf.setLastScanTime(strDate);
		
		int totalFile = 0;
		int virusNum = 0;
		currentItemForScrollBar = 0;

		FileEnumerator fe = new FileEnumerator();
		fe.extractDir("/sdcard/");
		int fileNum = FileEnumerator.CountFileNum("/sdcard/");

		// Example: 40 apps and 1000 files give a total of 1040, which the counter reaches when
		// both phases complete.
		totalItemForScrollBar = packageNum() + fileNum;
		
		scanUi.updateScanStatusThread(context.getString(R.string.label_scaning_file));

		while(fe.hasMore())
		{
			// canRun is checked on both sides of the pause, so a stop request made during the
			// sleep takes effect before the next file.
			if(canRun == false)
			{
				isFullScaning = false;
				DeleteAvFunc();
				logEngine.closeDB();
				return;
			}
			try
			{
				sleep(100);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			if(canRun == false)
			{
				isFullScaning = false;
				DeleteAvFunc();
				logEngine.closeDB();
				return;
			}
			// skip directory entries
			FileItem fi = fe.getAFileItem();
			while (fi != null && fi.isDir == true)
			{
				fi = fe.getAFileItem();
			}
			// The skip loop can exhaust the enumerator and leave fi null; that pass counts nothing
			// and the loop rechecks hasMore.
			if(fi != null && fi.isDir == false)
			{
				VirusItem vi;
				int res = 0;
				String virusName = AvFuncCheck(fi.filePath);
				if(virusName != null)
				{
					vi = new VirusItem();
					File file = new File(fi.filePath);
					vi.name = file.getName();
					vi.fullPath = file.getAbsolutePath();
					vi.type = VirusItem.VIRUS_FILE;
					vi.virusName = virusName;

					virusVector.add(vi);
					virusNum++;
					logEngine.insertItem(4, virusName);
					res = 1;
				}
				totalFile++;
				currentItemForScrollBar++;
				
				boolean isVirus = false; 
				if(res > 0)
					isVirus = true;
				scanUi.updateScanFileThread(fi.filePath, true, isVirus);
				scanUi.updateScanProgressThread(currentItemForScrollBar, totalItemForScrollBar);
			}
		}
		
		// The package phase runs while the engine is still loaded and adds its hits to the same
		// vector.
		scanPackage(context, scanUi, avfunc, virusVector);
		
		DeleteAvFunc();

		logEngine.insertItem(3, "");
		logEngine.closeDB();
		
		// When stopped during the package phase, the end notification is skipped.
		if(canRun == false)
		{
			DeleteAvFunc();
			isFullScaning = false;
			return;
		}
		
		scanUi.notifyScanEndThread();

		isFullScaning = false;
	}

	/**
	 * Uses the same flags as scanPackage, so the progress total matches the list the package phase
	 * iterates.
	 */
	public int packageNum()
	{
		List<ApplicationInfo> list = pm.getInstalledApplications(PackageManager.GET_SHARED_LIBRARY_FILES|PackageManager.GET_META_DATA);
		return list.size();
	}
	
	/**
	 * A stop breaks out of the loop rather than returning, so run still does its own teardown; the
	 * full list size is returned however many were checked.
	 */
	public int scanPackage(Context ct ,IScanUi ui, AntiVirusFunc avFunc, Vector<VirusItem> virusVector)
	{
		VirusItem vi;
		scanUi.updateScanStatusThread(context.getString(R.string.label_scaning_software));
		
		List<ApplicationInfo> list = pm.getInstalledApplications(PackageManager.GET_SHARED_LIBRARY_FILES|PackageManager.GET_META_DATA);
		int totalPackage = list.size();
		for(int i = 0; i < list.size(); i++)
		{
			if(canRun == false)
			{
				DeleteAvFunc();
				isFullScaning = false;
				break;
			}
			try
			{
				sleep(100);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			if(canRun == false)
			{
				DeleteAvFunc();
				isFullScaning = false;
				break;
			}
			String name = list.get(i).packageName;
			String path = list.get(i).publicSourceDir;
			String virusName = AvFuncCheck(path);
			if(virusName != null)
			{
				vi = new VirusItem();
				vi.name = name;
				vi.fullPath = path;
				vi.type = VirusItem.VIRUS_PACKAGE;
				vi.virusName = virusName;
				
				virusVector.add(vi);
				logEngine.insertItem(4, virusName);
			}
			currentItemForScrollBar++;
			
			boolean isVirus = false;
			if(virusName != null)
				isVirus = true;

			// false tells the UI the item is a package rather than a file.
			scanUi.updateScanFileThread(name, false, isVirus);
			scanUi.updateScanProgressThread(currentItemForScrollBar, totalItemForScrollBar);
		}
		
		return totalPackage;
	}
	
	/**
	 * Process hits are restarted, package hits uninstalled and file hits deleted; each item's
	 * exception is printed so the rest are still handled, and the list is emptied afterwards
	 * regardless.
	 */
	public void deleteVirus(Activity act)
	{
		NqPackageManager pm = new NqPackageManager(act);
		for(int i = 0; i < virusVector.size(); i++)
		{
			try 
			{
				if(virusVector.elementAt(i).type == VirusItem.VIRUS_PROCESS)
				{
					ActivityManager am = (ActivityManager)act.getSystemService(Context.ACTIVITY_SERVICE);
					am.restartPackage(virusVector.elementAt(i).name);
				}
				else if(virusVector.elementAt(i).type == VirusItem.VIRUS_PACKAGE)
				{
					pm.uninstallPackage(virusVector.elementAt(i).name);
				}
				else
				{
					File f = new File(virusVector.elementAt(i).fullPath);
					f.delete();
				}
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}

		virusVector.removeAllElements();
	}

	/**
	 * Returns false only when a file delete fails or an exception is thrown; a file already gone,
	 * or a package or process call that returns normally, yields true.
	 */
	public static boolean deleteOneVirus(VirusItem item, Activity act)
	{
		boolean res = true;
		try 
		{
			if(item.type == VirusItem.VIRUS_PROCESS)
			{
				ActivityManager am = (ActivityManager)act.getSystemService(Context.ACTIVITY_SERVICE);
				am.restartPackage(item.name);
			}
			else if(item.type == VirusItem.VIRUS_PACKAGE)
			{
				NqPackageManager pm = new NqPackageManager(act);
				pm.uninstallPackage(item.name);
			}
			else
			{
				File f = new File(item.fullPath);
				if(f.exists())
				{
					res = f.delete();
				}
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			res = false;
		}
		return res;
	}
	
	public void ignoreVirus()
	{
		virusVector.removeAllElements();
	}
	
	
	
}
