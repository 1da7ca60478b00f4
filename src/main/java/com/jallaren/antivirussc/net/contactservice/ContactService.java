/*
 * Keeps one shared ContactService that runs contact requests one at a time, each through a new
 * ContactProcessor, and lets other threads steer the processor that is running. The context from
 * the first getInstance call is kept, and contexts passed later are ignored.
 */
package com.jallaren.antivirussc.net.contactservice;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;

public class ContactService {

	private static ContactService service = null;

	private Context context;

	private volatile ContactProcessor processor;

	private ContactService(Context context) {
		this.context = context;
	}

	public synchronized static ContactService getInstance(Context context) {
		if (service == null) {
			service = new ContactService(context);
		}
		return service;
	}

	public void cancel() {
		// The volatile field is read once into a local, because request sets it to null when it
		// finishes. Without the copy, the field could turn null between the check and the call.
		ContactProcessor processor = this.processor;
		if (processor!=null) {
			
			// A processor whose checkWait returns true is cancelled directly; otherwise only its
			// cancel flag is set.
			if(processor.checkWait()){
				processor.cancel();
			}else {
				processor.setCancel(true);
			}
		}
	}

	/**
	 * Holding the lock keeps one processor in the field at a time, while cancel, next and
	 * userCancel stay unlocked so they can act during a request.
	 */
	public synchronized int request(Handler handler, ContentValues content,int command) {
		int result;
		processor = new ContactProcessor(context);
		processor.setCommand(command);
		processor.setCancel(false);
		result=processor.process(command,handler,content);
		processor = null;
		return result;
	}
	public void next(){
		ContactProcessor processor = this.processor;
		if (processor!=null)
			processor.next();
	}
	public void userCancel(){
		ContactProcessor processor = this.processor;
		if (processor!=null)
			processor.cancel();
	}

}
