/*
 * Lists the viruses found by the last scan and lets the user remove them, one at a time from a
 * context menu or all at once from the options menu. The list adapter reads the scan controller's
 * vector directly. Each row's state comes from whether the item's path still exists on disk, not
 * from a stored flag. File deletions are logged at once. Package uninstalls are only queued in
 * toDelVector; their paths are checked when the activity resumes, logging code 6 for a path that
 * is gone and 7 for one that remains.
 */
package com.jallaren.antivirussc.antivirus;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jallaren.antivirussc.common.CommonMethod;
import com.jallaren.antivirussc.log.Log;
import com.jallaren.antivirussc.log.LogEngine;
import com.jallaren.antivirussc15.R;

import java.io.File;
import java.util.Vector;

public class AntiVirusScanResult extends ListActivity
{
	// file virus item vector.
	Vector<VirusItem>	virusVector;
	// file virus item need to delete vector.
	Vector<VirusItem>	toDelVector;
	// List view adapter for scan virus list view.
	private AVResultListViewAdapter	mAVScanLVAdapter;

	// current clicked Item index
	private int		mItemClicked		= -1;
	// Flag variable. paused or normal.
	private boolean	isPaused			= false;
	// Flag variable. true: packages are being uninstalled, log the result on resume.
	private boolean	isDeletingPackage	= false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registered so that both a long press and the tap handled in onListItemClick bring up the
		// per-item menu built in onCreateContextMenu.
		registerForContextMenu(getListView());

		// Holds the scan controller's own vector object, not a copy, so the adapter and the menus
		// index exactly the items the scan produced and see later changes to it.
		virusVector = AntiVirusScanDoing.scController.virusVector;

