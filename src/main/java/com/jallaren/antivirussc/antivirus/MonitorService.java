/*
 * Runs the package-install monitor as a service. Creation posts an ongoing notification and starts
 * an SWIManager; destruction cancels that notification and stops the monitor. The notification is
 * posted and cancelled under the same id, 16616, so both calls must keep using one value.
 */
package com.jallaren.antivirussc.antivirus;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.jallaren.antivirussc.AntiVirusMain;
import com.jallaren.antivirussc15.R;

public class MonitorService extends Service {
	private static final String TAG = "TestService";
	private SWIManager swiManager;
	private NotificationManager nm;

	@Override
	public IBinder onBind(Intent i) {
		// Binding hands back no interface to clients.
		return null;
	}

	@Override
	public boolean onUnbind(Intent i) {
		return false;
	}

	@Override
	public void onCreate() {
		// nm must be set before showNotification runs, because that method posts through it.
		nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		showNotification(getString(R.string.text_monitor_begin));
				
		swiManager = new SWIManager(this, this);
		swiManager.beginMonitorSWI();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		
	}

	@Override
	public void onDestroy() {
		// id of the monitor notification
		nm.cancel(16616);
		swiManager.endMonitorSWI();
	}

	@Override
	public void onRebind(Intent i) {
	
	}


	public class LocalBinder extends Binder {
		MonitorService getService() {
			return MonitorService.this;
		}
	}
	
	private void showNotification(String str)
	{
	    Notification notification = new Notification(R.drawable.icon,
	    	                                         str,
	                                                 System.currentTimeMillis());
	    
	    // The ongoing flag keeps the notification from being cleared by the user while monitoring
	    // runs.
	    notification.flags |= Notification.FLAG_ONGOING_EVENT;

	    // Tapping the notification opens AntiVirusMain.
	    PendingIntent contentIntent = PendingIntent.getActivity(MonitorService.this, 0,
	    		new Intent(MonitorService.this, AntiVirusMain.class), 0);

	    CharSequence mainStr = getResources().getText(R.string.label_jallaren_antivirus);
	    notification.setLatestEventInfo(MonitorService.this, mainStr,
	                                   str, contentIntent);

	    nm.notify(16616, notification);
	}

}
