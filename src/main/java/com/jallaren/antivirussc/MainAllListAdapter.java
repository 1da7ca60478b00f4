/*
 * Supplies the three rows of the home list (antivirus, anti-lost and buy) from parallel resource
 * arrays indexed by position. Each row view gets its title resource as its id, which
 * AntiVirusMain.onItemClick switches on. Row appearance is recomputed from the activation
 * preferences on every getView, so notifyDataSetChanged redraws rows as enabled or greyed after
 * activation or expiry. The antivirus row also shows the virus database version.
 */
package com.jallaren.antivirussc;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallaren.antivirussc15.R;

/*
 * 
 * Description:Adapter supplying the entries of the main ListView
 */
public class MainAllListAdapter extends BaseAdapter {
    /**
     * The four arrays must keep the same length and order; getCount uses the length of listTitle.
     */
    private final int[] listTitle = {R.string.label_mobile_antivirus, R.string.label_mobile_antilost, R.string.label_buy};
    private final int[] listDesc = {R.string.text_virus_libver, R.string.text_mobile_antilost_desc, R.string.text_buy_desc};
    private final int[] listIcon = {R.drawable.main_antivirus, R.drawable.main_antilost, R.drawable.main_buy};
    /**
     * The buy row has the same icon in both arrays, since it is never drawn as disabled.
     */
    private final int[] listIconDis = {R.drawable.main_antivirus_dis, R.drawable.main_antilost_dis, R.drawable.main_buy};
    
    private Context mContext;
    private LayoutInflater mInflater;

    public MainAllListAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }


    ////////////////////////////////////////////////////////////////////////////////////
    @Override
    public int getCount() {
        return listTitle.length;
    }

    @Override
    public Object getItem(int position) {
        // The item is the position itself.
        return position;
    }

    @Override
    public long getItemId(int position) {
        // The item id is the title string resource, the same value that getView sets as the view
        // id.
        return listTitle[position];
    }


    ////////////////////////////////////////////////////////////////////////////////////
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row. 
        ListViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to reinflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.antivirus_main_item, null);
            
            // Creates a ViewHolder and store references to the children views.
            holder = new ListViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.antivirus_main_item_icon);
            holder.title = (TextView)convertView.findViewById(R.id.antivirus_main_item_title);
            holder.desc = (TextView)convertView.findViewById(R.id.antivirus_main_item_desc);
            holder.note = (TextView) convertView.findViewById(R.id.antivirus_main_item_note);
            
            convertView.setTag(holder);
        } else {
            holder = (ListViewHolder) convertView.getTag();
        }

        // Set the data for the components
        convertView.setId(listTitle[position]);
        
        SharedPreferences spf = mContext.getSharedPreferences("jallaren", Context.MODE_PRIVATE);
        String date = spf.getString("date", "");
        String isExpire = spf.getString("isexpired", "Y");
        // When not activated or expired (a missing "isexpired" counts as "Y"), only position 2,
        // buy, is white with its normal icon and the others are grey with disabled icons. For
        // example, with no date stored, buy is white while antivirus and anti-lost are grey.
        if( TextUtils.isEmpty(date))
        {
        	if(position==2){
        		holder.title.setTextColor(Color.WHITE);
        		holder.icon.setImageResource(listIcon[position]);
        	}else{
        		holder.title.setTextColor(Color.GRAY);
        		holder.icon.setImageResource(listIconDis[position]);
        	}
        }
    	else
    	{
			if(isExpire.equalsIgnoreCase("Y")){
				if(position==2){
	        		holder.title.setTextColor(Color.WHITE);
	        		holder.icon.setImageResource(listIcon[position]);
	        	}else{
	        		holder.title.setTextColor(Color.GRAY);
	        		holder.icon.setImageResource(listIconDis[position]);
	        	}
			}
			else{
				holder.title.setTextColor(Color.WHITE);
				holder.icon.setImageResource(listIcon[position]);
			}
    	}
        
        
        holder.title.setText(listTitle[position]);
        holder.desc.setText(listDesc[position]);
        
        if( position == 0 ){
        	Preferences pf = new Preferences(mContext);
        	String ver = pf.getVirusDBVersion();
			// At most 8 characters are shown, after a leading space; a 10-character version keeps
			// its first 8.
			if( ver.length() > 8){
				ver = ver.substring(0,8);
			}
        	holder.note.setText(" " + ver);
        	holder.note.setVisibility(View.VISIBLE);
        }else{
        	// Hidden on the other rows, because a reused view may still show row 0's note.
        	holder.note.setVisibility(View.GONE);
        }
        return convertView;
    }

    private class ListViewHolder {
        TextView title;
        TextView desc;
        ImageView icon;
        TextView note;
    }
}
