/*
 * Keeps one shared instance that runs app update requests, each through a new AppUpdateProcessor.
 * request holds the instance lock for the whole run. cancel, next and userCancel take no lock and
 * reach the running processor through the volatile field.
 */
package com.jallaren.antivirussc.net.appupdateservice;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;

import com.jallaren.antivirussc.Log;
import com.jallaren.antivirussc.Value;

public class AppUpdateService {
    private static AppUpdateService service = null;

    private Context                context   = null;

    private volatile AppUpdateProcessor processor = null;

    private AppUpdateService(Context context) {
        this.context = context;
    }

    /**
     * The context from the first call is kept; later calls get the same instance and their context
     * is ignored.
     */
    public synchronized static AppUpdateService getInstance(Context context) {
        if (service == null) {
            service = new AppUpdateService(context);
        }
        return service;
    }

    /**
     * Reads the field into a local once, so the null check and the calls use the same processor
     * even if request clears the field meanwhile. A waiting processor gets cancel(); a busy one
     * gets its cancel flag set.
     */
    public void cancel() {
        Log.d("cancel", "cancel");
        AppUpdateProcessor processor = this.processor;
        if (processor != null) {
            if (processor.checkWait()) {
                processor.cancel();
            } else {
                processor.setCancel(true);
            }
        }
    }

    /**
     * Runs one request at a time. The processor is published before it runs and cleared
     * afterwards, so control calls made between runs do nothing.
     */
    public synchronized int request(Handler handler, ContentValues content) {
        this.processor = new AppUpdateProcessor(context);
        this.processor.setCommand(Value.AppUpdateCommand);
        this.processor.setCancel(false);
        int result = this.processor.process(Value.AppUpdateCommand, handler, content);
        this.processor = null;
        return result;
    }

    public void next() {
        AppUpdateProcessor processor = this.processor;
        if (processor != null)
            processor.next();
    }

    public void userCancel() {
        AppUpdateProcessor processor = this.processor;
        if (processor != null)
            processor.cancel();
    }
}
