/*
 * Runs background update checks as one shared instance, with no Handler. Each call uses a new
 * AppUpdateProcessor. Other threads reach the run in progress through the volatile field without
 * taking the lock.
 */
package com.jallaren.antivirussc.net.appupdateservice;

import android.content.ContentValues;
import android.content.Context;

import com.jallaren.antivirussc.Value;

/**
 * base on AppUpdateService
 */
public class BackgroundAppUpdateService {

	private static BackgroundAppUpdateService service = null;

    private Context                           context   = null;

    private volatile AppUpdateProcessor       processor = null;

    private BackgroundAppUpdateService(Context context) {
        this.context = context;
    }

    /**
     * The context from the first call is kept; later calls get the same instance and their context
     * is ignored.
     */
    public synchronized static BackgroundAppUpdateService getInstance(Context context) {
        if (service == null) {
            service = new BackgroundAppUpdateService(context);
        }
        return service;
    }

    /**
     * Reads the field once so a concurrent clear by request cannot split the check from the call.
     * A waiting processor gets cancel(); a busy one gets its cancel flag set.
     */
    public void cancel() {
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
     * Always sends BackgroundAppUpdateCheck with a null handler. The lock serializes runs, and the
     * field is cleared when processing returns.
     */
    public synchronized int request(ContentValues content) {
        this.processor = new AppUpdateProcessor(context);
        this.processor.setCommand(Value.BackgroundAppUpdateCheck);
        this.processor.setCancel(false);
        int result = this.processor.process(Value.BackgroundAppUpdateCheck, null, content);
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