		mAVScanLVAdapter = new AVResultListViewAdapter(this);
		setListAdapter(mAVScanLVAdapter);

	}

	@Override
	public void onResume()
	{
		super.onResume();
		// isPaused is set only by onPause, so the first resume after onCreate skips this step.
		// Later resumes redraw every row, because a delete or uninstall done while away may have
		// changed which paths still exist.
		if (isPaused)
		{
			onContentChanged();
			isPaused = false;

		}

		// Set by clickUninstall or clickCleanAll after a package item was passed to
		// ScanController. On return, each queued item's path is checked to learn whether it was
		// removed.
		if (isDeletingPackage)
		{
			LogEngine logEngine = new LogEngine();
			logEngine.openDB(getFilesDir().getPath());
			// Items whose type is neither VIRUS_PACKAGE nor VIRUS_FILE are skipped without a log
			// entry.
			for (int i = 0; i < toDelVector.size(); i++)
			{
				VirusItem item = toDelVector.elementAt(i);
				File file = new File(item.fullPath);
				if (file.exists())// not deleted
				{
					if (item.type == VirusItem.VIRUS_PACKAGE)
					{
						logEngine.insertItem(7, item.virusName);
					}
					else if (item.type == VirusItem.VIRUS_FILE)
					{
						logEngine.insertItem(7, item.virusName);
					}
				}
				else
				{
					if (item.type == VirusItem.VIRUS_PACKAGE)
					{
						logEngine.insertItem(6, item.virusName);
					}
					else if (item.type == VirusItem.VIRUS_FILE)
					{
						logEngine.insertItem(6, item.virusName);
					}
				}
			}

			logEngine.closeDB();
			// Cleared so that a later resume, for example after opening the log screen, does not
			// log the same items a second time.
			isDeletingPackage = false;
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		isPaused = true;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		mItemClicked = position;
		// The position is kept for the menu handlers, though onCreateContextMenu overwrites it
		// from the menu info when that info is an adapter one.
		l.showContextMenuForChild(v);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.scan_result, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.antivirus_scan_result_menuitem_cleanall:
				clickCleanAll();
				break;
			case R.id.antivirus_scan_result_menuitem_log:
				clickLog();
				break;

			// Unknown ids return false so the click is reported as not handled here.
			default:
				return false;
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// A long press or tap hands in the row it was on. The position is checked against the
		// current vector size, since it starts at -1 and the vector can change after the click.
		if (menuInfo instanceof AdapterView.AdapterContextMenuInfo)
			mItemClicked = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		if ((mItemClicked >= 0) && (mItemClicked < virusVector.size()))
		{
			// "View detail" is always offered for a valid row. Delete is added only for a file
			// item and Uninstall only for a package item, and only while its path still exists, so
			// an item already removed gets just the detail entry.
			MenuItem item =
					menu.add(Menu.FIRST, Menu.FIRST, Menu.FIRST, R.string.label_view_detail);
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					clickViewDetail(mItemClicked);
					// Returning false reports the click as not consumed after the action has run,
					// so the framework's usual context item handling still sees it.
					return false;
				}
			});

			// The listeners read mItemClicked when they are clicked, not when they are built, so
			// they act on whatever row was last recorded.
			VirusItem virusItem = virusVector.elementAt(mItemClicked);
			File file = new File(virusItem.fullPath);
			if (file != null && file.exists())
			{
				if (virusItem.type == VirusItem.VIRUS_FILE)// "Delete"
				{
					item =
							menu.add(Menu.FIRST, Menu.FIRST + 2, Menu.FIRST + 2,
									R.string.label_delete);
					item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
					{
						@Override
						public boolean onMenuItemClick(MenuItem item)
						{
							clickDelete(mItemClicked);
							return false;
						}
					});
				}
				else if (virusItem.type == VirusItem.VIRUS_PACKAGE)// "Uninstall"
				{
					item =
							menu.add(Menu.FIRST, Menu.FIRST + 1, Menu.FIRST + 1,
									R.string.label_uninstall);
					item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
					{
						@Override
						public boolean onMenuItemClick(MenuItem item)
						{
							clickUninstall(mItemClicked);
							return false;
						}
					});
				}
			}
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * @Description : Event response function for cleaning all virus files.
	 */
	private void clickCleanAll()
	{
		// Created on first use and emptied on each run, so toDelVector holds only the packages
		// queued by this call.
		if (toDelVector != null)
		{
			toDelVector.removeAllElements();
		}
		else
		{
			toDelVector = new Vector<VirusItem>();
		}

		String str = null;
		boolean ok;

		LogEngine logEngine = new LogEngine();
		logEngine.openDB(getFilesDir().getPath());
		int packageNum = 0;
		int fileNum = 0;
		int failNum = 0;
		// Example: with two file items, one of which fails, plus one package item, the loop ends
		// with fileNum 2, failNum 1 and packageNum 1, and the failure branch below reports a count
		// of 1.
		for (int i = 0; i < virusVector.size(); i++)
		{
			if (virusVector.elementAt(i).type == VirusItem.VIRUS_FILE)
			{
				ok = ScanController.deleteOneVirus(virusVector.elementAt(i), this);
				if (!ok)
				{
					logEngine.insertItem(7, virusVector.elementAt(i).virusName);
					failNum++;
				}
				else
				{
					logEngine.insertItem(6, virusVector.elementAt(i).virusName);

				}
				fileNum++;
			}
			else if (virusVector.elementAt(i).type == VirusItem.VIRUS_PACKAGE)
			{
				// A package's outcome isn't known here; it is queued, and onResume logs it by
				// checking its path.
				toDelVector.add(virusVector.elementAt(i));

				isDeletingPackage = true;
				ScanController.deleteOneVirus(virusVector.elementAt(i), this);
				// The uninstall result is logged in onResume.
				packageNum++;

			}
		}

		// A dialog and a redraw happen only in two cases: all items were files and every one
		// succeeded, or at least one file failed (whatever packages there were). With no items, or
		// with packages and no failures, neither happens here.
		if (fileNum > 0 && failNum == 0 && packageNum == 0)
		{
			str = getResources().getString(R.string.text_virus_delete_success);
			CommonMethod.messageDialog(this, str, R.string.label_tip);
			onContentChanged();
		}
		else if (failNum > 0)
		{
			str =
					getResources().getString(R.string.text_virus_delete_fail_num,
							Integer.valueOf(failNum));
			CommonMethod.messageDialog(this, str, R.string.label_tip);
			onContentChanged();
		}

		// Closed only after every file result above has been inserted.
		logEngine.closeDB();
	}

	/*
	 * Event response function for starting antivirus log activity.
	 */
	private void clickLog()
	{
		Intent intent = new Intent(this, Log.class);
		startActivity(intent);
	}

	/**
	 * @Description : Event response function for showing a virus item detail.
	 * @param index, The clicked Item index.
	 */
	private void clickViewDetail(int index)
	{
		VirusItem item = virusVector.elementAt(index);

		Intent intent = new Intent(this, VirusDetail.class);
		intent.putExtra("name", item.name);
		intent.putExtra("path", item.fullPath);
		intent.putExtra("virusname", item.virusName);
		intent.putExtra("type", item.type);
		startActivity(intent);
	}

	/**
	 * @Description : Event response function for uninstalling a virus.
	 * @param index, The clicked Item index.
	 */
	private void clickUninstall(int index)
	{
		if (toDelVector != null)
		{
			toDelVector.removeAllElements();
		}
		else
		{
			toDelVector = new Vector<VirusItem>();
		}
		// Only this one package is queued, replacing any left from an earlier clean-all, so
		// onResume logs just this item.
		toDelVector.add(virusVector.elementAt(index));
		isDeletingPackage = true;
		ScanController.deleteOneVirus(virusVector.elementAt(index), this);
	}

	/**
	 * @Description : Event response function for deleting a virus.
	 * @param index, The clicked Item index.
	 */
	private void clickDelete(int index)
	{
		boolean ok;
		String str = null;
		LogEngine logEngine = new LogEngine();
		logEngine.openDB(getFilesDir().getPath());
		// Unlike an uninstall, the boolean result is logged immediately: 6 on success and 7 on
		// failure, each with its own dialog.
		ok = ScanController.deleteOneVirus(virusVector.elementAt(index), this);
		if (ok)
		{
			logEngine.insertItem(6, virusVector.elementAt(index).virusName);
			str = getResources().getString(R.string.text_virus_delete_success);
			CommonMethod.messageDialog(this, str, R.string.label_tip);
		}
		else
		{
			logEngine.insertItem(7, virusVector.elementAt(index).virusName);
			str = getResources().getString(R.string.text_virus_delete_fail);
			CommonMethod.messageDialog(this, str, R.string.label_tip);
		}
		// Redrawn so that the row switches to its removed look if the file is now gone.
		onContentChanged();
		logEngine.closeDB();
	}

	/**
	 * @Description : List view holder class for scan result list view.
	 */
	private class ListViewHolder
	{
		ImageView	icon;
		TextView	name;
		TextView	status;
	}

	/**
	 * @Description : Scan result list view adapter class.
	 */
	private class AVResultListViewAdapter extends BaseAdapter
	{
		private Context				mContext;

		private LayoutInflater		mInflater;

		public AVResultListViewAdapter(Context c)
		{
			mContext = c;
			mInflater = LayoutInflater.from(mContext);

		}

		@Override
		public int getCount()
		{
			return virusVector.size();
		}


		@Override
		public Object getItem(int position)
		{
			// Returns the position itself, not the VirusItem; code that needs the item reads
			// virusVector at that index.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ListViewHolder holder;
			// A row layout is inflated only when no recycled view is supplied; its child lookups
			// are cached in the tag and reused on later calls.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.antivirus_scan_result, null);

				holder = new ListViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.antivirus_scan_result_icon);
				holder.name = (TextView) convertView.findViewById(R.id.antivirus_scan_result_name);
				holder.status =
						(TextView) convertView.findViewById(R.id.antivirus_scan_result_status);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ListViewHolder) convertView.getTag();
			}

			VirusItem item = virusVector.elementAt(position);

			holder.name.setText(item.virusName);
			File file = new File(item.fullPath);
			// A path that still exists gets the red in-progress label ("deleting" or
			// "uninstalling"). A missing path gets the grey removed label and the "_del" icon.
			if (file.exists())// not deleted.
			{
				if (item.type == VirusItem.VIRUS_FILE)
				{
					holder.icon.setImageResource(R.drawable.file_virus);
					holder.status.setText(R.string.label_deleting);
				}
				else if (item.type == VirusItem.VIRUS_PACKAGE)
				{
					holder.icon.setImageResource(R.drawable.prog_virus);
					holder.status.setText(R.string.label_uninstalling);
				}
				holder.status.setTextColor(Color.RED);
			}
			else
			{
				if (item.type == VirusItem.VIRUS_FILE)
				{
					holder.icon.setImageResource(R.drawable.file_virus_del);
					holder.status.setText(R.string.label_deleted);
				}
				else if (item.type == VirusItem.VIRUS_PACKAGE)
				{
					holder.icon.setImageResource(R.drawable.prog_virus_del);
					holder.status.setText(R.string.label_uninstalled);
				}
				holder.status.setTextColor(Color.LTGRAY);
			}
			return convertView;
		}
	}
}
