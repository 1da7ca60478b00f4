package com.jallaren.antivirussc.common;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Base of the screens that wait on the network. mHandler runs on the main looper: user codes 1 and
 * 4 show and hide the progress dialog, 6, 8, 9 and 10 drive the progress text dialog, and the net
 * processors' messages (what 12, event in arg1) go to childFunctionCall.
 */
public class ProgDlgActivity extends Activity {
    protected String mProgressText = "";
    protected ProgressDialog mProgressDlg = null;
    protected ProgressTextDialog mProgTextDialog = null;
    protected String mProgTextLeft = "";
    protected String mProgTextRight = "";
    protected boolean mActivityVisible = false;

    protected Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                if (mProgressDlg != null && !isFinishing()) {
                    mProgressDlg.show();
                }
                break;
            case 4:
                dismiss(mProgressDlg);
                break;
            case 6:
                if (mProgTextDialog != null && !isFinishing()) {
                    mProgTextDialog.show();
                }
                break;
            case 8:
                if (mProgTextDialog != null) {
                    mProgTextDialog.setMax(msg.arg1);
                    mProgTextDialog.setProgress(0, mProgTextLeft, mProgTextRight);
                }
                break;
            case 9:
                if (mProgTextDialog != null) {
                    mProgTextDialog.setProgress(msg.arg1, mProgTextLeft, mProgTextRight);
                }
                break;
            case 10:
                dismiss(mProgTextDialog);
                break;
            case 12:
                childFunctionCall(msg);
                break;
            default:
                break;
            }
        }
    };

    private static void dismiss(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /** Called when the user cancels the progress dialog (which has dismissed itself by then). */
    protected void progressDialogExOnStop() {
    }

    /** Called when the user cancels the progress text dialog (which has dismissed itself by then). */
    protected void progressTextDialogOnStop() {
    }

    /** Receives the net processors' events. */
    protected void childFunctionCall(Message msg) {
    }
}
