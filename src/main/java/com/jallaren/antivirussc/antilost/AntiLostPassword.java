/*
 * Asks for the anti-theft password before opening the AntiLostSwitch screen. A TextWatcher keeps
 * the OK button enabled only while the input is 6 to 10 characters long. OK compares the input
 * with the stored "password" preference and shows an error dialog on a mismatch. On a match it
 * clears the "alarm" preference, opens AntiLostSwitch and closes this screen. Cancel only closes
 * it.
 */
package com.jallaren.antivirussc.antilost;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.jallaren.antivirussc.common.CommonMethod;
import com.jallaren.antivirussc15.R;

public class AntiLostPassword extends Activity implements TextWatcher
{
    private EditText mETPassword;
    
    private View mBtnOk;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.antilost_password);
        
        mETPassword = (EditText) findViewById(R.id.antilost_password_pwd);
        mETPassword.addTextChangedListener(this);
        
        mBtnOk = findViewById(R.id.antilost_password_ok);
        mBtnOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clickOk();
            }
        });
        
        View vCancel = findViewById(R.id.antilost_password_cancel);
        vCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clickCancel();
            }
        });
    }

    private void clickOk()
    {
        SharedPreferences spf = getSharedPreferences("antilost", MODE_PRIVATE);
        String pwdOrg = spf.getString("password", "");
        String pwdInput = mETPassword.getText().toString();

        // compareTo is an exact, case-sensitive comparison, and any difference keeps this screen
        // open behind the dialog.
        if (pwdOrg.compareTo(pwdInput) != 0)
        {
            String msg = getString(R.string.text_antilost_pwd_wrong);
            CommonMethod.messageDialog(AntiLostPassword.this, msg, R.string.label_tip);
        }
        else
        {
            Log.d("sms", "set alarm off 1");
            spf.edit().putBoolean("alarm", false).commit();
            Log.d("sms", "set alarm off 2");
            
            startActivity(new Intent(this, AntiLostSwitch.class));
         
            finish(); 
        }
    }

    private void clickCancel()
    {
        finish();
    }

    @Override
    public void afterTextChanged(Editable s)
    {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {        
    }

    /**
     * This reads the field rather than s. For example, 5 characters keep OK disabled, 6 through 10
     * enable it, and 11 disable it again. It runs only after an edit, so the button's state before
     * the first keystroke comes from the layout.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        String pwd = mETPassword.getText().toString();
        
        if (TextUtils.isEmpty(pwd) || pwd.length() < 6 || pwd.length() > 10)
        {
            mBtnOk.setEnabled(false);
        }
        else
        {
            mBtnOk.setEnabled(true);
        }
    }
}
