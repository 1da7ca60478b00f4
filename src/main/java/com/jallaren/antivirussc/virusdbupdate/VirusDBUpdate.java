/*
 * Checks for a newer virus database, downloads it, unpacks it and then installs it or stores it
 * for later. onCreate shows a simple progress dialog and sends the version request on a worker
 * thread. The messages handled in childFunctionCall then drive the flow: 31 starts the download
 * under a text progress dialog, 21 and 29 track bytes, 22 finishes and unpacks on another thread,
 * and 27 and 32 end with a message dialog. The shared ContentValues carries device identifiers and
 * the current version into requests, and is later read for keys this class never puts, such as
 * AVDBName.
 */
package com.jallaren.antivirussc.virusdbupdate;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;

import java.io.File;
import java.io.IOException;

import com.jallaren.antivirussc.Preferences;
import com.jallaren.antivirussc.Value;
import com.jallaren.antivirussc.antivirus.AntiVirusScanDoing;
import com.jallaren.antivirussc.antivirus.FileUtils;
import com.jallaren.antivirussc.antivirus.ScanController;
import com.jallaren.antivirussc.common.CommonMethod;
import com.jallaren.antivirussc.common.ProgDlgActivity;
import com.jallaren.antivirussc.common.ProgressTextDialog;
import com.jallaren.antivirussc.common.Zlib;
import com.jallaren.antivirussc.log.LogEngine;
import com.jallaren.antivirussc.net.avservice.AVService;
import com.jallaren.antivirussc15.R;

public class VirusDBUpdate extends ProgDlgActivity
{
	private AVService avService;
	private ContentValues content;
	//
	private int mProgressMax = 0;
	//
	private boolean mProgSimpleMarkSucc = false;
	/**
	 * Each flag is set true when the flow itself dismisses the simple or the text dialog, so that
	 * dialog's stop handler does not cancel the request and finish the activity.
	 */
	private boolean mProgTextMarkSucc = false;
	//
	private long mStartTime;
	/**
	 * mStartTime is set when the download begins and is read when it ends; mProgCurrent is the
	 * last byte count, shared with the animation thread.
	 */
	private int mProgCurrent;
	//
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//
		mActivityVisible = true;
		//
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//
		mProgSimpleMarkSucc = false;
		mProgTextMarkSucc = false;
		//
		avService = AVService.getInstance(this);
		content = new ContentValues();

