/*
 * Sends one antivirus server request per call, decrypts and parses the XML reply, and reports
 * progress to an optional Handler as messages with what 12 and an arg1 code. The public process
 * picks the request by command. processResult decrypts the reply bytes, and the private process
 * dispatches on the command found in the reply by ResponseFilter. Command 201 downloads the
 * database file instead, while a second thread reports progress. The instance lock is held for a
 * whole run. next and cancel wake a thread blocked in waitForResponse, and setCancel flags the
 * HTTP transfer and the progress thread.
 */
package com.jallaren.antivirussc.net.avservice;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import com.jallaren.antivirussc.Log;
import com.jallaren.antivirussc.NqUtil;
import com.jallaren.antivirussc.Security;
import com.jallaren.antivirussc.net.HttpHandler;
import com.jallaren.antivirussc.net.avservice.request.CardRechargeReq;
import com.jallaren.antivirussc.net.avservice.request.DBUpdateReq;
import com.jallaren.antivirussc.net.avservice.request.DialyCheckReq;
import com.jallaren.antivirussc.net.avservice.request.Request;
import com.jallaren.antivirussc.net.avservice.response.DBUpdateHandler;
import com.jallaren.antivirussc.net.avservice.response.DialyCheckHandler;
import com.jallaren.antivirussc.net.avservice.response.ErrorHandler;
import com.jallaren.antivirussc.net.avservice.response.RegisterHandler;
import com.jallaren.antivirussc.net.avservice.response.ResponseFilter;
import com.jallaren.antivirussc.net.avservice.response.ResponseHandler;
import com.jallaren.antivirussc.net.avservice.response.SAXUserEndException;
import com.jallaren.antivirussc15.R;

import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.Vector;

import org.xml.sax.SAXException;

public class AVProcessor {
    private Context     context    = null;

    private HttpHandler httpHandler;

    private int         command;

    /**
     * True only while a thread is blocked in waitForResponse. checkWait exposes it so callers can
     * choose between answering the wait and flagging cancel.
     */
    private boolean     waiting    = false;

    /**
     * The answer to a pending prompt: next sets it true, cancel sets it false.
     */
    private boolean     next       = false;

    /**
     * Set through setCancel. Read by the progress thread and by sendSendReceiveErrorMessage.
     */
    private boolean     cancel     = false;

    /**
     * Expected database size in bytes, taken from AVDBSize. It caps reported progress and ends the
     * progress loop once exceeded.
     */
    private int         avdbsize   = 0;

    public AVProcessor(Context context) {
        this.context = context;
        this.httpHandler = new HttpHandler();
    }

    /**
     * Returns 10 for handled replies, 16 for parse errors or a declined prompt, 101 or 102 for
     * update checks, and 14 for an unknown reply command. The switch follows the command found in
     * the reply, not the command argument.
     */
    private synchronized int process(String info, int command, ContentValues content,
            Handler handler) {
        int result;
        ResponseFilter filter = new ResponseFilter();
        // A SAXUserEndException is not counted as a failure; any other SAX error returns 16 at
        // once.
        try {
            Xml.parse(info, filter);
        } catch (SAXException ex) {
            if (!(ex instanceof SAXUserEndException)) {
                return sendSAXExceptionMessage(handler, 24);
            }
        }
        switch (filter.getCommand()) {
            case -1: {
                try {
                    Xml.parse(info, new ErrorHandler(content));
                } catch (SAXException ex) {
                    result = sendSAXExceptionMessage(handler, -1);
                    break;
                }
                sendMessage(content, handler, -1);
                result = 10;
                break;
            }
            case 2: {
                try {
                    Xml.parse(info, new ResponseHandler(content));
                } catch (SAXException ex) {
                    result = sendSAXExceptionMessage(handler, 2);
                    break;
                }
                sendMessage(content, handler, 2);
                result = 10;
                break;
            }
            case 11: {
                try {
                    Xml.parse(info, new DBUpdateHandler(content));
                } catch (SAXException ex) {
                    result = sendSAXExceptionMessage(handler, 11);
                    break;
                }
                // A non-blank DownloadUrl means an update exists, giving arg1 31 and result 101.
                // Otherwise arg1 32 is sent, carrying Message1 only if MessageCount is above zero,
                // and the result is 102.
                if (content.containsKey("DownloadUrl") && !content.getAsString("DownloadUrl").trim().equals("")) {
                    if (handler != null) {
                        Message msg = new Message();
                        msg.what = 12;
                        msg.arg1 = 31;
                        handler.sendMessage(msg);
                    }
                    result = 101;
                } else {
                    if (handler != null) {
                        Message msg = new Message();
                        if (content.containsKey("MessageCount") && !content.getAsString("MessageCount").trim().equals("") && Integer.valueOf(content.getAsString("MessageCount")) > 0)  {
                            msg.obj = content.getAsString("Message1");
                        } else {
                            msg.obj = null;
                        }
                        msg.what = 12;
                        msg.arg1 = 32;
                        handler.sendMessage(msg);
                    }
                    result = 102;
                }
                break;
            }
            case 15: {
                try {
                    Xml.parse(info, new ResponseHandler(content));
                } catch (SAXException ex) {
                    result = sendSAXExceptionMessage(handler, 15);
                    break;
                }
                sendMessage(content, handler, 15);
                result = 10;
                break;
            }
            case 16: {
                try {
                    // Daily check replies only fill content; no message reaches the handler.
                    Xml.parse(info, new DialyCheckHandler(content));
                    result = 10;
                } catch (SAXException ex) {
                    result = sendSAXExceptionMessage(handler, 16);
                    break;
                }
                break;
            }
            case 19: {
                try {
                    Xml.parse(info, new RegisterHandler(content));
                } catch (SAXException ex) {
                    result = sendSAXExceptionMessage(handler, 19);
                    break;
                }
                // A non-blank Prompt blocks this thread until next or cancel is called. next
                // forwards the messages and gives 10; cancel or an interrupt gives 16 and sends
                // nothing.
                if (content.containsKey("Prompt") && !content.getAsString("Prompt").toString().trim().equals("")) {
                    if (waitForResponse() == 1) {
                        sendMessage(content, handler, 19);
                        result = 10;
                    } else {
                        result = 16;
                    }
                } else {
                    sendMessage(content, handler, 19);
                    result = 10;
                }
                break;
            }
            default:
                result = 14;
                break;
        }
        return result;
    }

