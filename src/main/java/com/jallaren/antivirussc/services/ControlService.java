/*
 * Runs as a background service that checks for an app update and a virus database update. On the
 * first run, onCreate starts an update check and puts the next check three days ahead. It then
 * posts dialyCheckTask to a Handler, which starts both checks when they are due and reposts
 * itself. All network work runs on new threads. A downloaded database is unpacked, then installed
 * at once or stored in Preferences while a scan is in progress.
 */
package com.jallaren.antivirussc.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.jallaren.antivirussc.NqUtil;
import com.jallaren.antivirussc.Preferences;
import com.jallaren.antivirussc.antivirus.AntiVirusScanDoing;
import com.jallaren.antivirussc.antivirus.FileUtils;
import com.jallaren.antivirussc.antivirus.ScanController;
import com.jallaren.antivirussc.common.CommonMethod;
import com.jallaren.antivirussc.common.Zlib;
import com.jallaren.antivirussc.net.NetReturnValue;
import com.jallaren.antivirussc.net.appupdateservice.BackgroundAppUpdateService;
import com.jallaren.antivirussc.net.avservice.BackgroundAVService;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimerTask;

public class ControlService extends Service {
	/**
	 * Static, so other classes can tell whether the service exists; true from onCreate until
	 * onDestroy.
	 */
	public static boolean mRunning = false;

	private SharedPreferences mPref;

	private Handler taskHandler;

	private BackgroundAppUpdateService backgroundAppUpdateService;

	private BackgroundAVService backgroundAVService;

	@Override
	public void onCreate() {
		// The Handler is created in onCreate, so it posts to the main thread, and the periodic
		// task runs there; this is why network calls are moved to new threads.
		taskHandler = new Handler();
		mPref = getSharedPreferences("jallaren", MODE_PRIVATE);
		super.onCreate();
		mRunning = true;
		if (getIsFirstRun()) {
			updateSoftware();
			CommonMethod.setLastDialyCheckTimeToCurrentTime(this);
			Calendar theDayAfterTomorrow = Calendar.getInstance();
			theDayAfterTomorrow.add(Calendar.DAY_OF_YEAR, 3);
			CommonMethod.setNextDialyCheckTime(this, theDayAfterTomorrow);
		}
		taskHandler.postDelayed(dialyCheckTask, 60000);
	}

