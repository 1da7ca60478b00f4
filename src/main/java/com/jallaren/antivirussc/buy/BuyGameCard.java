/*
 * Validates the card number on the UI thread, shows the inherited progress dialog through messages
 * to mHandler, then runs the AVService request on a new thread. The reply is read back from the
 * same ContentValues the request was given. That thread stores a successful payment and posts the
 * outcome dialog with runOnUiThread. Success writes the expiry date and user type to the
 * "jallaren" preferences and closes the screen on OK; errors and failures leave it open for
 * another try.
 */
package com.jallaren.antivirussc.buy;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.jallaren.antivirussc.Value;
import com.jallaren.antivirussc.common.CommonMethod;
import com.jallaren.antivirussc.common.ProgDlgActivity;
import com.jallaren.antivirussc.net.avservice.AVService;
import com.jallaren.antivirussc15.R;

/**
 * Pays with a game card: sends its serial number (AVService command 2) and, when the server says
 * it is paid, stores the new validity as activation does.
 */
public class BuyGameCard extends ProgDlgActivity {
    private EditText mCard;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.buy_gamecard);
        mCard = (EditText) findViewById(R.id.buy_gamecard_card);
        findViewById(R.id.buy_gamecard_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clickOk();
            }
        });
        findViewById(R.id.buy_gamecard_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void clickOk() {
        // Trimmed, so spaces around the number are not sent and blank input counts as empty.
        final String card = mCard.getText().toString().trim();
        if (TextUtils.isEmpty(card)) {
            CommonMethod.messageDialog(this, getString(R.string.text_input_gamecard_number), R.string.label_tip);
            return;
        }
        // mProgressText and mProgressDlg are ProgDlgActivity fields; message 1 goes to mHandler
        // before the request and 4 after it, whatever the result.
        mProgressText = getString(R.string.text_working);
        mProgressDlg = CommonMethod.progressDlgCreate(this, mProgressText, mHandler);
        CommonMethod.sendUserMessage(mHandler, 1);
        new Thread(new Runnable() {
            public void run() {
                // IMEI and IMSI are empty strings when the phone does not report them, since
                // CommonMethod turns null into "".
                ContentValues content = new ContentValues();
                content.put(Value.IMEI, CommonMethod.getIMEI(BuyGameCard.this));
                content.put(Value.IMSI, CommonMethod.getIMSI(BuyGameCard.this));
                content.put(Value.UID, CommonMethod.getUID(BuyGameCard.this));
                content.put(Value.SerialNumer, card);
                // The call returns its code synchronously, which is why it runs off the UI thread;
                // codes 8 and 16 count as a send or receive error.
                int result = AVService.getInstance(BuyGameCard.this).request(2, null, content);
                CommonMethod.sendUserMessage(mHandler, 4);
                final int textId;
                if (result == 8 || result == 16) {
                    textId = R.string.SEND_RECEIVE_ERROR;
                } else if ("1".equals(content.getAsString(Value.PaymentResult))) {
                    CommonMethod.saveUserAVInfo(BuyGameCard.this, content);
                    // A key missing from the reply removes the stored value, since putString with
                    // null acts as remove.
                    SharedPreferences spf = getSharedPreferences("jallaren", MODE_PRIVATE);
                    spf.edit().putString("date", content.getAsString(Value.ExpiredTime))
                            .putString("usertype", content.getAsString(Value.UserType)).commit();
                    textId = R.string.text_gamecard_succ;
                } else {
                    textId = R.string.text_gamecard_fail;
                }
                // Posted to the UI thread because the dialog must be built there.
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Only the success dialog closes the screen on OK; the others keep the
                        // card field for another try.
                        CommonMethod.messageDialog(BuyGameCard.this, getString(textId), R.string.label_tip,
                                textId == R.string.text_gamecard_succ ? new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                } : null, null);
                    }
                });
            }
        }).start();
    }
}
