/*
 * Keeps one shared instance that runs AV requests through a new AVProcessor per call. Other
 * threads can steer the run in progress through the volatile field without taking the lock.
 */
package com.jallaren.antivirussc.net.avservice;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;

import com.jallaren.antivirussc.Log;

public class AVService {
    
    private static AVService service = null;
    
    private Context          context   = null;
    
    private volatile AVProcessor processor = null;
    
    private AVService(Context context) {
        this.context = context;
    }
    
    /**
     * The context from the first call is kept for every later processor.
     */
    public synchronized static AVService getInstance(Context context) {
        if (service == null) {
            service = new AVService(context);
        }
        return service;

    }
    
    /**
     * A processor blocked on a prompt is answered no, so that run returns 16. Otherwise the cancel
     * flag is set, which stops a transfer and mutes network error messages.
     */
    public void cancel() {
        AVProcessor processor = this.processor;
        if (processor != null) {
            Log.d("Cancel", "cancel");
            if (processor.checkWait()) {
                processor.cancel();
            } else {
                processor.setCancel(true);
            }
        }
    }
    
    /**
     * Holds the instance lock for the whole run, so requests queue. The field is cleared
     * afterwards, so control calls between runs do nothing.
     */
    public synchronized int request(int command, Handler handler, ContentValues content) {
        this.processor = new AVProcessor(context);
        this.processor.setCommand(command);
        this.processor.setCancel(false);
        int result = this.processor.process(command, handler, content);
        this.processor = null;
        return result;
        

    }
    
    public void next() {
        AVProcessor processor = this.processor;
        if (processor != null)
            processor.next();
    }
    
    public void userCancel() {
        AVProcessor processor = this.processor;
        if (processor != null)
            processor.cancel();
    }
}
