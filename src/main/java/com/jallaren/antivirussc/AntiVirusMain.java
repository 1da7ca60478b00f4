/*
 * Runs the home screen: it starts the control service, lists the product sections and gates each
 * one on activation, expiry and pending software updates. Every resume refreshes the validity line
 * and the list, then checkActivate either offers activation when no date is stored or, through
 * checkUpdate, offers a forced or optional update. Activation runs on a worker thread that sends
 * device identifiers to AVService and stores the returned date and user type. It then either
 * starts the monitor service or opens the game card purchase screen. Dialogs are managed through
 * showDialog, keyed by string resource ids and built in onCreateDialog.
 */
package com.jallaren.antivirussc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jallaren.antivirussc.antilost.AntiLostGuide;
import com.jallaren.antivirussc.antilost.AntiLostPassword;
import com.jallaren.antivirussc.antilost.AntiLostSwitch;
import com.jallaren.antivirussc.antivirus.AntiVirusScanGuide;
import com.jallaren.antivirussc.antivirus.MonitorService;
import com.jallaren.antivirussc.buy.Buy;
import com.jallaren.antivirussc.buy.BuyGameCard;
import com.jallaren.antivirussc.common.CommonMethod;
import com.jallaren.antivirussc.common.ProgDlgActivity;
import com.jallaren.antivirussc.net.avservice.AVService;
import com.jallaren.antivirussc.services.ControlService;
import com.jallaren.antivirussc.softupdate.SoftwareUpdate;
import com.jallaren.antivirussc15.R;

import java.io.BufferedInputStream;

/**
 * Main screen listing the product sections. Activation state lives in the "jallaren" preferences:
 * "date" (empty until activated), "usertype" and "isexpired". Every section gate and the title
 * line read these keys.
 */
public class AntiVirusMain extends ProgDlgActivity implements OnItemClickListener{
	/**
	 * User type codes as stored under "usertype" and as received in the "UserType" reply field;
	 * they are compared as strings.
	 */
	private static final String USER_TYPE_FREE = "0";
	private static final String USER_TYPE_OUTDATE = "1";
	private static final String USER_TYPE_VALID = "2";
	
	/**
	 * Message text for the two update dialogs; checkUpdate sets it before calling showDialog,
	 * because onCreateDialog reads it when it builds those dialogs.
	 */
	private static String mMsg = "";
	
	BufferedInputStream bin;
	private BaseAdapter mListAdapter = null;
	private TextView mValidTitle = null;
	/**
	 * True while an activation request is in flight, so checkActivate does not show the activation
	 * prompt again; the worker thread clears it when it ends, and so does onDestroy.
	 */
	private boolean mActivating = false;
	private void outputConfigureInfoForDebug(){
	}
	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // ControlService is started with the "start" extra on every creation of this screen,
        // before super.onCreate runs.
        Intent controlIntent = new Intent(this, ControlService.class);
        controlIntent.putExtra("start", true);
        startService(controlIntent);
    	super.onCreate(savedInstanceState);
        // The framework requires requestWindowFeature to be called before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.antivirus_main);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        mActivating = false;
        
//      get resolution
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        CommonMethod.logDebug("jallaren", "Resolution:" + dm.widthPixels + "x" + dm.heightPixels +
        		" xdpi:" + dm.xdpi + " ydpi:" + dm.ydpi);
        
        // Set the component
        mValidTitle = (TextView)findViewById(R.id.antivirus_main_valid);
        
//		get ListView widget
		mListAdapter = new MainAllListAdapter(this);
		

        // Set the component
        ListView listview = (ListView)findViewById(R.id.antivirus_main_listview);
        // Each row carries its title string resource as its view id, set in
        // MainAllListAdapter.getView, and onItemClick switches on that id.
        listview.setAdapter(mListAdapter);
        listview.setOnItemClickListener(this);
		
