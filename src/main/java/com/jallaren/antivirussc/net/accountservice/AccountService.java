/*
 * Process-wide entry point that runs account requests one at a time, each on a fresh
 * AccountProcessor. It routes cancel and next calls from other threads to whichever processor is
 * active.
 */
package com.jallaren.antivirussc.net.accountservice;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;

public class AccountService {

	private Context context;
	
	/**
	 * Volatile so other threads see the processor set by request; the field is null whenever no
	 * request is running.
	 */
	private volatile AccountProcessor processor;

	private static AccountService service = null;

	private AccountService(Context context) {

		this.context = context;
	}

	/**
	 * Only the first context is kept; later arguments are ignored.
	 */
	public static synchronized AccountService getInstance(Context context) {
		if (service == null)
			service = new AccountService(context);

		return service;
	}

	public void cancel() {
		// Copied to a local so request cannot null the field between the check and the call.
		AccountProcessor processor = this.processor;
		if (processor == null) {
			return;
		}
		// A waiting processor is woken with a 0 answer; otherwise the cancel flag is pushed down
		// to the transfer.
		if (processor.checkWait()) {
			processor.cancel();
		} else {
			processor.setCancel(true);
		}
	}

	/**
	 * 向服务器发送请求并处理返回值
	 * 
	 * @param handler
	 * @param content
	 * @param command
	 * @return
	 */
	synchronized public int request(Handler handler,
			ContentValues content, int command) {
		
		processor = new AccountProcessor(context);
		processor.setCommand(command);
		processor.setCancel(false);
		int result = processor.process(command, handler, content);
		
		processor = null;

		return result;
	}

	public void next() {
		AccountProcessor processor = this.processor;
		if (processor != null)
			processor.next();
	}

	public void userCancel() {
		AccountProcessor processor = this.processor;
		if (processor != null)
			processor.cancel();
	}

}
