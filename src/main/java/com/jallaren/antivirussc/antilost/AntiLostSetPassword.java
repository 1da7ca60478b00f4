/*
 * Checks the two fields in order (empty, then length and digits, then that both match) and shows a
 * tip dialog for the first rule that fails, leaving the screen open. A valid password is saved
 * under "password" in the "antilost" preferences, the key AntiLostSwitch checks before it turns
 * protection on.
 */
package com.jallaren.antivirussc.antilost;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jallaren.antivirussc.common.CommonMethod;
import com.jallaren.antivirussc15.R;

/**
 * Sets the anti-lost password: 6 to 10 digits, typed twice. The first password set leads on to
 * the on/off switch.
 */
public class AntiLostSetPassword extends Activity {
    private EditText mPwdNew;
    private EditText mPwdCfm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.antilost_setpassword);
        ((TextView) findViewById(R.id.antilost_setpassword_tip)).setText(R.string.text_antilost_setpassword_tip);
        mPwdNew = (EditText) findViewById(R.id.antilost_setpassword_pwdnew);
        mPwdCfm = (EditText) findViewById(R.id.antilost_setpassword_pwdcfm);
        findViewById(R.id.antilost_setpassword_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clickOk();
            }
        });
        findViewById(R.id.antilost_setpassword_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void clickOk() {
        String pwd = mPwdNew.getText().toString();
        String cfm = mPwdCfm.getText().toString();
        if (TextUtils.isEmpty(pwd)) {
            CommonMethod.messageDialog(this, getString(R.string.text_set_pwd_for_antilost), R.string.label_tip);
        } else if (pwd.length() < 6 || pwd.length() > 10 || !TextUtils.isDigitsOnly(pwd)) {
            CommonMethod.messageDialog(this, getString(R.string.text_six_to_ten_number), R.string.label_tip);
        } else if (!pwd.equals(cfm)) {
            CommonMethod.messageDialog(this, getString(R.string.text_antilost_setpassword_diff), R.string.label_tip);
        } else {
            SharedPreferences spf = getSharedPreferences("antilost", MODE_PRIVATE);
            // Read before the write below: a missing or empty stored password marks this as the
            // first setup.
            boolean first = TextUtils.isEmpty(spf.getString("password", ""));
            spf.edit().putString("password", pwd).commit();
            Toast.makeText(this, R.string.text_antilost_setpwd_succ, Toast.LENGTH_SHORT).show();
            // Only the first setup leads on to AntiLostSwitch; a later change just returns to the
            // caller.
            if (first) {
                startActivity(new Intent(this, AntiLostSwitch.class));
            }
            // Every success closes this screen, so it leaves the back stack.
            finish();
        }
    }
}
