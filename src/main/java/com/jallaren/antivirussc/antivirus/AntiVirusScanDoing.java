/*
 * Acts as the IScanUi of a ScanController built in onCreate from this activity and the package
 * manager, allowed to run and then started. Each callback has a plain form that touches views and
 * a Thread form that posts the plain form through runOnUiThread, for calls from a scan that is not
 * on the UI thread. Stopping by button, Back key or destruction only sets the controller's run
 * flag to false. The static scController is not set back to null here, so it outlives the activity
 * until the next scan replaces it.
 */
package com.jallaren.antivirussc.antivirus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jallaren.antivirussc.common.CommonMethod;
import com.jallaren.antivirussc15.R;

/**
 * Runs a full scan through ScanController and shows its progress. The controller stays in
 * scController after the scan, for the result screen and the monitor.
 */
public class AntiVirusScanDoing extends Activity implements IScanUi {
    /**
     * Public and static so other screens can read the last scan's results, such as virusVector.
     */
    public static ScanController scController = null;

    private TextView mScaning;
    private ProgressBar mProgress;
    private TextView mPercent;
    private TextView mScaned;
    private TextView mList;
    /**
     * Holds the list of scanned paths that mList shows.
     */
    private final ScanListTextHelper mListHelper = new ScanListTextHelper();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.antivirus_scan_doing);
        mScaning = (TextView) findViewById(R.id.antivirus_scan_doing_scaning);
        mProgress = (ProgressBar) findViewById(R.id.antivirus_scan_doing_progress);
        mPercent = (TextView) findViewById(R.id.antivirus_scan_doing_percent);
        mScaned = (TextView) findViewById(R.id.antivirus_scan_doing_scaned);
        mList = (TextView) findViewById(R.id.antivirus_scan_doing_list);
        findViewById(R.id.antivirus_scan_doing_stop).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stopScan();
            }
        });

        scController = new ScanController(this, this, getPackageManager());
        // The run flag is set true before start; every stop path here sets it false.
        scController.setCanRun(true);
        scController.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the run flag whenever the screen is destroyed, so the controller is told to stop
        // once its UI is gone.
        if (scController != null) {
            scController.setCanRun(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and treated as a stop, so it clears the run flag and closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            stopScan();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void stopScan() {
        scController.setCanRun(false);
        finish();
    }

    public void updateScanProgress(int currentProcess, int totalProcess) {
        // setMax runs on each update, so the bar follows a total that may change during the scan.
        mProgress.setMax(totalProcess);
        mProgress.setProgress(currentProcess);
        // Integer percent, guarded against a total of 0: 37 of 150 gives 3700 / 150 = 24%.
        mPercent.setText((totalProcess > 0 ? currentProcess * 100 / totalProcess : 0) + "%");
    }

    public void updateScanProgressThread(final int currentProcess, final int totalProcess) {
        // Each Thread form copies its arguments into finals and posts the plain form, so views are
        // touched only on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                updateScanProgress(currentProcess, totalProcess);
            }
        });
    }

    public void updateScanFile(String path, boolean isPkg, boolean isVirus) {
        mScaned.setText(path);
        // Each path is added to the helper, measured with mList's paint against the full screen
        // width and ellipsized in the middle.
        mListHelper.AddText(path, mList.getPaint(), getResources().getDisplayMetrics().widthPixels,
                TextUtils.TruncateAt.MIDDLE);
        mList.setText(mListHelper.getTextForShow());
    }

    public void updateScanFileThread(final String path, final boolean isPkg, final boolean isVirus) {
        runOnUiThread(new Runnable() {
            public void run() {
                updateScanFile(path, isPkg, isVirus);
            }
        });
    }

    public void notifyScanBegin() {
        mScaning.setText(R.string.label_scaning);
    }

    public void notifyScanBeginThread() {
        runOnUiThread(new Runnable() {
            public void run() {
                notifyScanBegin();
            }
        });
    }

    /** Opens the result screen when something was found, else says that nothing was. */
    public void notifyScanEnd() {
        // The end can arrive after the user stopped the scan and finish was called; then no dialog
        // or result screen appears.
        if (isFinishing()) {
            return;
        }
        // A non-empty virus list hands over to the result screen and closes this one; an empty one
        // keeps the screen open under a dialog whose OK closes it.
        if (scController.virusVector.size() > 0) {
            startActivity(new Intent(this, AntiVirusScanResult.class));
            finish();
        } else {
            CommonMethod.messageDialog(this, R.string.text_scan_none_virus, R.string.label_scan_result,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }, null);
        }
    }

    public void notifyScanEndThread() {
        runOnUiThread(new Runnable() {
            public void run() {
                notifyScanEnd();
            }
        });
    }

    public void updateScanStatus(String str) {
        mScaning.setText(str);
    }

    public void updateScanStatusThread(final String str) {
        runOnUiThread(new Runnable() {
            public void run() {
                updateScanStatus(str);
            }
        });
    }
}
