/*
 * Shows one detection taken from the intent extras and offers a single menu action whose label and
 * effect depend on the type: uninstall for packages, delete for files. Both actions go through
 * ScanController.deleteOneVirus. For deletes, whether the path still exists afterwards decides
 * which log code is written.
 */
package com.jallaren.antivirussc.antivirus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.jallaren.antivirussc.common.CommonMethod;
import com.jallaren.antivirussc.log.LogEngine;
import com.jallaren.antivirussc15.R;

import java.io.File;

public class VirusDetail extends Activity
{
	int type;
	String name;
	String path;
	String virusName;
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.virus_detail);

        Intent intent = getIntent();
        // A missing type gives -1, so neither title branch applies and the layout's own text
        // remains.
        type = intent.getIntExtra("type", -1);
        name = intent.getStringExtra("name");
        path = intent.getStringExtra("path");
        virusName = intent.getStringExtra("virusname");
        
        TextView tvNameTitle = (TextView)findViewById(R.id.virus_detail_name_title);
        TextView tvNameText = (TextView)findViewById(R.id.virus_detail_name_text);
        TextView tvPathText = (TextView)findViewById(R.id.virus_detail_path_text);
        TextView tvVirusText = (TextView)findViewById(R.id.virus_detail_virus_text);
        tvNameText.setText(name);
        tvPathText.setText(path);
        tvVirusText.setText(virusName);

        if(type == VirusItem.VIRUS_PACKAGE)
        {
        	tvNameTitle.setText(R.string.text_name);
        }
        else if(type == VirusItem.VIRUS_FILE)
        {
        	tvNameTitle.setText(R.string.text_file);
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.virus_detail, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs before each menu display, relabelling the one action to match the type.
		MenuItem item = menu.findItem(R.id.virus_detail_menuitem_kill);
		if(type == VirusItem.VIRUS_PACKAGE)
		{
	        item.setTitle(R.string.label_uninstall);
		}
		else if(type == VirusItem.VIRUS_FILE)
		{
	        item.setTitle(R.string.label_delete);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
        switch(item.getItemId()) 
        {
        case R.id.virus_detail_menuitem_kill:
    		if(type == VirusItem.VIRUS_PACKAGE)
    		{
    			clickUninstall();
    		}
    		else if(type == VirusItem.VIRUS_FILE)
    		{
    			clickDelete();
    		}
        }
        return true;
	}
	
	/**
	 * The dialog reflects the deleteOneVirus result; the log instead checks the path, writing code
	 * 6 when it is gone and 7 when it remains; other types log nothing.
	 */
	private void clickDelete()
	{
		VirusItem item = new VirusItem();
		item.fullPath = path;
		item.name = name;
		item.type = type;
		item.virusName = virusName;
		boolean ok = ScanController.deleteOneVirus(item, this);

		
		if(ok)
		{
			String message = this.getResources().getString(R.string.text_virus_delete_success);
			CommonMethod.messageDialog(this, message, R.string.label_tip);
		}
		else
		{
			String message = this.getResources().getString(R.string.text_virus_delete_fail);
			CommonMethod.messageDialog(this, message, R.string.label_tip);
		}
		
		LogEngine logEngine = new LogEngine();
		logEngine.openDB(getFilesDir().getPath());
		boolean isExsit = false;
		File file = new File(item.fullPath);
		isExsit = file.exists();
		if(!isExsit)
		{
			if(item.type == VirusItem.VIRUS_PACKAGE)
				logEngine.insertItem(6, item.virusName);
			else if(item.type == VirusItem.VIRUS_FILE)
				logEngine.insertItem(6, item.virusName);
		}
		else
		{
			if(item.type == VirusItem.VIRUS_PACKAGE)
				logEngine.insertItem(7, item.virusName);
			else if(item.type == VirusItem.VIRUS_FILE)
				logEngine.insertItem(7, item.virusName);
		}
		logEngine.closeDB();
	}
	
	/**
	 * The uninstall result is ignored: no dialog and no log entry.
	 */
	private void clickUninstall()
	{
		VirusItem item = new VirusItem();
		item.fullPath = path;
		item.name = name;
		item.type = type;
		item.virusName = virusName;
		ScanController.deleteOneVirus(item, this);
	}
}
