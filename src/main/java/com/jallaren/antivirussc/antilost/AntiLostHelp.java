/*
 * Shows the anti-theft help screen and fills its two example image views with Simplified Chinese
 * or English drawables, depending on CommonMethod.isLocalSimpleChinese.
 */
package com.jallaren.antivirussc.antilost;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import com.jallaren.antivirussc.common.CommonMethod;
import com.jallaren.antivirussc15.R;

public class AntiLostHelp extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.antilost_help);

        // The same local variable is reused for the second image view below. Each view gets the
        // "_cn" drawable when the locale check is true and the "_en" one otherwise.
        ImageView view = (ImageView) findViewById(R.id.lock_example_lock_image);
        if (CommonMethod.isLocalSimpleChinese())
        {
            view.setImageResource(R.drawable.antilost_help_example_lock_cn);
        }
        else
        {
            view.setImageResource(R.drawable.antilost_help_example_lock_en);
        }
        
        view = (ImageView) findViewById(R.id.lock_help_example_image);
        if (CommonMethod.isLocalSimpleChinese())
        {
            view.setImageResource(R.drawable.antilost_help_example_cn);
        }
        else
        {
            view.setImageResource(R.drawable.antilost_help_example_en);
        }
    }
}
