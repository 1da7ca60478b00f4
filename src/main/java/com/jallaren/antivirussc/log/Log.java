/*
 * Shows the stored event log as a list. onCreate loads entries once through LogEngine.getItems(1)
 * into logVector, and LogListViewAdapter turns each LogItem's numeric type into a string resource
 * title and an icon. The adapter reads logVector directly rather than a copy, so any change to the
 * vector changes what the list reports. The options menu has one action, clearing the log, which
 * empties both the vector and the database. Each LogEngine use opens the database under the app's
 * files directory, makes one call and closes it again.
 */
package com.jallaren.antivirussc.log;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallaren.antivirussc15.R;

import java.util.Vector;

public class Log
  extends ListActivity
{
  private LogListViewAdapter mLogLVAdapter;
  /**
   * Filled once in onCreate and emptied only by clickCleanLog; the adapter indexes it by list
   * position, so row n shows the n-th element in the order getItems returned.
   */
  private Vector<LogItem> logVector;
  
  /**
   * Holds a row's three child views, found once when the row is inflated and kept in the row's
   * tag, so recycled rows skip the findViewById lookups.
   */
  private class ListViewHolder
  {
    ImageView icon;
    TextView name;
    TextView time;
  }
  
  /**
   * Adapter over the enclosing activity's logVector; it keeps no copy, so the count and rows
   * follow the vector as it stands whenever the list asks.
   */
  private class LogListViewAdapter
    extends BaseAdapter
  {
    private Context mContext;
    private LayoutInflater mInflater;
    
    public LogListViewAdapter(Context context)
    {
      this.mContext = context;
      this.mInflater = LayoutInflater.from(this.mContext);
    }
    
    // An empty log still shows one placeholder row.
    public int getCount()
    {
      // For example, 3 entries give a count of 3, and 0 entries give 1, which getView fills with
      // the no-entries text at position 0.
      return Log.this.logVector.size() > 0 ? Log.this.logVector.size() : 1;
    }
    
    public Object getItem(int position)
    {
      // Returns the position itself boxed as an Integer, not the LogItem, so callers must look the
      // entry up in logVector themselves.
      return Integer.valueOf(position);
    }
    
    public long getItemId(int position)
    {
      return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent)
    {
      ListViewHolder holder;
      // A null convertView means no recycled row is available, so one is inflated and its holder
      // built; otherwise the holder saved in the row's tag is reused.
      if (convertView == null)
      {
        convertView = this.mInflater.inflate(R.layout.log, null);
        
        holder = new ListViewHolder();
        holder.icon = (ImageView)convertView.findViewById(R.id.log_icon);
        holder.name = (TextView)convertView.findViewById(R.id.log_name);
        holder.time = (TextView)convertView.findViewById(R.id.log_time);
        
        convertView.setTag(holder);
      }
      else
      {
        holder = (ListViewHolder)convertView.getTag();
      }
      // Checked before indexing, because with an empty vector position 0 exists only as the
      // placeholder and elementAt would throw.
      if (Log.this.logVector.size() == 0)
      {
        holder.name.setText(Log.this.getResources().getString(R.string.text_log_none));
        
        holder.time.setText("");
        holder.icon.setImageDrawable(Log.this.getResources().getDrawable(R.drawable.log2));
      }
      else
      {
        // position is below logVector.size() here, because getCount returned exactly that size
        // when the vector is not empty.
        LogItem item = Log.this.logVector.elementAt(position);
        String title = null;
        // Types 4, 6 and 7 pass descript as a format argument to their string; log2 is set for
        // types 7, 10, 15, 18, 21 and 24 and for the placeholder, and every other listed type gets
        // log1.
        switch (item.type)
        {
        case 2: 
          title = Log.this.getResources().getString(R.string.text_log_scan_begin);
          holder.icon.setImageDrawable(Log.this.getResources().getDrawable(R.drawable.log1));
          break;
        case 3: 
          title = Log.this.getResources().getString(R.string.text_log_scan_end);
          
          holder.icon.setImageDrawable(Log.this.getResources().getDrawable(R.drawable.log1));
          break;
        case 4: 
          title = Log.this.getResources().getString(
            R.string.text_log_virus_found, item.descript);
          holder.icon.setImageDrawable(Log.this.getResources().getDrawable(R.drawable.log1));
          break;
        // Types 5, 8 and any type not listed leave title null and do not touch the icon.
        case 5: 
        case 8: 
        default: 
          break;
        case 6: 
          title = Log.this.getResources().getString(
            R.string.text_log_virus_delete_success, item.descript);
          holder.icon.setImageDrawable(Log.this.getResources().getDrawable(R.drawable.log1));
          break;
        case 7: 
          title = Log.this.getResources().getString(
            R.string.text_log_virus_delete_fail, item.descript);
          holder.icon.setImageDrawable(Log.this.getResources().getDrawable(R.drawable.log2));
          break;
        case 9: 
          title = Log.this.getResources().getString(R.string.text_log_virusdb_update_success);
          holder.icon.setImageDrawable(Log.this.getResources().getDrawable(R.drawable.log1));
          break;
        case 10: 
          title = Log.this.getResources().getString(R.string.text_log_virusdb_update_fail);
          holder.icon.setImageDrawable(Log.this.getResources().getDrawable(R.drawable.log2));
          break;
        case 11: 
          title = Log.this.getResources().getString(R.string.text_log_antilost_on);
          holder.icon.setImageDrawable(Log.this.getResources().getDrawable(R.drawable.log1));
          break;
        case 12: 
          title = Log.this.getResources().getString(R.string.text_log_antilost_off);
          holder.icon.setImageDrawable(Log.this.getResources().getDrawable(R.drawable.log1));
          break;
        case 13: 
          title = Log.this.getResources().getString(R.string.text_log_contact_backup_local);
          holder.icon.setImageDrawable(Log.this.getResources().getDrawable(R.drawable.log1));
          break;
        case 14: 
          title = Log.this.getResources().getString(R.string.text_log_contact_backup_local_success);
          holder.icon.setImageDrawable(Log.this.getResources().getDrawable(R.drawable.log1));
          break;
        case 15: 
          title = Log.this.getResources().getString(R.string.text_log_contact_backup_local_fail);
          holder.icon.setImageDrawable(Log.this.getResources().getDrawable(R.drawable.log2));
          break;
        case 16: 
          title = Log.this.getResources().getString(R.string.text_log_contact_recover_local);
          holder.icon.setImageDrawable(Log.this.getResources().getDrawable(R.drawable.log1));
          break;
        case 17: 
          title = Log.this.getResources().getString(R.string.text_log_contact_recover_local_success);
          holder.icon.setImageDrawable(Log.this.getResources().getDrawable(R.drawable.log1));
          break;
        case 18: 
          title = Log.this.getResources().getString(R.string.text_log_contact_recover_local_fail);
          holder.icon.setImageDrawable(Log.this.getResources().getDrawable(R.drawable.log2));
          break;
        case 19: 
          title = Log.this.getResources().getString(R.string.text_log_contact_backup_net);
          holder.icon.setImageDrawable(Log.this.getResources().getDrawable(R.drawable.log1));
          break;
        case 20: 
          title = Log.this.getResources().getString(R.string.text_log_contact_backup_net_success);
          holder.icon.setImageDrawable(Log.this.getResources().getDrawable(R.drawable.log1));
          break;
        case 21: 
          title = Log.this.getResources().getString(R.string.text_log_contact_backup_net_fail);
          holder.icon.setImageDrawable(Log.this.getResources().getDrawable(R.drawable.log2));
          break;
        case 22: 
          title = Log.this.getResources().getString(R.string.text_log_contact_recover_net);
          holder.icon.setImageDrawable(Log.this.getResources().getDrawable(R.drawable.log1));
          break;
        case 23: 
          title = Log.this.getResources().getString(R.string.text_log_contact_recover_net_success);
          holder.icon.setImageDrawable(Log.this.getResources().getDrawable(R.drawable.log1));
          break;
        case 24: 
          title = Log.this.getResources().getString(R.string.text_log_contact_recover_net_fail);
          holder.icon.setImageDrawable(Log.this.getResources().getDrawable(R.drawable.log2));
        }
        
        // Name and time are set after the switch on every path, so a recycled row always has both
        // overwritten.
        holder.name.setText(title);
        holder.time.setText(item.time);
      }
      return convertView;
    }
  }
  
  private final String[] listName = { "备份通讯录至网络", "全盘扫描", "病毒库更新", "恢复网络通讯录" };
  
  public void onCreate(Bundle savedInstanceState)
  {
    LogEngine logEngine;
    super.onCreate(savedInstanceState);
    
    // Entries are read only here; database writes made later by other code don't reach logVector
    // until the activity is created again.
    logEngine = new LogEngine();
    logEngine.openDB(getFilesDir().getPath());
    logVector = logEngine.getItems(1);
    // The database is closed right after reading; the list works from logVector alone.
    logEngine.closeDB();
    // The adapter is created only after logVector is assigned, since getCount dereferences it.
    this.mLogLVAdapter = new LogListViewAdapter(this);
    setListAdapter(this.mLogLVAdapter);
  }
  
  public boolean onCreateOptionsMenu(Menu menu)
  {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.log, menu);
    return true;
  }
  
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    super.onOptionsItemSelected(menuItem);
    if (R.id.log_menuitem_clean == menuItem.getItemId()) {
      clickCleanLog();
    }
    // Any other menu item is ignored, yet true is returned for every selection, which marks it as
    // handled.
    return true;
  }
  
  private void clickCleanLog()
  {
    LogEngine logEngine;
    // On an empty log nothing happens, so the database is not opened just to delete nothing.
    if (this.logVector.size() > 0)
    {
      // The in-memory vector is emptied before the database rows are deleted; since the adapter
      // reads this vector, the list falls back to its single placeholder row.
      this.logVector.removeAllElements();
      
      logEngine = new LogEngine();
      logEngine.openDB(getFilesDir().getPath());
      logEngine.deleteAllItem();
      logEngine.closeDB();
      
      // Comes last, after both the vector and the database are empty.
      onContentChanged();
    }
  }
}
