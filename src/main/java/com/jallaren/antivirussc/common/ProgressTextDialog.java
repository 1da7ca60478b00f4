/*
 * A cancelable dialog with a title taken from a string resource and a progress bar between two
 * text views. ProgDlgActivity's handler sets its maximum on message 8 and moves it on message 9,
 * and cancelling it by back press or outside touch calls the activity's
 * progressTextDialogOnStop().
 */
package com.jallaren.antivirussc.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jallaren.antivirussc15.R;

/**
 * A progress bar with a text on each side (percent and size). Cancelling it calls the activity's
 * progressTextDialogOnStop().
 */
public class ProgressTextDialog extends Dialog {
    private ProgressBar mBar;
    private TextView mLeft;
    private TextView mRight;

    public ProgressTextDialog(final ProgDlgActivity activity, int titleId, Handler handler) {
        super(activity);
        // Android only accepts window features before content is added, so this call has to
        // precede setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.progress_text);
        ((TextView) findViewById(R.id.progress_text_title)).setText(titleId);
        mBar = (ProgressBar) findViewById(R.id.progress_text_bar);
        mLeft = (TextView) findViewById(R.id.progress_text_left);
        mRight = (TextView) findViewById(R.id.progress_text_right);
        setCancelable(true);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                activity.progressTextDialogOnStop();
            }
        });
    }

    public void setMax(int max) {
        mBar.setMax(max);
    }

    /**
     * The bar and both texts are updated together; the activity passes its current left and right
     * strings on every step.
     */
    public void setProgress(int progress, String left, String right) {
        mBar.setProgress(progress);
        mLeft.setText(left);
        mRight.setText(right);
    }
}