    /**
     * Returns 10 when the file is stored, 8 on a malformed URL or no response, and 17 if writing
     * fails.
     */
    private int downloadDB(final ContentValues content, final Handler handler) {
        int result = 8;
        URL url;
        if (handler != null) {
            Message msg = new Message();
            msg.what = 12;
            msg.arg1 = 21;
            // avdbsize is refreshed only here, when a handler exists. With no handler it keeps its
            // last value, which is 0 on a new processor.
            if (content.containsKey("AVDBSize")) {
                avdbsize = Integer.valueOf(content.getAsString("AVDBSize"));
            }
            msg.arg2 = avdbsize;
            handler.sendMessage(msg);
        }
        // A malformed URL returns 8 before the progress thread starts.
        try {
            url = new URL(content.getAsString("DownloadUrl"));
        } catch (MalformedURLException e) {
            return result;
        }
        // Polls the transfer every 100 ms and posts arg1 29 with the byte count capped at
        // avdbsize. For a size of 5000, receiving 6200 bytes reports 5000 and ends the loop. The
        // loop also stops on cancel or when the transfer finishes.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                int currentLength = 0;
                while (!cancel && currentLength <= avdbsize && !httpHandler.isFinish()) {
                    currentLength = httpHandler.getCurrentResponseLength();
                    if (handler != null) {
                        Message msg = new Message();
                        msg.what = 12;
                        msg.arg1 = 29;
                        msg.arg2 = currentLength;
                        if (currentLength < avdbsize) {
                            msg.arg2 = currentLength;
                        } else {
                            msg.arg2 = avdbsize;
                        }
                        handler.sendMessage(msg);
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }

        });
        thread.start();
        // Blocks the calling thread until the download ends; the bytes are then read from the same
        // HttpHandler.
        httpHandler.downloadFile(url);
        byte[] buffer = httpHandler.getResponsebytes();
        if (buffer != null) {
            FileOutputStream fileOutStr = null;
            try {
                // Writes the raw bytes to the app's files under the AVDBName value. On any failure
                // the stream is closed and 17 is returned.
                fileOutStr = context.openFileOutput(content.getAsString("AVDBName"), Context.MODE_WORLD_READABLE);
                fileOutStr.write(buffer);
                fileOutStr.flush();
                fileOutStr.close();
            } catch (Exception e) {
                try {
                    if (fileOutStr != null)
                        fileOutStr.close();
                } catch (Exception ex) {
                }
                result = sendFileStoreErrorMessage(handler, 6);
                return result;
            }
            // Marks success in content for the caller, then posts arg1 22.
            content.put("AVDBUpdateSuccess", "1");
            if (handler != null) {
                Message msg = new Message();
                msg.what = 12;
                msg.arg1 = 22;
                handler.sendMessage(msg);
            }
            result = 10;
        } else {
            result = sendSendReceiveErrorMessage(handler, 6);
        }
        return result;

    }

    /**
     * Sets or clears the APN proxy before each run. Returns 15 when the command is none of 2, 11,
     * 15, 16, 19 or 201. Commands 15 and 19 send a plain Request with the command number set as
     * text.
     */
    public synchronized int process(int command, Handler handler, ContentValues content) {
        Proxy proxy = NqUtil.getApnProxy(context);
        if (proxy != null) {
        	this.httpHandler.setProxy(proxy);
        } else {
        	this.httpHandler.NoProxy();
        }
        int processResult = 15;
        switch (command) {
            case 2:
                Request request2 = new CardRechargeReq(content);
                processResult = processResult(httpHandler.sendAppServerRequest(request2.getRequestBytes()), 2, content, handler);
                break;
            case 11:
                DBUpdateReq request11 = new DBUpdateReq(content);
                processResult = processResult(httpHandler.sendAppServerRequest(request11.getRequestBytes()), 11, content, handler);
                break;
            case 201:
                processResult = downloadDB(content, handler);
                break;
            case 15:
                Request request15 = new Request(content);
                request15.setCommand("15");
                processResult = processResult(httpHandler.sendAppServerRequest(request15.getRequestBytes()), 15, content, handler);
                break;
            case 16:
                Request request16 = new DialyCheckReq(content);
                processResult = processResult(httpHandler.sendAppServerRequest(request16.getRequestBytes()), 16, content, handler);
                break;
            case 19:
                Request request19 = new Request(content);
                request19.setCommand("19");
                processResult = processResult(httpHandler.sendAppServerRequest(request19.getRequestBytes()), 19, content, handler);
                break;
        }
        return processResult;
    }

    /**
     * Decides from the response bytes alone. Null bytes give 8; otherwise the bytes are decrypted
     * and turned into a String with the platform default charset before parsing.
     */
    public int processResult(int state, int command, ContentValues content, Handler handler) {
        byte[] buffer = httpHandler.getResponsebytes();
        if (buffer == null) {
            return sendSendReceiveErrorMessage(handler, command);
        } else {
            return process(new String(Security.decrypt(buffer)), command, content, handler);
        }
    }

    /**
     * Both next and cancel take the lock that waitForResponse releases inside wait. So they can
     * set the answer and wake the thread while a run is in progress.
     */
    public synchronized void next() {
        this.next = true;
        this.notify();
    }

    /**
     * Answers a pending prompt with no. It does not touch the cancel flag or the transfer;
     * setCancel handles those.
     */
    public synchronized void cancel() {
        this.next = false;
        this.notify();
    }

    /**
     * Posts arg1 27 with the parse error text; the result is 16.
     */
    private int sendSAXExceptionMessage(Handler handler, int command) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = 12;
            msg.arg1 = 27;
            msg.obj = context.getString(R.string.PARSE_XML_ERROR);
            handler.sendMessage(msg);
        }
        return 16;
    }

    /**
     * Posts nothing once cancelled, so a stopped transfer is not reported as a network error; the
     * result is 8.
     */
    private int sendSendReceiveErrorMessage(Handler handler, int command) {
        if (handler != null && !cancel) {
            Message msg = new Message();
            msg.what = 12;
            msg.arg1 = 27;
            msg.obj = context.getString(R.string.SEND_RECEIVE_ERROR);
            handler.sendMessage(msg);
        }

        return 8;
    }

    /**
     * Posts arg1 27 with the file store error text; the result is 17.
     */
    private int sendFileStoreErrorMessage(Handler handler, int command) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = 12;
            msg.arg1 = 27;
            msg.obj = context.getString(R.string.FILE_STORE_ERROR);
            handler.sendMessage(msg);
        }
        return 17;
    }

    /**
     * Moves Message1 through MessageN out of content into one Vector posted with arg1 28;
     * MessageCount itself stays. For MessageCount 2, Message1 and Message2 are removed and sent
     * together; for 0, nothing is sent.
     */
    private void sendMessage(ContentValues content, Handler handler, int command) {
        if (content.containsKey("MessageCount")) {
            int number = Integer.valueOf(content.getAsString("MessageCount"));
            Vector<String> vec = new Vector<String>();
            for (int i = 0; i < number; i++) {
                vec.add(content.getAsString("Message" + (i + 1)));
                content.remove("Message" + (i + 1));
            }
            if (vec.size() != 0) {
                if (handler != null) {
                    Message msg = new Message();
                    msg.what = 12;
                    msg.arg1 = 28;
                    msg.obj = vec;
                    handler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Passes the flag to the HttpHandler so a transfer in progress can stop. It also affects the
     * progress loop and error reporting here.
     */
    public void setCancel(boolean cancel) {
        if (cancel) {
            Log.d("Netprocessor", "cancel call");
        }
        this.cancel = cancel;
        this.httpHandler.setCancel(cancel);
    }

    public void setCommand(int command) {
        this.command = command;
    }

    /**
     * Called only from process, which holds the lock; wait releases it so next or cancel can run.
     * Returns 1 for next, 0 for cancel and -1 if interrupted.
     */
    private synchronized int waitForResponse() {
        waiting = true ;
        try {
            this.wait();
        } catch (InterruptedException e) {
            waiting = false ;
            return -1;
        }
        waiting = false ;
        if (next) {
            return 1;
        }
        return 0;
    }

    /**
     * Read without the lock by the service classes to choose between cancel and setCancel.
     */
    public boolean checkWait() {
        return waiting;
    }

}
