/*
 * Builds the rows of a fixed three-row menu list, with title, description and icon for each row
 * taken from parallel resource arrays indexed by row position. Whether a row looks enabled depends
 * on the "date" and "isexpired" values in the "jallaren" preferences file. When they do not allow
 * it, rows 0 and 1 get a gray title and the disabled icon, while row 2 always keeps the normal
 * look. Row 0 also shows the virus database version read through Preferences, cut to eight
 * characters. Recycled row views keep their child views in a holder stored as the view's tag.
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

public class MainCutListAdapter extends BaseAdapter {
	/**
	 * The four arrays must stay the same length, because getCount uses this array's length and
	 * getView indexes every array by the same position.
	 */
	private final int[] listTitle = new int[] {
			R.string.label_mobile_antivirus,
			R.string.label_mobile_antilost,
			R.string.label_buy
	};
	
	private final int[] listDesc = new int[] {
			R.string.text_virus_libver,
			R.string.text_mobile_antilost_desc,
			R.string.text_buy_desc
	};
	
	private final int[] listIcon = {
			R.drawable.main_antivirus,
			R.drawable.main_antilost,
			R.drawable.main_buy
	};
	
	/**
	 * The third entry is the same image as in listIcon, so the third row looks the same whether or
	 * not it is shown as enabled.
	 */
	private final int[] listIconDis = new int[] {
			R.drawable.main_antivirus_dis,
			R.drawable.main_antilost_dis,
			R.drawable.main_buy
	};
	
	private LayoutInflater mInflater;
	
	private Context mContext;
	
	public MainCutListAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return listTitle.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		// Returns the title's string resource id rather than the position. getView sets the same
		// value as the row view's id, so the two stay equal.
		return listTitle[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListViewHolder holder;
		if (convertView == null) {
			// Inflating with a null parent leaves the item layout without layout params from the
			// list.
			convertView = mInflater.inflate(R.layout.antivirus_main_item, null);
			
			holder = new ListViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.antivirus_main_item_icon);
			holder.title = (TextView) convertView.findViewById(R.id.antivirus_main_item_title);
			holder.desc = (TextView) convertView.findViewById(R.id.antivirus_main_item_desc);
			holder.note = (TextView) convertView.findViewById(R.id.antivirus_main_item_note);
			
			// Storing the holder lets recycled views skip findViewById. The else branch assumes
			// every convertView passed in was built here.
			convertView.setTag(holder);
		} else {
			holder = (ListViewHolder) convertView.getTag();
		}
		convertView.setId(listTitle[position]);
		
		// Reads the "jallaren" file, not the "imconfig" file that Preferences uses. A missing
		// "isexpired" reads as "Y", so the enabled look needs both a non-empty date and a stored
		// flag other than Y in any case.
		SharedPreferences spf = mContext.getSharedPreferences("jallaren", Context.MODE_PRIVATE);
		String date = spf.getString("date", "");
		String isExpire = spf.getString("isexpired", "Y");
		
		if(!TextUtils.isEmpty(date) && !isExpire.equalsIgnoreCase("Y")){
			holder.icon.setImageResource(listIcon[position]);
			holder.title.setTextColor(Color.WHITE);
		}else{
            // Only position 2 keeps the white title and normal icon in the disabled state.
            switch (position) {
                case 2:
                    holder.title.setTextColor(Color.WHITE);
                    holder.icon.setImageResource(listIcon[position]);
                    break;
                default:
                    holder.title.setTextColor(Color.GRAY);
                    holder.icon.setImageResource(listIconDis[position]);
                    break;
            }
        }

		holder.title.setText(listTitle[position]);
		holder.desc.setText(listDesc[position]);
		
		// The note is hidden on other rows because a recycled view that last showed row 0 would
		// still have it visible.
		if (position == 0) {
            // show the virus libver
            Preferences pf = new Preferences(mContext);
            String ver = pf.getVirusDBVersion();
            // With the default "2010030801", the ten characters become "20100308". Shorter values
            // are shown unchanged.
            if(ver.length()>8){
            	ver = ver.substring(0,8);
            } 
            holder.note.setText(" "+ver);
            holder.note.setVisibility(View.VISIBLE);
		} else {
		    holder.note.setVisibility(View.GONE);
		}
		return convertView;
	}

	private class ListViewHolder {
		ImageView icon;
		TextView title;
		TextView desc;
		TextView note;
	}
}
