/*
 * Checks for a newer version of the app, asks the user whether to download it, shows download
 * progress and starts the install. onCreate starts the version check on worker threads; results
 * come back as messages through mHandler, and childFunctionCall handles them by their arg1 code.
 * The content map carries IMEI, IMSI and client version into the requests, and childFunctionCall
 * later reads AppUpdate* entries from that same map. Update flags are kept in the "jallaren"
 * shared preferences. If a result arrives while the activity is hidden, it is saved in mMsgPrev
 * and replayed by onResume.
 */
package com.jallaren.antivirussc.softupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;

import com.jallaren.antivirussc.AntiVirusMain;
import com.jallaren.antivirussc.NqUtil;
import com.jallaren.antivirussc.Value;
import com.jallaren.antivirussc.common.CommonMethod;
import com.jallaren.antivirussc.common.ProgDlgActivity;
import com.jallaren.antivirussc.common.ProgressTextDialog;
import com.jallaren.antivirussc.net.appupdateservice.AppUpdateService;
import com.jallaren.antivirussc.net.avservice.AVService;
import com.jallaren.antivirussc15.R;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class SoftwareUpdate extends ProgDlgActivity
{
	private final static String LOG_TAG                  = "jallaren";
	/**
	 * Intent extra key; when true, the version dialogs are skipped and a "needs update" result
	 * starts the download at once.
	 */
	public static final String  mUpdateTag               = "update";

	/**
	 * Static handle on the main activity; both back-to-main paths finish it and set it to null
	 * after starting a fresh AntiVirusMain.
	 */
	public static Activity     mActAntiVirusMain         = null;

	Value.SoftUpdateMsg         mSoftUpdateMsg           = null;

	private AVService  avService;
	private AppUpdateService appUpdateService;
	private ContentValues         content;

	/**
	 * Total download size in KB, set by message 21 and used as the divisor for the percentage in
	 * message 29.
	 */
	private int          mProgressMax          = 0;
	/**
	 * These two flags mark a dialog as closed on purpose; while false, stopping that dialog counts
	 * as a user cancel.
	 */
	private boolean      mProgSimpleMarkSucc   = false;
	private boolean      mProgTextMarkSucc     = false;
	private boolean      mForceSoftUpdate      = false;
	/**
	 * Last arg1 handled; 20 is the idle value every handled path resets to, and onResume only
	 * replays a result when this is 31 or 28.
	 */
	private int          mMsgCurrState         = 20;
	/**
	 * Copy of a 31 or 28 message that arrived while the activity was hidden.
	 */
	private Message      mMsgPrev              = null;
	private boolean      mDirectUpdate         = false;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set before any request starts, so an early result is shown rather than deferred.
		mActivityVisible = true;
		mProgSimpleMarkSucc = false;
		mProgTextMarkSucc   = false;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		content = new ContentValues();

		mProgressText = (String) getText(R.string.text_getting_software_version);
		mProgressDlg = CommonMethod.progressDlgCreate(this, mProgressText, mHandler);
		
		// Direct mode sends the same request as updateApp, but without the user-info refresh.
		mDirectUpdate = getIntent().getBooleanExtra(mUpdateTag, false);
		if (mDirectUpdate) {
			content.put("IMEI", CommonMethod.getIMEI(this));
			content.put("IMSI", CommonMethod.getIMSI(this));
			content.put("ClientVersion", "2009022001");
			
			new Thread(new Runnable()
			{
				public void run()
				{
					appUpdateService = AppUpdateService.getInstance(SoftwareUpdate.this);
					appUpdateService.request(mHandler, content);
				}
			}).start();
		}
		else {
			// show the progress dialog
			CommonMethod.sendUserMessage(mHandler, 1);
			// Runs on the UI thread but returns at once, because both requests it starts run on
			// their own threads.
			threadFuncForGetVersion();
		}
	}

	@Override
	protected void onPause()
	{
		// While false, 31 and 28 results are stored instead of opening dialogs.
		mActivityVisible = false;
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		mActivityVisible = true;
		super.onResume();

		CommonMethod.logDebug(LOG_TAG, "SoftwareUpdate: onResume: "+ mMsgCurrState);
		// replay a result that arrived while the activity was hidden
		if (mMsgCurrState == 31 || mMsgCurrState == 28) {
			// Sends the same user message 4 that cases 31 and 28 send, then re-posts the saved
			// copy so childFunctionCall takes its visible branch this time.
			CommonMethod.sendUserMessage(mHandler, 4);
			if (mMsgPrev != null) {
				mHandler.sendMessage(mMsgPrev);
				mMsgPrev = null;
			}
			// Reset so a second resume does not replay the same result.
			mMsgCurrState = 20;
		}
	}

	@Override
	protected void progressDialogExOnStop()
	{
		// Not marked as success means the user closed the checking dialog: cancel the request,
		// stop showing results, then return to main after the base class has done its cleanup.
		if (mProgSimpleMarkSucc == false) {
			mActivityVisible = false;
			if (appUpdateService != null) {
				appUpdateService.cancel();
			}
		}
		super.progressDialogExOnStop();
		if (mProgSimpleMarkSucc == false) {
			clickBackToMain();
		}
	}

	@Override
	protected void progressTextDialogOnStop()
	{
		// Same as above for the download dialog, but it returns through clickBackToMainEx, which
		// leaves the update flags unchanged.
		if (mProgTextMarkSucc == false) {
			mActivityVisible = false;
			if (appUpdateService != null) {
				appUpdateService.cancel();
			}
		}
		super.progressTextDialogOnStop();
		if (mProgTextMarkSucc == false) {
			clickBackToMainEx();
		}
	}

	@Override
	protected void childFunctionCall(Message msg)
	{
		int arg1 = msg.arg1;
		int arg2 = msg.arg2;
		// Recorded before the switch so onResume can tell whether the last result was deferred.
		mMsgCurrState = arg1;

		DialogInterface.OnClickListener errorListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogError, int which) {
				clickBackToMain();
			}
		};

		DialogInterface.OnKeyListener keyBackListener = new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					clickBackToMain();
					return true;
				}
				return false;
			}
		};

		// Used for forced updates: Back quits the app instead of returning to main.
		DialogInterface.OnKeyListener keyExitListener = new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					CommonMethod.exitAntiVirus(SoftwareUpdate.this);
					return true;
				}
				return false;
			}
		};

		String tmpStr = "";
		switch (arg1) {
		case 21: // download started, arg2 is the total size in bytes
			// Example: arg2 = 524288 bytes gives 512, so the text reads "0%" and "0/512K".
			mProgressMax = arg2 / 1024;
			mProgTextLeft= "0%";
			mProgTextRight = "0/" + mProgressMax + "K";
			CommonMethod.sendUserMessage(mHandler, 8, mProgressMax);
			break;
		case 29: // download progress, arg2 is the received size in bytes
			int nowStep = arg2 / 1024;
			// Example: with a total of 512 K, arg2 = 262144 gives nowStep 256 and pVal 100*256/512
			// = 50, so "50%" and "256/512K".
			int pVal = (int) (100 * (float) nowStep / (float) mProgressMax);
			mProgTextLeft = pVal + "%";
			mProgTextRight = nowStep + "/" + mProgressMax + "K";
			CommonMethod.sendUserMessage(mHandler, 9, nowStep);
			break;

		case 22: // download finished
			CommonMethod.sendUserMessage(mHandler, 10);
			// Marked before finish so the download dialog's stop handler does not treat this as a
			// cancel and reopen the main screen.
			mProgTextMarkSucc = true;
			finish();
			installPackage(content);
			break;
		case 31: // a newer version is available
			CommonMethod.logDebug(LOG_TAG, "SoftwareUpdate: MSG_PROG_ARG_NEEDUPDATE : " + mActivityVisible);
			SharedPreferences spf = getSharedPreferences("jallaren", MODE_PRIVATE);
			// The value "11" marks a forced update; it is also stored in preferences so the flag
			// lasts beyond this activity.
			if (content.getAsString("AppUpdateNecessary").equalsIgnoreCase("11")) {
				spf.edit().putString("appupdatenessary", "1").commit();
				mForceSoftUpdate = true;
			}
			else {
				mForceSoftUpdate = false;
			}

			spf.edit().putString("softwareupdateneeded", "1").commit();
			spf.edit().putString("appSize", content.getAsString("AppUpdateFileLength")).commit();

			CommonMethod.sendUserMessage(mHandler, 4);
			mProgSimpleMarkSucc = true;
			if (mActivityVisible) {
				// Example: "2048000" becomes "2000K"; "900" stays as "900B".
				int softSize = Integer.valueOf(spf.getString("appSize", "0"));
				if (softSize >= 1024) {
					tmpStr = softSize / 1024 + "K";
				}
				else {
					tmpStr = softSize + "B";
				}

				// Direct mode downloads without asking; a forced update offers OK or quit; an
				// optional one offers OK or cancel.
				if (mDirectUpdate) {
					mMsgPrev = null;
					clickUpdate();
				}
				else if (mForceSoftUpdate) {
					String msgStr = getString(R.string.text_force_softupdate, tmpStr);
					CommonMethod.messageDialog(SoftwareUpdate.this, msgStr, R.string.label_tip, okListener, exitListener, keyExitListener);
				}
				else {
					String msgStr = getString(R.string.text_version_may_update, tmpStr);
					CommonMethod.messageDialog(SoftwareUpdate.this, msgStr, R.string.label_tip, okListener, cancelListener, keyBackListener);
				}
			}
			else {
				if (mDirectUpdate) {
					mMsgPrev = null;
				}
				else {
					// A new Message is built because the Looper recycles the handled one after
					// dispatch, so it cannot be re-sent later.
					mMsgPrev = new Message();
					mMsgPrev.what = msg.what;
					mMsgPrev.arg1 = msg.arg1;
					mMsgPrev.arg2 = msg.arg2;
				}
			}
			break;
		case 28: // version is already up to date
			CommonMethod.logDebug(LOG_TAG, "SoftwareUpdate: MSG_PROG_ARG_ERRMORE : " + mActivityVisible);
			CommonMethod.sendUserMessage(mHandler, 4);
			mProgSimpleMarkSucc = true;
			if (mActivityVisible) {
				CommonMethod.messageDialog(SoftwareUpdate.this, R.string.text_version_is_uptodate, R.string.label_tip,
						cancelListener, keyBackListener);
			}
			else {
				mMsgPrev = new Message();
				mMsgPrev.what = msg.what;
				mMsgPrev.arg1 = msg.arg1;
				mMsgPrev.arg2 = msg.arg2;
			}
			break;
		// Any other code, including errors, shows its number and returns to main; while hidden it
		// is dropped and not saved.
		default:
			CommonMethod.logDebug(LOG_TAG, "SoftwareUpdate: DEFAULT MESSAGE");
			if (mActivityVisible) {
				String textMsg = getString(R.string.text_unprocess_message, arg1);
				CommonMethod.messageDialog(SoftwareUpdate.this, textMsg, R.string.label_tip, errorListener,
						keyBackListener);
			}
			break;
		}

		super.childFunctionCall(msg);
	}

	/**
	 * Both requests started here share the content map and run at the same time.
	 */
	private boolean threadFuncForGetVersion()
	{
		content.put("IMEI", CommonMethod.getIMEI(this));
		content.put("IMSI", CommonMethod.getIMSI(this));

		content.put("ClientVersion", "2009022001");
		updateUserInfo();
		updateApp();

		return true;
	}

	/**
	 * For a non-forced update, clears the "needed" flag and reopens main. For a forced one ("11"),
	 * it keeps both flags set and quits the app.
	 */
	private void clickBackToMain()
	{
		if (appUpdateService != null) {
			appUpdateService.cancel();
		}
		SharedPreferences spf = getSharedPreferences("jallaren", MODE_PRIVATE);
		if (!content.containsKey("AppUpdateNecessary")
				|| !content.getAsString("AppUpdateNecessary").equals("11")) {
			spf.edit().putString("softwareupdateneeded", "0").commit();
			startActivity(new Intent(SoftwareUpdate.this, AntiVirusMain.class));
			if (mActAntiVirusMain != null) {
				mActAntiVirusMain.finish();
				mActAntiVirusMain = null;
			}
			finish();
		}
		else {
			spf.edit().putString("softwareupdateneeded", "1").commit();
			spf.edit().putString("appupdatenessary", "1").commit();
			finish();
			CommonMethod.exitAntiVirus(this);
		}
	}

	/**
	 * Returns to main after a cancelled download without checking the forced flag or writing
	 * preferences.
	 */
	private void clickBackToMainEx()
	{
		if (appUpdateService != null) {
			appUpdateService.cancel();
		}
		startActivity(new Intent(SoftwareUpdate.this, AntiVirusMain.class));
		if (mActAntiVirusMain != null) {
			mActAntiVirusMain.finish();
			mActAntiVirusMain = null;
		}
		finish();
	}
	
	/**
	 * Relies on appUpdateService already being set, since a 31 result can only come from a request
	 * made through it. Marking simple success first keeps the checking dialog's stop handler from
	 * returning to main while the download dialog takes over.
	 */
	private void clickUpdate()
	{
		mMsgCurrState = 20;
		appUpdateService.next();
		CommonMethod.sendUserMessage(mHandler, 4);
		mProgSimpleMarkSucc = true;
		mProgTextDialog = new ProgressTextDialog(this, R.string.text_downloading, mHandler);
		CommonMethod.sendUserMessage(mHandler, 6);
	}

	private final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			mMsgCurrState = 20;
			clickUpdate();
		}
	};

	/**
	 * Cancels the pending update session before leaving.
	 */
	private final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			mMsgCurrState = 20;
			if (appUpdateService != null) {
				appUpdateService.cancel();
			}
			clickBackToMain();
		}
	};

	final DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			CommonMethod.exitAntiVirus(SoftwareUpdate.this);
		}
	};

	/**
	 * Installs only when the reported file name resolves inside the app's files directory; both
	 * update flags are cleared once the install is started.
	 */
	private void installPackage(ContentValues content)
	{
		if (content.containsKey("AppUpdateFileName") && isInFilesDir(content.getAsString("AppUpdateFileName"))) {
			NqUtil.installPackage(this, getFilesDir().getAbsolutePath() + "/" + content.getAsString("AppUpdateFileName"));
			SharedPreferences spf = getSharedPreferences("jallaren", MODE_PRIVATE);
			spf.edit().putString("softwareupdateneeded", "0").commit();
			spf.edit().putString("appupdatenessary", "0").commit();
		}
	}

	private boolean isInFilesDir(String name)
	{
		if (name == null) {
			return false;
		}
		try {
			String base = getFilesDir().getCanonicalPath();
			String path = new File(getFilesDir(), name).getCanonicalPath();
			// Canonical paths resolve ".." and links, so "../x.apk" fails this check. The added
			// separator stops a sibling folder whose name merely begins with the same text from
			// matching.
			return path.startsWith(base + File.separator);
		}
		catch (IOException e) {
			return false;
		}
	}

	/**
	 * Shows the entries of vec one dialog at a time from index on. OK on the last entry returns to
	 * main, cancel moves on (so cancelling the last simply ends), and Back returns to main. The
	 * vector is copied so later changes to the caller's vector do not affect the chain.
	 */
	private void showRemindDialog(Vector<CharSequence> vec, int index)
	{
    	final Vector<CharSequence> v = new Vector<CharSequence>(vec);
    	final int i = index;
		mMsgCurrState = 20;
		if (index < v.size()) {
			AlertDialog dlg = new AlertDialog.Builder(SoftwareUpdate.this).setTitle(R.string.label_tip).setMessage(v.get(index)).setPositiveButton(
					R.string.label_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							if (i + 1 >= v.size()) {
								clickBackToMain();
							}
							else {
								showRemindDialog(v, i + 1);
							}
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						showRemindDialog(v, i + 1);
					}
				})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								clickBackToMain();
								return true;
							}
							return false;
						}
					})
					.create();
			dlg.show();
		}
	}

	/**
	 * Same chain as showRemindDialog, except OK on the last entry starts the download.
	 */
	private void showRemindDialogEx(Vector<String> vec, int index)
	{
		final Vector<String> v = new Vector<String>(vec);
		final int i = index;
		mMsgCurrState = 20;
		if (index != v.size()) {
			Dialog dlg = new AlertDialog.Builder(SoftwareUpdate.this).setTitle(R.string.label_tip).setMessage(v.get(index)).setPositiveButton(
					R.string.label_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							if (i + 1 >= v.size()) {
								clickUpdate();
							}
							else {
								showRemindDialogEx(v, i + 1);
							}
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
							showRemindDialogEx(v, i + 1);
						}
					})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								clickBackToMain();
								return true;
							}
							return false;
						}
					})
					.create();
			dlg.show();
		}
	}

	/**
	 * User info is saved only when the request returns 10; otherwise nothing is stored.
	 */
	private void updateUserInfo()
	{
		new Thread(new Runnable() {
			public void run() {
				avService = AVService.getInstance(SoftwareUpdate.this);
				// request 15 updates the user info; 10 means the request succeeded
				if (avService.request(15,  null, content) == 10) {
					CommonMethod.saveUserAVInfo(SoftwareUpdate.this, content);
				}
			}
		}).start();
	}

	private void updateApp()
	{
		new Thread(new Runnable() {
			public void run()
			{
				// The field is set from this worker thread, which is why every cancel path checks
				// it for null first.
				appUpdateService = AppUpdateService.getInstance(SoftwareUpdate.this);
				appUpdateService.request(mHandler, content);
			}
		}).start();
	}
}
