/*
 * Shows the anti-theft introduction screen and sends the user onward: the start control opens the
 * password-setting screen and the skip control opens the switch screen. Both paths call finish(),
 * so the guide is not left on the back stack. On creation it writes "first" = false into the
 * "antilost" preferences, so the flag is cleared as soon as the guide is shown, whichever choice
 * follows.
 */
package com.jallaren.antivirussc.antilost;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.jallaren.antivirussc15.R;

public class AntiLostGuide extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This must come before setContentView below, because a window feature cannot be requested
        // once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.antilost_guide);

        View vStart = findViewById(R.id.antilost_guide_start);
        vStart.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clickStart();
            }
        });

        View vSkip = findViewById(R.id.antilost_guide_skip);
        vSkip.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clickSkip();
            }
        });
        
        SharedPreferences spf = getSharedPreferences("antilost", MODE_PRIVATE);
        spf.edit().putBoolean("first", false).commit();
    }

    private void clickStart()
    {
        startActivity(new Intent(this, AntiLostSetPassword.class));
        finish();
    }
    
    private void clickSkip()
    {
        startActivity(new Intent(this, AntiLostSwitch.class));
        finish();
    }
}