	@Override
	public void onDestroy() {
		taskHandler.removeCallbacks(dialyCheckTask);
		mRunning = false;
		super.onDestroy();

	}

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent != null && intent.getExtras() != null) {
			Bundle bundle = intent.getExtras();
			boolean start = bundle.getBoolean("start");
		}

	}

	/**
	 * Defaults to true, so a fresh install with no stored value counts as a first run.
	 */
	private boolean getIsFirstRun() {
		return mPref.getBoolean("IsFirstRun", true);
	}

	private void setIsFirstRun(boolean value) {
		mPref.edit().putBoolean("IsFirstRun", value).commit();
	}

	/**
	 * Reads keys from the same map that was given to request, so it records only what that call
	 * left in it. Every flag is stored as the string 1.
	 */
	private void markNeedUpdate(ContentValues contentValues) {
		SharedPreferences spf = getSharedPreferences("jallaren", MODE_PRIVATE);
		spf.edit().putString("softwareupdateneeded", "1").commit();

		if (contentValues.containsKey("AppUpdateFileLength")) {
			spf.edit()
					.putString("appSize",
							contentValues.getAsString("AppUpdateFileLength"))
					.commit();
		}

		if (contentValues.containsKey("AppUpdateNecessary")
				&& contentValues.getAsString("AppUpdateNecessary").equals("11")) {
			spf.edit().putString("appupdatenessary", "1").commit();
		}

	}

	private void updateSoftware() {
		new Thread(new Runnable() {
			@Override
			public void run() {

				ContentValues content = new ContentValues();
				{
					content.put("IMEI", CommonMethod.getIMEI(ControlService.this));
					content.put("IMSI", CommonMethod.getIMSI(ControlService.this));
				}
				backgroundAppUpdateService = BackgroundAppUpdateService
						.getInstance(ControlService.this);

				int reqResult = backgroundAppUpdateService
						.request(content);
				if (reqResult == NetReturnValue.AppNeedUpdate) {
					markNeedUpdate(content);
				}
				// The flag is cleared whatever the request returned, so a failed first check is
				// retried only by the periodic task.
				if (getIsFirstRun()) {
					setIsFirstRun(false);
				}
			}
		}).start();

	}

	/**
	 * Used only as a Runnable posted to taskHandler, never scheduled on a Timer.
	 */
	private TimerTask dialyCheckTask = new TimerTask() {
		public void run() {
			Calendar nowCalendar = Calendar.getInstance();
			String nowDate = NqUtil.getStringByCalendar(nowCalendar);
			Log.d("start", "check");
			// Formatted dates are compared as strings. A check runs once now reaches the stored
			// next-check time, or when now sorts before the last check, as after the clock is set
			// back.
			if ((nowDate.compareTo(CommonMethod
					.getNextDialyCheckTime(ControlService.this)) >= 0)
					|| (nowDate.compareTo(CommonMethod
							.getLastDialyCheckTime(ControlService.this)) < 0)) {
				Log.d("start", "net");
				updateSoftware();
				new Thread(new Runnable() {
					@Override
					public void run() {
						updateAVDB();
					}
				}).start();
			}

			// Reposts every 600000 ms (10 × 60 × 1000) whether or not a check ran, until onDestroy
			// removes it.
			taskHandler.postDelayed(this, 10 * 60 * 1000);
		}
	};

	/**
	 * Both paths are made canonical, which resolves .. segments and links, and the target must lie
	 * strictly below the files directory. Appending the separator stops a sibling such as files2
	 * from matching files. An IOException counts as outside.
	 */
	private boolean isInFilesDir(String path) {
		try {
			String base = getFilesDir().getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Chains requests by code and shares one map among them. It sends 16 first and continues only
	 * on a result of 10, then sends 11 if IsNeedUpdate is Y, then 201 if that returned 101. Each
	 * later step reads keys that the earlier calls left in the map.
	 */
	private void updateAVDB() {

		ContentValues dBUpdateRequestContentValues = new ContentValues();
		dBUpdateRequestContentValues.put("IMEI",
				CommonMethod.getIMEI(this));
		dBUpdateRequestContentValues.put("IMSI",
				CommonMethod.getIMSI(this));
		dBUpdateRequestContentValues.put("UID",
				CommonMethod.getUID(this));
		// ClientVersion and VirusVersion both carry the database version currently stored.
		dBUpdateRequestContentValues.put("ClientVersion",
				new Preferences(this).getVirusDBVersion());
		dBUpdateRequestContentValues.put("VirusVersion",
				new Preferences(this).getVirusDBVersion());
		backgroundAVService = BackgroundAVService.getInstance(this);
		int regResult = backgroundAVService.request(
				16, dBUpdateRequestContentValues);
		if (regResult == 10) {
			CommonMethod.saveUserAVInfo(this, dBUpdateRequestContentValues);
			if (dBUpdateRequestContentValues.containsKey("IsNeedUpdate")
					&& dBUpdateRequestContentValues.getAsString("IsNeedUpdate")
							.equals("Y")) {
				regResult = backgroundAVService.request(
						11,
						dBUpdateRequestContentValues);
				if (regResult == 101) {
					backgroundAVService.request(201,
							dBUpdateRequestContentValues);
					if (dBUpdateRequestContentValues
							.containsKey("AVDBUpdateSuccess")
							&& dBUpdateRequestContentValues
									.getAsString("AVDBUpdateSuccess").equals(
											"1")) {
						String destPath = FileUtils
								.updateVirusDbFilePath(this); //unpack
						String zippath = getFilesDir()
								+ "/"
								+ dBUpdateRequestContentValues
										.getAsString("AVDBName");//zip file path
						// AVDBName comes from the map, so the joined path is checked; for example,
						// ../shared_prefs/x resolves outside the files directory, and the update
						// stops there.
						if (!isInFilesDir(zippath)) {
							return;
						}
						// If unpacking fails, the zip is deleted and the stored version is left
						// unchanged.
						try {
							Zlib.ZipDecompress(zippath, destPath);//unpack
						} catch (Exception e) {
							e.printStackTrace();
							FileUtils.DeleteFile(zippath);
							return;
						}
						FileUtils.DeleteFile(zippath);//delete

						String newVer = dBUpdateRequestContentValues
								.getAsString("AVDBVersion");
						Preferences preferences = new Preferences(
								this);
						String curVer = preferences.getVirusDBVersion();
						// Installs only when the reported version differs from the stored one.
						if (!newVer.equals(curVer)) {
							if(AntiVirusScanDoing.scController == null)
							{
								//没有扫描的时候可以直接更新。
								ScanController.UpdateVirusDB(this, destPath, newVer);
							}
							else if(!AntiVirusScanDoing.scController.isFullScaning && !AntiVirusScanDoing.scController.IsAvFuncCreated())
							{
								//没有扫描的时候可以直接更新。
								ScanController.UpdateVirusDB(this, destPath, newVer);
							}
							else
							{
								// 扫描正在进行，等扫描改变状态的时候再更新
								preferences.setNewVirusDBPath(destPath);
								preferences.setNewVirusDBVersion(newVer);
								
							}
						}
					}
				}
			}
		} else {
			// The window moves here only when the first request returns something other than 10.
			// The last check becomes now and the next one six hours later, so a failure at 09:00
			// is retried by the ten-minute task from 15:00.
			CommonMethod.setLastDialyCheckTimeToCurrentTime(this);
			Calendar theDayAfterTomorrow = Calendar.getInstance();
			theDayAfterTomorrow.add(Calendar.HOUR_OF_DAY, 6);
			CommonMethod.setNextDialyCheckTime(this, theDayAfterTomorrow);
		}
	}

}
