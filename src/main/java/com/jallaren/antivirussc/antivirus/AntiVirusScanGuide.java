/*
 * Lists three rows whose notes come from Preferences each time a row is drawn: row 0 shows the
 * last scan time, row 1 a checkbox for the monitor, row 2 the database version. Row 0 opens
 * AntiVirusScanDoing and row 2 VirusDBUpdate. Row 1 flips the stored monitor flag and starts or
 * stops MonitorService to match. onResume redraws the rows, so values changed on those screens
 * show on return.
 */
package com.jallaren.antivirussc.antivirus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.jallaren.antivirussc.Preferences;
import com.jallaren.antivirussc.virusdbupdate.VirusDBUpdate;
import com.jallaren.antivirussc15.R;

/**
 * The antivirus section: full scan, real-time monitor on/off and virus database update.
 */
public class AntiVirusScanGuide extends Activity implements AdapterView.OnItemClickListener {
    /**
     * listTitle and listIcon are parallel; getCount uses listTitle's length and getView indexes
     * both by position.
     */
    private final int[] listTitle = {R.string.text_scan_all, R.string.text_realtime_monitor, R.string.text_avlib_update};
    private final int[] listIcon = {R.drawable.antivirus_scan, R.drawable.antivirus_monitor, R.drawable.antivirus_updatelib};

    private BaseAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.antivirus_scan_guide);
        mAdapter = new GuideAdapter(this);
        ListView listview = (ListView) findViewById(R.id.antivirus_scan_guide_listview);
        listview.setAdapter(mAdapter);
        listview.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAdapter.notifyDataSetChanged();
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
        case 0:
            startActivity(new Intent(this, AntiVirusScanDoing.class));
            break;
        case 1:
            Preferences pref = new Preferences(this);
            // The new state is the inverse of the stored one and is saved before the service is
            // started or stopped.
            boolean run = !pref.getIsRunMonitor();
            pref.setRunMonitor(run);
            // setClass makes the intent explicit, so MonitorService is the target whatever the
            // action string says.
            Intent in = new Intent("android.intent.action.RUN");
            in.setClass(getApplicationContext(), MonitorService.class);
            if (run) {
                startService(in);
            } else {
                stopService(in);
            }
            // Redraws so row 1's checkbox shows the new state at once.
            mAdapter.notifyDataSetChanged();
            break;
        case 2:
            startActivity(new Intent(this, VirusDBUpdate.class));
            break;
        default:
            break;
        }
    }

    private class GuideAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        private final Context mContext;

        GuideAdapter(Context context) {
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
                convertView = mInflater.inflate(R.layout.antivirus_scan_guide_item, null);
            }
            ((ImageView) convertView.findViewById(R.id.antivirus_scan_guide_item_icon)).setImageResource(listIcon[position]);
            ((TextView) convertView.findViewById(R.id.antivirus_scan_guide_item_title)).setText(listTitle[position]);
            CheckBox check = (CheckBox) convertView.findViewById(R.id.antivirus_scan_guide_item_check);
            TextView note = (TextView) convertView.findViewById(R.id.antivirus_scan_guide_item_note);
            // Preferences are read again on every getView, so the rows always show the stored
            // values.
            Preferences pref = new Preferences(mContext);
            // Row 1 has a checkbox and no note; the other rows have a note and no checkbox. Both
            // visibilities are set each time because rows are reused.
            check.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
            check.setChecked(pref.getIsRunMonitor());
            note.setVisibility(position == 1 ? View.GONE : View.VISIBLE);
            if (position == 0) {
                String last = pref.getLastScanTime();
                // An empty last scan time shows text_no_scan; otherwise the time fills the format
                // argument of text_last_scan_time.
                note.setText(TextUtils.isEmpty(last) ? getString(R.string.text_no_scan)
                        : getString(R.string.text_last_scan_time, last));
            } else if (position == 2) {
                note.setText(getString(R.string.text_virus_libver) + " " + pref.getVirusDBVersion());
            }
            return convertView;
        }
    }
}
