/*
 * Runs one account request against the user server and turns the reply into a status code. process
 * picks a request builder by command, sends its bytes through the HttpHandler, and hands off to
 * processResult. processResult reads the response bytes that HttpHandler stored and parses them as
 * XML, giving the caller's ContentValues to the response handler. Failures come back as status
 * codes. When a UI Handler is given, they also come back as a message whose arg1 is the command
 * and whose obj is a Vector of prompt text. next, cancel and waitForResponse coordinate through
 * this object's monitor and the next flag.
 */
package com.jallaren.antivirussc.net.accountservice;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.jallaren.antivirussc.Log;
import com.jallaren.antivirussc.NqUtil;
import com.jallaren.antivirussc.Value;
import com.jallaren.antivirussc.net.HttpHandler;
import com.jallaren.antivirussc.net.NetReturnValue;
import com.jallaren.antivirussc.net.accountservice.request.UserAccountCheckReq;
import com.jallaren.antivirussc.net.accountservice.request.UserAccountCreateReq;
import com.jallaren.antivirussc.net.accountservice.request.UserAccountLoginReq;
import com.jallaren.antivirussc.net.accountservice.request.UserAccountPasswordChangeReq;
import com.jallaren.antivirussc.net.accountservice.request.UserAccountPasswordFindBackReq;
import com.jallaren.antivirussc.net.accountservice.response.UserAccountResponseHandler;
import com.jallaren.antivirussc15.R;

import java.net.Proxy;
import java.util.Vector;

import org.xml.sax.SAXException;

public class AccountProcessor {

	/**
	 * True only while waitForResponse is blocked in wait(). checkWait exposes it so a caller can
	 * choose between waking the waiter and stopping the transfer.
	 */
	private boolean waiting = false;

	private Context context;

	private HttpHandler httpHandler;

	private boolean next = false;

	/**
	 * While true, a missing response still returns SEND_RECEIVE_ERROR but posts no message to the
	 * handler.
	 */
	private boolean cancel = false;

	private int command;

	public AccountProcessor(Context context) {

		this.context = context;
		httpHandler = new HttpHandler();

	}

	/**
	 * 向服务器发送请求并处理返回数据
	 * 
	 * @param command
	 * @param handler
	 * @param content
	 * @return
	 */
	public synchronized int process(int command, Handler handler,
			ContentValues content) {

		// 判断是否有代理服务器，配置代理对象
		Proxy proxy = NqUtil.getApnProxy(context);
		// The proxy is set or cleared on every call; a null proxy from NqUtil switches HttpHandler
		// to a direct connection.
		if (proxy != null) {
			httpHandler.setProxy(proxy);
		} else {
			httpHandler.NoProxy();
		}

		// A command outside the five cases never touches the network and returns CommandNotFound.
		int result = NetReturnValue.CommandNotFound;

		switch (command) {
		case Value.UserAccountCreateCommand:
			// Each case builds its request from the same content, sends the serialized XML, and
			// passes the send result to processResult.
			UserAccountCreateReq createReq = new UserAccountCreateReq(content);

			result = processResult(
					httpHandler.sendUserServerRequest(createReq
							.getRequestBytes()),
					Value.UserAccountCreateCommand, content, handler);
			break;
		case Value.UserAccountLoginCommand:
			UserAccountLoginReq loginReq = new UserAccountLoginReq(content);

			result = processResult(
					httpHandler.sendUserServerRequest(loginReq
							.getRequestBytes()), Value.UserAccountLoginCommand,
					content, handler);
			break;
		case Value.UserAccountPasswordChangeCommand:
			UserAccountPasswordChangeReq pwdChangeReq = new UserAccountPasswordChangeReq(
					content);

			result = processResult(
					httpHandler.sendUserServerRequest(pwdChangeReq
							.getRequestBytes()),
					Value.UserAccountPasswordChangeCommand, content,
					handler);
			break;
		case Value.UserAccountPasswordFindBackCommand:
			UserAccountPasswordFindBackReq findPwdReq = new UserAccountPasswordFindBackReq(
					content);

			result = processResult(
					httpHandler.sendUserServerRequest(findPwdReq
							.getRequestBytes()),
					Value.UserAccountPasswordFindBackCommand, content,
					handler);
			break;
		case Value.UserAccountCheckCommand:
			UserAccountCheckReq checkReq = new UserAccountCheckReq(content);

			result = processResult(
					httpHandler.sendUserServerRequest(checkReq
							.getRequestBytes()), Value.UserAccountCheckCommand,
					content, handler);
			break;
		}
		return result;
	}

