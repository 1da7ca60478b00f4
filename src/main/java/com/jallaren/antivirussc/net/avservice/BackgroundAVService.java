/*
 * Runs AV requests with no Handler, so AVProcessor posts no messages. It is one shared instance
 * whose run in progress other threads can cancel or answer.
 */
package com.jallaren.antivirussc.net.avservice;

import android.content.ContentValues;
import android.content.Context;

public class BackgroundAVService {

	private static BackgroundAVService service = null;
    
    private Context     context   = null;
    
    private volatile AVProcessor processor = null;
    
    private BackgroundAVService(Context context) {
        this.context = context;
    }
    
    /**
     * The context from the first call is kept; later calls ignore theirs.
     */
    public synchronized static BackgroundAVService getInstance(Context context) {
        if (service == null) {
            service = new BackgroundAVService(context);
        }
        return service;
    }
    
    /**
     * Answering no to a pending prompt ends that run with 16. Otherwise setting the flag stops the
     * transfer.
     */
    public void cancel() {
        AVProcessor processor = this.processor;
        if (processor != null) {
            if (processor.checkWait()) {
                processor.cancel();
            } else {
                processor.setCancel(true);
            }
        }
    }
    
    /**
     * A reply with a Prompt still blocks until another thread calls next or cancel.
     */
    public synchronized int request(int command, ContentValues content) {
        this.processor = new AVProcessor(context);
        this.processor.setCommand(command);
        this.processor.setCancel(false);
        int result = this.processor.process(command, null, content);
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
