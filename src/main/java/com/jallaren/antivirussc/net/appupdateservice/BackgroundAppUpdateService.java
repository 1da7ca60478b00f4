package com.jallaren.antivirussc.net.appupdateservice;

import android.content.ContentValues;
import android.content.Context;

/**
 * base on AppUpdateService
 */
public class BackgroundAppUpdateService {

	private static BackgroundAppUpdateService service = null;

    private Context                           context   = null;

    private AppUpdateProcessor                processor = null;

    private BackgroundAppUpdateService(Context context) {
        this.context = context;
    }

    public synchronized static BackgroundAppUpdateService getInstance(Context context) {
        if (service == null) {
            service = new BackgroundAppUpdateService(context);
        }
        return service;
    }

    public void cancel() {
        if (processor != null) {
            if (processor.checkWait()) {
                this.userCancel();
            } else {
                this.processor.setCancel(true);
            }
        }
    }

    public synchronized int request(ContentValues content) {
        this.processor = new AppUpdateProcessor(context);
        this.processor.setCommand(20010);
        this.processor.setCancel(false);
        int result = this.processor.process(20010, null, content);
        this.processor = null;
        return result;
    }

    public void next() {
        this.processor.next();
    }

    public void userCancel() {
        this.processor.cancel();
    }

}