	/**
	 * The outcome is taken from httpHandler.getResponsebytes, not from the result argument. Null
	 * bytes mean nothing was received; any other bytes are decoded with the platform default
	 * charset and parsed.
	 */
	public int processResult(int result, int command, ContentValues content,
			Handler handler) {
		byte[] bytes = httpHandler.getResponsebytes();

		if (bytes == null) {

			return sendSendReceiveErrorMessage(handler, command);
		} else {
			return process(new String(bytes), command, content, handler);

		}

	}

	private synchronized int process(String result, int command,
			ContentValues content, Handler handler) {
		try {
			// 根据返回报文进行相应解析
			UserAccountResponseHandler myHandler = new UserAccountResponseHandler(
					content);
			// The caller's content is handed to UserAccountResponseHandler, so the same
			// ContentValues object serves both the request and the parse.
			Xml.parse(result, myHandler);

			// SEND_RECEIVE_SUCCESS is returned whenever parsing finishes without a SAXException.
			return NetReturnValue.SEND_RECEIVE_SUCCESS;
		} catch (SAXException e) {

			// 如果出现解析错误，则给出状态信息
			return sendSAXExceptionMessage(handler, command);
		}
	}

	/**
	 * Because this is synchronized, a call made during a request blocks until process returns,
	 * unless waitForResponse has released the monitor in wait(). After waking, waitForResponse
	 * returns 1.
	 */
	public synchronized void next() {
		next = true;
		notify();
	}

	/**
	 * Clears next before notifying, so the woken waitForResponse returns 0.
	 */
	public synchronized void cancel() {
		next = false;
		notify();
	}

	/**
	 * Unlike the send error, this prompt is posted even after cancellation.
	 */
	private int sendSAXExceptionMessage(Handler handler, int command) {
		if (handler != null) {
			Vector<String> v = new Vector<String>();
			v.add("解析回应报文出错");
			handler.sendMessage(handler.obtainMessage(Value.NET_MSG_VALUE,
					command, 0, v));
		}
		return NetReturnValue.PARSE_XML_ERROR;
	}

	private void sendLocalNetErrorMessage(Handler handler, int command,
			String prompt) {
		// 没有网络，则进行相应状态信息显示
		if (handler != null) {
			Vector<String> v = new Vector<String>();
			v.add(prompt);
			handler.sendMessage(handler.obtainMessage(Value.NET_MSG_VALUE, command, 0, v));
		}
	}

	private int processLocalNetError(int result, Handler handler, int command) {

		return result;
	}

	/**
	 * The cancel check lets a stopped transfer end without an error prompt, while the caller still
	 * gets the error code.
	 */
	private int sendSendReceiveErrorMessage(Handler handler, int command) {

		if (handler != null && !cancel) {
			Vector<String> v = new Vector<String>();
			v.add(context.getString(R.string.SEND_RECEIVE_ERROR));
			handler.sendMessage(handler.obtainMessage(Value.NET_MSG_VALUE,
					command, 0, v));
		}
		return NetReturnValue.SEND_RECEIVE_ERROR;
	}

	/**
	 * The message carries an empty Vector, so receivers get no prompt text for this code.
	 */
	private int sendFileStoreErrorMessage(Handler handler, int command) {
		if (handler != null) {
			Vector<String> v = new Vector<String>();
			handler.sendMessage(handler.obtainMessage(Value.NET_MSG_VALUE,
					command, 0, v));
		}
		return NetReturnValue.FILE_STORE_ERROR;
	}

	/**
	 * This method is not synchronized, so it reaches HttpHandler even while process holds the
	 * monitor.
	 */
	public void setCancel(boolean cancel) {
		if (cancel) {

			Log.d("Netprocessor", "cancel call");
		}
		this.cancel = cancel;

		httpHandler.setCancel(cancel);
		
	}

	public void setCommand(int command) {
		this.command = command;
	}

	/**
	 * Returns 1 after next(), 0 after cancel(), and -1 on interrupt; waiting is cleared on every
	 * exit path.
	 */
	private synchronized int waitForResponse() {
		waiting = true;
		try {
			wait();
		} catch (InterruptedException e1) {
			waiting = false;
			return -1;
		}
		waiting = false;
		if (next) {
			return 1;
		} else {
			return 0;
		}
	}

	public boolean checkWait() {

		return waiting;
	}
}
