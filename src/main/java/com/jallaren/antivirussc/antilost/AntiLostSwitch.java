/*
 * Shows three rows from the parallel listTitle and listIcon arrays: row 0 toggles protection, row
 * 1 opens AntiLostSetPassword, row 2 the help. Row 0's checkbox mirrors the "start" key, read
 * again on each getView, so onResume and clickSwitch refresh it through notifyDataSetChanged.
 * Turning on is refused until a password exists, and the user is sent to set one instead. Each
 * toggle that goes through is recorded in the log database.
 */
package com.jallaren.antivirussc.antilost;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jallaren.antivirussc.log.LogEngine;
import com.jallaren.antivirussc15.R;

/**
 * Anti-lost on/off, change password and help. On/off is the "start" key and runs AntiLostService.
 */
public class AntiLostSwitch extends Activity implements AdapterView.OnItemClickListener {
    /**
     * listTitle and listIcon must keep the same length and order; getCount uses listTitle's length
     * and getView indexes both by position.
     */
    private final int[] listTitle = {R.string.text_antilost_func, R.string.text_antilost_pwd, R.string.text_antilost_help};
    private final int[] listIcon = {R.drawable.antilost_func, R.drawable.antilost_password, R.drawable.antilost_help};

    private BaseAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.antilost_switch);
        mAdapter = new SwitchAdapter(this);
        ListView listview = (ListView) findViewById(R.id.antilost_switch_listview);
        listview.setAdapter(mAdapter);
        listview.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the checkbox on return, for example from AntiLostSetPassword, because the state
        // lives in preferences.
        mAdapter.notifyDataSetChanged();
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
        case 0:
            clickSwitch();
            break;
        case 1:
            startActivity(new Intent(this, AntiLostSetPassword.class));
            break;
        case 2:
            startActivity(new Intent(this, AntiLostHelp.class));
            break;
        default:
            break;
        }
    }

    private void clickSwitch() {
        SharedPreferences spf = getSharedPreferences("antilost", MODE_PRIVATE);
        // on is the requested new state, the inverse of the stored one.
        boolean on = !spf.getBoolean("start", false);
        // Only turning on needs a password; turning off works with none set. Here "start" is not
        // written, so the checkbox stays unchecked.
        if (on && TextUtils.isEmpty(spf.getString("password", ""))) {
            startActivity(new Intent(this, AntiLostSetPassword.class));
            return;
        }
        // The key is written before the service is started or stopped, so the stored state matches
        // the request.
        spf.edit().putBoolean("start", on).commit();
        Intent service = new Intent(this, AntiLostService.class);
        if (on) {
            startService(service);
        } else {
            stopService(service);
        }
        LogEngine logEngine = new LogEngine();
        logEngine.openDB(getFilesDir().getPath());
        // The log database lives in the app's files folder; the entry is 11 when turned on and 12
        // when turned off, with empty text.
        logEngine.insertItem(on ? 11 : 12, "");
        // Closed right after the single insert.
        logEngine.closeDB();
        mAdapter.notifyDataSetChanged();
    }

    private class SwitchAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        private final Context mContext;

        SwitchAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return listTitle.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The ListView reuses rows, so every field below is set on each call, including
                // the checkbox's visibility.
                convertView = mInflater.inflate(R.layout.antilost_switch_item, null);
            }
            ((ImageView) convertView.findViewById(R.id.antilost_switch_item_icon)).setImageResource(listIcon[position]);
            ((TextView) convertView.findViewById(R.id.antilost_switch_item_title)).setText(listTitle[position]);
            CheckBox check = (CheckBox) convertView.findViewById(R.id.antilost_switch_item_check);
            check.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            // Every row's checkbox is set from "start", but only row 0's is visible.
            check.setChecked(mContext.getSharedPreferences("antilost", MODE_PRIVATE).getBoolean("start", false));
            return convertView;
        }
    }
}