		// The simple dialog is created here and then shown through message 1 on mHandler.
		mProgressText = (String) getText(R.string.getting_virusdb_version);
		mProgressDlg = CommonMethod.progressDlgCreate(this, mProgressText, mHandler);
		// Display the progress dialog; display progress cursor
		CommonMethod.sendUserMessage(mHandler, 1);
		// new thread to get version
		new Thread(new Runnable()
		{
			public void run()
			{
				// The request runs off the main thread; it fills content and saves it when the
				// request returns state 10.
				threadFuncForGetVersion(); // update version info
			}
		}).start();
	}

	@Override
	protected void onPause()
	{
		// Clearing visibility stops the progress animation loop and suppresses result dialogs;
		// cancelling the service stops the pending request.
		mActivityVisible = false;

		if (avService != null)
			avService.cancel();

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		mActivityVisible = true;

		super.onResume();
	}

	@Override
	protected void progressDialogExOnStop()
	{
		// If the simple dialog stops before the flow marked it done, this is an abort: cancel the
		// request, run the base handling, then finish.
		if (!mProgSimpleMarkSucc)
		{
			mActivityVisible = false;

			if (avService != null)
				avService.cancel();
		}

		super.progressDialogExOnStop();

		if (!mProgSimpleMarkSucc)
			clickBack();
	}

	@Override
	protected void progressTextDialogOnStop()
	{
		// Same abort rule as above, applied to the text dialog shown during the download.
		if (!mProgTextMarkSucc)
		{
			mActivityVisible = false;

			if (avService != null)
				avService.cancel();
		}

		super.progressTextDialogOnStop();

		if (!mProgTextMarkSucc)
			clickBack();
	}

	@Override
	protected void childFunctionCall(Message msg)
	{
		// arg1 selects the case below; arg2 is a byte count for the download cases.
		int msgId = msg.arg1;
		final int size = msg.arg2;
		//
		final OnClickListener okListener = new OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				clickBack();
			}
		};
		final OnKeyListener keyListener = new OnKeyListener()
		{
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					clickBack();
					return true;
				}
				return false;
			}
		};
		//
		switch (msgId)
		{
		case 21: // download begins, arg2 is the total size
			// The start time decides in case 22 whether the finish came quickly enough to animate.
			mStartTime = System.currentTimeMillis();
			mProgressMax = size;
			//
			mProgTextLeft = "0%";
			mProgTextRight = "0/" + mProgressMax + "B";
			//
			CommonMethod.sendUserMessage(mHandler, 8, mProgressMax);
			break;
		case 22: // download finished
			mProgTextMarkSucc = true;
			//
			if (mActivityVisible && System.currentTimeMillis() - mStartTime < 5000)
			{
				// If progress already sits within 100 bytes of the total, the animation restarts
				// from 0 so it visibly runs.
				if (mProgCurrent >= mProgressMax - 100)
				{
					mProgCurrent = 0;
				}
				//
				// finished too fast: animate the progress up to the total before updating
				new Thread(new Runnable()
				{
					public void run()
					{
						// Steps 10 bytes every 100 ms until the total is reached or the activity
						// is hidden; with mProgressMax 250 that is 25 steps, about 2.5 seconds.
						while (mProgCurrent < mProgressMax && mActivityVisible)
						{
							mProgCurrent += 10;
							if (mProgCurrent > mProgressMax)
								mProgCurrent = mProgressMax;
							//
							int currentPercent = (int) ((float) mProgCurrent * 100 / mProgressMax);
							mProgTextLeft = currentPercent + "%";
							mProgTextRight = mProgCurrent + "/" + mProgressMax + "B";
							//
							mHandler.post(new Runnable()
							{
								public void run()
								{
									// Message 9 is sent through a Runnable posted to mHandler
									// rather than directly from this worker thread.
									CommonMethod.sendUserMessage(mHandler, 9, mProgCurrent);
								}
							});
							//
							try
							{
								Thread.sleep(100);
							}
							catch (InterruptedException ex)
							{
								ex.printStackTrace();
							}
						}
						//
						CommonMethod.sendUserMessage(mHandler, 10);
						//
						updateLibForThread();
					}
				}).start();

				break;
			}
			// Slow downloads, or a hidden activity, skip the animation and unpack straight away on
			// a worker thread.
			CommonMethod.sendUserMessage(mHandler, 10);
			new Thread(new Runnable()
			{
				public void run()
				{
					updateLibForThread();
				}
			}).start();
			break;
		case 29: // download progress, arg2 is the saved size
			mProgCurrent = size;
			int currentPercent = (int) ((float) size * 100 / mProgressMax);
			mProgTextLeft = currentPercent + "%";
			mProgTextRight = size + "/" + mProgressMax + "B";
			CommonMethod.sendUserMessage(mHandler, 9, size);
			break;
		case 27: // version error
			// Both flags are set so that hiding the dialogs is not taken as an abort; the activity
			// closes from the message dialog's OK or back key instead.
			mProgSimpleMarkSucc = true;
			mProgTextMarkSucc = true;
			CommonMethod.sendUserMessage(mHandler, 4);
			CommonMethod.sendUserMessage(mHandler, 10);
			if (mActivityVisible)
				CommonMethod.messageDialog(VirusDBUpdate.this, (String) msg.obj, R.string.label_tip, okListener, keyListener);

			// Records entry 10 with empty text in the log database under the app's files
			// directory.
			LogEngine logEngine = new LogEngine();
			logEngine.openDB(this.getFilesDir().getPath());
			logEngine.insertItem(10, "");
			logEngine.closeDB();
			break;
		case 31: // sucess
			// Saves the returned info before starting the download.
			CommonMethod.saveUserAVInfo(VirusDBUpdate.this, content);
			downloadLibFromNetwork();
			break;
		case 32: // do not need update
			CommonMethod.saveUserAVInfo(VirusDBUpdate.this, content);
			mProgSimpleMarkSucc = true;
			mProgTextMarkSucc = true;
			CommonMethod.sendUserMessage(mHandler, 4);
			if (mActivityVisible)
			{
				// A null or empty server text falls back to the built-in "no update needed"
				// string.
				if (msg.obj == null || ((String) msg.obj).equals(""))
					CommonMethod.messageDialog(VirusDBUpdate.this, R.string.av_db_need_not_update, R.string.label_tip, okListener, keyListener);
				else
					CommonMethod.messageDialog(VirusDBUpdate.this, (String) msg.obj, R.string.label_tip, okListener, keyListener);
			}
			break;
		default:
			break;
		}
		//
		super.childFunctionCall(msg);
	}

	// new thread: to get the version
	private void threadFuncForGetVersion()
	{
		// Device identifiers and the current database version are sent with the update request.
		content.put("IMSI", CommonMethod.getIMSI(VirusDBUpdate.this));
		content.put("IMEI", CommonMethod.getIMEI(VirusDBUpdate.this));
		content.put("UID", CommonMethod.getUID(VirusDBUpdate.this));
		//
		Preferences pf = new Preferences(VirusDBUpdate.this);
		content.put("VirusVersion", pf.getVirusDBVersion());
		//
		int state = avService.request(Value.AVDBUpdateCommand, mHandler, content);
		// State 10 is treated as success, and content is saved again after the request has filled
		// it.
		if (state == 10) // if success saving date
		{
			CommonMethod.saveUserAVInfo(VirusDBUpdate.this, content);
		}
	}

	private void clickBack()
	{
		this.finish();
	}

	/**
	 * Both paths are canonicalised so that ".." segments resolve, and a trailing separator is
	 * required. With base /data/x/files, the name "../a.zip" resolves to /data/x/a.zip and is
	 * rejected; the sibling /data/x/files2 and the base itself are rejected too. An IOException
	 * also gives false.
	 */
	private static boolean isInsideDirectory(File base, String path)
	{
		try
		{
			String basePath = base.getCanonicalPath();
			String filePath = new File(path).getCanonicalPath();
			return filePath.startsWith(basePath + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	private void downloadLibFromNetwork()
	{
		// Set to hidden the progress dialog;
		CommonMethod.sendUserMessage(mHandler, 4);
		// Marked before the text dialog appears, so the simple dialog's stop is not read as an
		// abort.
		mProgSimpleMarkSucc = true;
		//
		this.mProgTextDialog = new ProgressTextDialog(VirusDBUpdate.this, R.string.text_downloading, mHandler);
		CommonMethod.sendUserMessage(mHandler, 6);
		//
		new Thread(new Runnable()
		{
			public void run()
			{
				// The return value is ignored here; the download's progress and end are handled
				// through the cases above.
				avService.request(Value.AVDBDownloadCommand, mHandler, content);
			}
		}).start();
	}

	private void updateLibForThread() // update lib
	{
		// Nothing happens unless the success flag is present and exactly "1".
		if (content.containsKey("AVDBUpdateSuccess") && content.getAsString("AVDBUpdateSuccess").equals("1"))
		{
			int ret = -1;
			// to decompress
			String destPath = FileUtils.updateVirusDbFilePath(this);
			String filePathName = this.getFilesDir() + "/" + content.getAsString("AVDBName");
			// A name that would leave the files directory stops the update before any unpacking or
			// deleting.
			if (!isInsideDirectory(this.getFilesDir(), filePathName))
				return;
			try
			{
				Zlib.ZipDecompress(filePathName, destPath);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// A failed decompression still removes the downloaded archive.
				FileUtils.DeleteFile(filePathName);
				return;
			}
			// to delete
			FileUtils.DeleteFile(filePathName);
			// to record the version info
			String newAVDBVersion = content.getAsString("AVDBVersion");
			Preferences pf = new Preferences(VirusDBUpdate.this);
			String oldAVDBVersion = pf.getVirusDBVersion();
			// If the version matches the stored one, nothing is installed and no dialog is shown.
			if (!newAVDBVersion.equals(oldAVDBVersion)) // new version
			{
				// When no scanner is loaded, the database is installed at once.
				if (AntiVirusScanDoing.scController == null) // antivirus not load lib
				{
					ret = ScanController.UpdateVirusDB(this, destPath, newAVDBVersion);
				}
				else if (AntiVirusScanDoing.scController.isFullScaning == true ||
						AntiVirusScanDoing.scController.IsAvFuncCreated()) // The antivirus scanning
				{
					// During a scan, the path and version are only stored in preferences; ret
					// stays -1, so no dialog is shown.
					pf.setNewVirusDBPath(destPath);
					pf.setNewVirusDBVersion(newAVDBVersion);
				}
				else
					ret = ScanController.UpdateVirusDB(this, destPath, newAVDBVersion);
				//
				if (ret == 0)
				{
					// The confirmation dialog is shown only when UpdateVirusDB returned 0.
					final OnClickListener okListener = new OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							clickBack();
						}
					};
					final OnKeyListener keyListener = new OnKeyListener()
					{
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
						{
							if (keyCode == KeyEvent.KEYCODE_BACK)
							{
								clickBack();
								return true;
							}
							return false;
						}
					};
					//
					mHandler.post(new Runnable()
					{
						// Posted to mHandler because this method runs on a worker thread; the
						// dialog is skipped if the activity is no longer visible.
						public void run()
						{
							if (mActivityVisible)
								CommonMethod.messageDialog(VirusDBUpdate.this, R.string.db_update_to_the_latest_version, R.string.label_tip, okListener, keyListener);
						}
					});
				}
			}
		}
	}
}