        // The run-monitor flag is written by startAntivirusMonitor and stopAntivirusMonitor, so a
        // monitor started after activation is started again each time this screen is created.
        Preferences pref = new Preferences(this);
        if( pref.getIsRunMonitor() ){
        	Intent in = new Intent("android.intent.action.RUN");
			in.setClass( this, MonitorService.class );
			this.startService( in );
        }
    }
    
    /** 
     * Called when the activity will start     
     */  
    @Override
    protected void onResume() {
    	super.onResume();
    	
//  	Check Activate & Update
    	updateComponentState();
    	// Runs after the refresh, so it may show the activation prompt or an update dialog every
    	// time the screen returns to the foreground.
    	checkActivate();
    }

    /**
     * Called when the activity is destroyed
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	mActivating = false;
    }
    
    /**
     * Override the menu 
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.antivirus_main, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        
        switch(item.getItemId()) {
        case R.id.antivirus_main_menuitem_log:
        	clickLog();
        	break;
        case R.id.antivirus_main_menuitem_update:
        	clickUpdate();
        	break;
        case R.id.antivirus_main_menuitem_about:
        	clickAbout();
        	break;
        default:
        	// Unknown items report false, meaning the selection was not consumed here.
        	return false;
        }
        
        return true;
    }
    
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	// The id is the title string resource set by the adapter, not a layout id, which is why
    	// the cases are string resources.
    	final int viewId = view.getId();
    	
    	switch(viewId) {
    	case R.string.label_contact_backup:
    		clickContact();
    		break;
    	case R.string.label_mobile_antilost:
    		clickAntiLost();
    		break;
    	case R.string.label_buy:
    		clickBuy();
    		break;
    	case R.string.label_mobile_antivirus:
    		clickAntiVirus();
    		break;
        default:
        	break;
    	}
    }

    
    ////////////////////////////////////////////////////////////////////////////////
    private Boolean checkActivate() {
    	// check activate
		SharedPreferences spf = getSharedPreferences("jallaren", MODE_PRIVATE);
    	// Returns true only when a date is stored and checkUpdate finds no pending update.
    	// Otherwise it returns false after showing the activation prompt (skipped while
    	// mActivating is set) or an update dialog. activateInvalid stores "1", so even a rejected
    	// activation counts as a non-empty date here.
    	String date = spf.getString("date", "");
    	if( TextUtils.isEmpty(date))
    	{
    		if(!mActivating) showDialog(R.string.text_activate_tip);
    	}
    	else
    		return checkUpdate();
    	return false;
    }
    
    /**
     * Notifies the adapter so rows redraw from the current preferences, then sets the validity
     * line; if the date or the user type is empty, the line is left as it is.
     */
    private void updateComponentState() {
    	// Update ListView dataset
    	if( mListAdapter != null ) mListAdapter.notifyDataSetChanged();
    	
    	// update the valid title
    	if( mValidTitle != null ) {
    		SharedPreferences spf = getSharedPreferences("jallaren", MODE_PRIVATE);
            String date = spf.getString("date", "");
    		String type = spf.getString("usertype", "");
            // A missing "isexpired" defaults to "Y", so such an account is shown as outdated and
            // the monitor service is stopped.
            String isExpire = spf.getString("isexpired", "Y");
            if( !TextUtils.isEmpty(date) && !TextUtils.isEmpty(type))
            {
            	if(isExpire.equalsIgnoreCase("Y")){
            		mValidTitle.setText(R.string.text_user_outdate_tip);
            		stopAntivirusMonitor();
            	}
            	else
            	{
		    		// Types "0" and "2" both show the valid tip with the stored date; "1" and any
		    		// unknown code fall back to the outdated tip.
		    		if(type.equalsIgnoreCase(USER_TYPE_FREE)){
		    			String textMsg = getString(R.string.text_user_valid_tip, date);
		        		mValidTitle.setText(textMsg);
		    		}else if(type.equalsIgnoreCase(USER_TYPE_OUTDATE)){
		    			mValidTitle.setText(R.string.text_user_outdate_tip);
		    		}else if(type.equalsIgnoreCase(USER_TYPE_VALID)){
		    			String textMsg = getString(R.string.text_user_valid_tip, date);
		        		mValidTitle.setText(textMsg);
		    		}else{
		    			mValidTitle.setText(R.string.text_user_outdate_tip);
		    		}
            	}
            }
    	}
    }
    

    //////////////////////////////////////////////////////////////////////////////////
    private void clickActivateOk() {
        // Reached from the activation prompt's OK button; the flag is set before the worker
        // starts, so an onResume during the request does not prompt again.
        mActivating = true;
        // Display the Progress Dialog
        mProgressText = (String) getText(R.string.text_activating_software);
        // The progress dialog lives in the fields and handler inherited from ProgDlgActivity.
        mProgressDlg = CommonMethod.progressDlgCreate(this, mProgressText, mHandler);

        // Send Activate Message
        CommonMethod.sendUserMessage(mHandler, 1);
        new Thread(new Runnable() {
            public void run() {
                // Send a Activate Message to the server
                ContentValues content = new ContentValues();

                content.put("IMEI", CommonMethod.getIMEI(AntiVirusMain.this));
                content.put("IMSI", CommonMethod.getIMSI(AntiVirusMain.this));
                content.put("UID", CommonMethod.getUID(AntiVirusMain.this));

                AVService avService = AVService.getInstance(AntiVirusMain.this);
                // The request blocks this worker thread. The reply is read back from the same
                // ContentValues: later steps look up "UserType" and "ExpiredTime", which were not
                // put here.
                int result = avService.request(19, null, content);

                // Posted whatever the result, once the request has returned.
                CommonMethod.sendUserMessage(mHandler, 4);
                // Results 8 and 16 are treated as send/receive failures: nothing is stored and
                // only the error dialog is shown, posted to the UI thread.
                if( result == 8 || result == 16) {
                	runOnUiThread(new Runnable() {
                        public void run() {
                        	showDialog(R.string.SEND_RECEIVE_ERROR);
                        }
                    });
                } else {
		                // The reply is persisted first. The "isexpired" flag checked next is read
		                // from preferences after this call, with "N" as its default here, unlike
		                // the "Y" default used elsewhere.
		                CommonMethod.saveUserAVInfo(AntiVirusMain.this, content);
		                // Falls back to the free type when the reply carries no "UserType".
		                String type = "0";
		                if(content.containsKey("UserType"))
			              	 type = content.getAsString("UserType");
		                
		                SharedPreferences spf = getSharedPreferences("jallaren", MODE_PRIVATE);
		                if(spf.getString("isexpired", "N").equalsIgnoreCase("Y"))
		                {//Invalid
		                	activateInvalid(type);
		                }
		                else
		                {
			                // Free and valid types activate only when the reply has "ExpiredTime",
			                // which becomes the stored date; for example, type "2" without
			                // "ExpiredTime" ends in activateInvalid.
			                if( type.equals(USER_TYPE_FREE)) {
				                if(content.containsKey("ExpiredTime")){
				                	activateFreeUse(content.getAsString("ExpiredTime"),type);
				                }
				                else{
				                	activateInvalid(type);
				                }
			                }else if( type.equals(USER_TYPE_OUTDATE)) {
			                	activateInvalid(type);
			                }else if( type.equals(USER_TYPE_VALID)) {
			                	if(content.containsKey("ExpiredTime")){
				                	activateValid(content.getAsString("ExpiredTime"),type);
				                }
				                else{
				                	activateInvalid(type);
				                }
			                }else{
			                	activateInvalid(type);
			                }
		                }
                }
                
                // Posted on both the error and the success paths, so the title and the list
                // reflect whatever was stored.
                runOnUiThread(new Runnable() {
                    public void run() {
                        updateComponentState();
                    }
                });
                
                mActivating = false; 
            }
        }).start();
    }
    
    /**
     * Stores the expiry as "date" along with the user type, shows a confirmation and starts the
     * monitor service. It is called from the activation worker thread, so the dialog is posted
     * with runOnUiThread. OK or back then runs checkUpdate, so a pending update is offered right
     * after activation.
     */
    private void activateValid(String date,String usertype) {
    	SharedPreferences spf = getSharedPreferences("jallaren", MODE_PRIVATE);
		spf.edit().putString("date", date).commit();
		// Built before posting, so the runnable captures a final value.
		final String textMsg = getString(R.string.text_activate_valid, date);
		spf.edit().putString("usertype", usertype).commit();

        final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                checkUpdate();
            }
        };
        
        // Key Listener
        final DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, 
                    KeyEvent event) {
                if( keyCode == KeyEvent.KEYCODE_BACK) {
                    checkUpdate();
                    // Consuming back here means the key runs checkUpdate instead of the dialog's
                    // own back handling.
                    return true;
                }
                
                return false;
            }
        };
        
        runOnUiThread(new Runnable() {
            public void run() {
                CommonMethod.messageDialog(AntiVirusMain.this, textMsg, R.string.label_activate, okListener, keyListener);
            }
        });
        
		startAntivirusMonitor();
    }
    
    /**
     * Same steps as activateValid, used for the free type; both store the date and start the
     * monitor.
     */
    private void activateFreeUse(String date,String usertype) {
    	SharedPreferences spf = getSharedPreferences("jallaren", MODE_PRIVATE);
		spf.edit().putString("date", date).commit();
		final String textMsg = getString(R.string.text_activate_valid, date);
		spf.edit().putString("usertype", usertype).commit();

        final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                checkUpdate();
            }
        };
        
        // Key Listener
        final DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, 
                    KeyEvent event) {
                if( keyCode == KeyEvent.KEYCODE_BACK) {
                    checkUpdate();
                    return true;
                }
                
                return false;
            }
        };
        
        runOnUiThread(new Runnable() {
            public void run() {
                CommonMethod.messageDialog(AntiVirusMain.this, textMsg, R.string.label_activate, okListener, keyListener);
            }
        });
        
		startAntivirusMonitor();
    }
    
    /**
     * Stores "1" as the date so checkActivate stops prompting, keeps the user type, and opens the
     * game card purchase screen. It is reached from the worker thread.
     */
    private void activateInvalid(String usertype){
		SharedPreferences spf = getSharedPreferences("jallaren", MODE_PRIVATE);
		spf.edit().putString("date", "1").commit();
		spf.edit().putString("usertype", usertype).commit();
        
		clickGameCard();
	}
    
    //////////////////////////////////////////////////////////////////////////////////
    private void clickAntiVirus() {
    	// Activation and the absence of a pending update are checked first, then expiry; isExpired
    	// shows its own buy dialog.
    	if( !checkActivate() )
    		return;
    	if( isExpired() )
    		return;

    	// Go to the Anti-Virus Section
    	startActivity(new Intent(AntiVirusMain.this, AntiVirusScanGuide.class));
    }
    
    private void clickContact() {
    }
    
    private void clickAntiLost() {
    	if( !checkActivate() )
    		return;
    	if( isExpired() )
    		return;
    	
    	// Anti-lost state has its own preferences: while "first" is missing or true the guide
    	// opens. After that, a running feature asks for the password and a stopped one opens the
    	// switch screen.
    	SharedPreferences spf = getSharedPreferences("antilost", MODE_PRIVATE);
        boolean firstEnter = spf.getBoolean("first", true);
        if(firstEnter) {
		    startActivity(new Intent(AntiVirusMain.this, AntiLostGuide.class));
        } else {
	    	boolean running = spf.getBoolean("running", false);
	    	if (running) {
	    		startActivity(new Intent(AntiVirusMain.this, AntiLostPassword.class));
	    	} else {
	    		startActivity(new Intent(AntiVirusMain.this, AntiLostSwitch.class)); 
	    	}
        }
    }
    
    private void clickBuy() {
    	// Buy needs no activation, which matches the list always drawing the buy row as enabled.
    	startActivity(new Intent(AntiVirusMain.this, Buy.class));
    }
    
    private void clickGameCard()
    {
    	startActivity(new Intent(AntiVirusMain.this, BuyGameCard.class));
    }
    
    private void clickLog() {
    	// The log only requires activation and no pending update; expiry is not checked.
    	if( !checkActivate() )
    		return;
    	startActivity(new Intent(AntiVirusMain.this, com.jallaren.antivirussc.log.Log.class));
    }
    
    private void clickUpdate() {
    	if( !checkActivate() )
    		return;
    	if( isExpired() )
    		return;
    	startActivity(new Intent(AntiVirusMain.this, SoftwareUpdate.class));
    	// Hands SoftwareUpdate a reference to this screen through a static field.
    	SoftwareUpdate.mActAntiVirusMain = this;
    }
    
    private void clickHelp() {
    	if( !checkActivate() )
    		return;
    }
    
    private void clickAbout() {
    	outputConfigureInfoForDebug();
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("About");
    	
    	LayoutInflater factory = LayoutInflater.from(this);
    	View vTotal = factory.inflate(R.layout.about_jallaren, null);
    	
        TextView tvVersion = (TextView)vTotal.findViewById(R.id.about_version_builder);
	    String textMsg = getString(R.string.text_about_version_build, "1.2.23.80", 
	    		"12");
	    tvVersion.setText(textMsg);
	    
        builder.setView(vTotal);
    	builder.setPositiveButton(R.string.label_ok, null);
    	builder.show();
    }

    /**
     * Runs when the optional update dialog is cancelled. If a forced update is flagged the app
     * exits. Otherwise the optional-update flag is cleared, so checkUpdate returns true next time,
     * and this screen restarts as a new instance.
     */
    private void clickBack() {
    	SharedPreferences spf = getSharedPreferences("jallaren", MODE_PRIVATE);
    	
    	if(spf.getString("appupdatenessary", "0").equals("1")){
    		
    		CommonMethod.exitAntiVirus(this);
    		
    	}else{
    		
    		spf.edit().putString("softwareupdateneeded","0").commit();
    		
    		startActivity(new Intent(AntiVirusMain.this, AntiVirusMain.class));
    		finish();
    	}
    }
    
    
	/**
	 * Persists the flag read in onCreate, then starts MonitorService with the RUN action through
	 * the application context.
	 */
	private void startAntivirusMonitor() {
		Preferences pref = new Preferences(this);
		pref.setRunMonitor( true );
		Intent in = new Intent("android.intent.action.RUN");
        in.setClass(this.getApplicationContext(), MonitorService.class);
        this.startService(in);
	}
    
	/**
	 * Clears the flag so onCreate does not start the service again, then stops it by the same
	 * explicit class.
	 */
	private void stopAntivirusMonitor() {
		Preferences pref = new Preferences(this);
		pref.setRunMonitor( false );
		Intent in = new Intent("android.intent.action.RUN");
        in.setClass(this.getApplicationContext(), MonitorService.class);
        this.stopService(in);
	}
	
	/**
	 * Returns true after showing a tip with a buy button when "isexpired" is "Y" in any case, or
	 * missing, since it defaults to "Y". Otherwise it returns false without showing anything.
	 */
	private boolean isExpired()
	{
		SharedPreferences spf = getSharedPreferences("jallaren", MODE_PRIVATE);
        String isExpire = spf.getString("isexpired", "Y");
        if(isExpire.equalsIgnoreCase("Y")){
        	AlertDialog.Builder builder = null;
        	DialogInterface.OnClickListener buyListener = null;

        	buyListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    clickBuy();
                }
            };
        	builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.label_tip);
	        builder.setMessage(R.string.text_user_outdate_tip);
	        builder.setPositiveButton(R.string.label_buy, buyListener);
	        builder.setNeutralButton(R.string.label_cancel, null);
	        builder.show();
	        return true;
        }
        return false;
	}
	
	/**
	 * A forced update takes precedence over an optional one: each formats the "appSize" byte
	 * count, sets mMsg, shows its dialog and returns false. Returns true only when neither flag is
	 * "1".
	 */
	private boolean checkUpdate() {
        SharedPreferences spf = getSharedPreferences("jallaren", MODE_PRIVATE);
        String force = spf.getString("appupdatenessary", "0");
        // "appSize" is parsed as a decimal integer string; a missing key gives 0.
        int softSize = Integer.valueOf(spf.getString("appSize", "0"));
        
        if (force.equalsIgnoreCase("1")) {
            String tmpStr = "";
            // Integer division into kilobytes: 1500 gives "1K", 2048 gives "2K" and 900 gives
            // "900B".
            if (softSize >= 1024) {
            	tmpStr = new StringBuilder(String.valueOf(softSize/1024)).append("K").toString();
            } else {
            	tmpStr = new StringBuilder(String.valueOf(softSize)).append("B").toString();
            }
            mMsg = getString(R.string.text_force_softupdate, tmpStr);
            
            showDialog(R.string.text_force_softupdate);
            return false;
        } else {
            if( spf.getString("softwareupdateneeded", "0").equalsIgnoreCase(
            		"1")) {
                String tmpStr = "";
                if( softSize >= 1024) {
                	tmpStr = new StringBuilder(String.valueOf(softSize/1024)).append("K").toString();
                } else {
                	tmpStr = new StringBuilder(String.valueOf(softSize)).append("B").toString();
                }
            	mMsg = getString(R.string.text_version_may_update, tmpStr);
                showDialog(R.string.text_version_may_update);
                return false;
            } else {
                return true;
            }
        }
    }
    
	/**
	 * Builds the managed dialogs by string resource id. The framework keeps each built dialog and
	 * shows it again for later showDialog calls with the same id.
	 */
	protected Dialog onCreateDialog(int id) {
        DialogInterface.OnClickListener okListener1 = null;
        DialogInterface.OnClickListener okListener2 = null;
        DialogInterface.OnClickListener exitListener = null;
        DialogInterface.OnClickListener cancelListener2 = null;
        DialogInterface.OnKeyListener keyListener = null;
        
        // Button Listener, Activate Interface
        okListener1 = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                clickActivateOk();
            }
        };
        
        // OK on either update dialog opens SoftwareUpdate with "update" set to true and hands it
        // this screen through the static field.
        okListener2 = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(AntiVirusMain.this, SoftwareUpdate.class);
                intent.putExtra("update", true);
                SoftwareUpdate.mActAntiVirusMain = AntiVirusMain.this;
                startActivity(intent);
            }
        };
        
        cancelListener2 = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	clickBack();
            }
        };
        
        exitListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // close the anti-virus main
                CommonMethod.exitAntiVirus(AntiVirusMain.this);
            }
        };
        
        // Attached only to the forced update dialog, where the back key exits just as Cancel does.
        keyListener = new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, 
                    KeyEvent event) {
                if( keyCode == KeyEvent.KEYCODE_BACK) {
                    // close the anti-virus main
                    CommonMethod.exitAntiVirus(AntiVirusMain.this);
                    return true;
                }
                
                return false;
            }
        };
        
        // show the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch(id) {
        case R.string.SEND_RECEIVE_ERROR:
            builder.setTitle(R.string.label_tip);
            builder.setMessage(R.string.SEND_RECEIVE_ERROR);
            builder.setPositiveButton(R.string.label_ok, null);
            return builder.create();
            
        case R.string.text_activate_tip:
            builder.setTitle(R.string.label_activate);
            builder.setMessage(R.string.text_activate_tip);
            builder.setPositiveButton(R.string.label_ok, okListener1);
            // Cancel only dismisses the prompt; it comes back on the next checkActivate.
            builder.setNegativeButton(R.string.label_cancel, null);
            
            return builder.create();
    
        case R.string.text_force_softupdate:
            builder.setTitle(R.string.label_tip);
            builder.setMessage(mMsg);
            builder.setPositiveButton(R.string.label_ok, okListener2);
            // A forced update cannot be declined without leaving: Cancel exits the app.
            builder.setNegativeButton(R.string.label_cancel, exitListener);
            builder.setOnKeyListener(keyListener);
            
            return builder.create();

        case R.string.text_version_may_update:
            builder.setTitle(R.string.label_tip);
            builder.setMessage(mMsg);
            builder.setPositiveButton(R.string.label_ok, okListener2);
            // Cancel on the optional update goes through clickBack.
            builder.setNegativeButton(R.string.label_cancel, cancelListener2);
            
            return builder.create();
        }
        
    	// Ids not handled here are left to the superclass.
    	return super.onCreateDialog(id);
    }
}
