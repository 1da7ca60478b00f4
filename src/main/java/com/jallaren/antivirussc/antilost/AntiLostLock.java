/*
 * Full-screen lock that stays in front until the stored anti-theft password is entered. It shows
 * only when the "lock" preference is true. It swallows the back, search and volume keys, and it
 * relaunches itself from onPause whenever it is paused before the password has been accepted. A
 * correct, non-empty password clears the "lock" and "alarm" preferences, starts AntiLostService
 * and opens AntiVirusMain.
 */
package com.jallaren.antivirussc.antilost;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jallaren.antivirussc.AntiVirusMain;
import com.jallaren.antivirussc15.R;

public class AntiLostLock extends Activity
{
    // "锁屏"密码正确的话 该标志置 true，运行完 finish
    boolean isPasswordOk = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returning true consumes the key, so the default handling, such as back closing the
        // activity, never runs. onKeyUp blocks the same set of keys.
        if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Leaving through home or another app pauses the activity, and this immediately brings a
        // new lock screen back to the front.
        if (!isPasswordOk)
        {
            Intent intent = new Intent(AntiLostLock.this, AntiLostLock.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SharedPreferences spf = getSharedPreferences("antilost", MODE_PRIVATE);
        boolean isLock = spf.getBoolean("lock", false);
        // When the phone is not locked, finish() runs before any layout is set, so the screen
        // closes at once.
        if (!isLock)
        {
            finish();
        }
        else
        {
            // 隐藏标题和状态栏
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Both window setup calls have to precede setContentView, which requestWindowFeature
            // requires.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.antilost_lock);

            Button btnOk = (Button) findViewById(R.id.antilost_lock_ok);
            btnOk.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    clickBtnOk();
                }
            });
        }
    }

    private void clickBtnOk()
    {
        EditText etPassword = (EditText) findViewById(R.id.antilost_lock_password);
        String pwd = etPassword.getText().toString();

        SharedPreferences spf = getSharedPreferences("antilost", MODE_PRIVATE);
        String org = spf.getString("password", "");

        // The stored password defaults to "", and empty input is rejected first, so no password is
        // ever accepted until one has been stored.
        if (!TextUtils.isEmpty(pwd) && pwd.equals(org))
        {
            spf.edit().putBoolean("lock", false).commit();
            
            Log.d("sms", "set alarm off 1");
            spf.edit().putBoolean("alarm", false).commit();
            Log.d("sms", "set alarm off 2");
            
            // The flag is set before finish() triggers onPause, so the relaunch there is skipped
            // on this exit.
            isPasswordOk = true;
            startService(new Intent(AntiLostLock.this, AntiLostService.class));

            startActivity(new Intent(this, AntiVirusMain.class));

            finish();
        }
        else
        {
            Toast.makeText(AntiLostLock.this, R.string.PASSWORD_ERROR, Toast.LENGTH_SHORT).show();            
        }
    }
}
