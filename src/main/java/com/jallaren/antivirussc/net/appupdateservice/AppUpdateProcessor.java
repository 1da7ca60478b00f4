/*
 * Sends an update query to the update server, decrypts the reply and parses it twice: first for
 * its command, then in full into the caller's content. When the reply names a download source, a
 * background command or a missing handler returns AppNeedUpdate; otherwise message 12/31 asks the
 * user and the thread blocks in waitForResponse until next() or cancel(). download then fetches
 * the file while a helper thread reports progress every 100 ms, and stores it among the app's
 * files. process, next, cancel and waitForResponse all lock this object, and wait() releases the
 * lock so the UI thread can answer.
 */
package com.jallaren.antivirussc.net.appupdateservice;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.jallaren.antivirussc.Log;
import com.jallaren.antivirussc.NqUtil;
import com.jallaren.antivirussc.Security;
import com.jallaren.antivirussc.Value;
import com.jallaren.antivirussc.net.HttpHandler;
import com.jallaren.antivirussc.net.NetReturnValue;
import com.jallaren.antivirussc.net.avservice.request.Request;
import com.jallaren.antivirussc.net.avservice.response.ErrorHandler;
import com.jallaren.antivirussc.net.avservice.response.ResponseFilter;
import com.jallaren.antivirussc.net.avservice.response.ResponseHandler;
import com.jallaren.antivirussc.net.avservice.response.SAXUserEndException;
import com.jallaren.antivirussc15.R;

import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

import org.xml.sax.SAXException;

/**
 * Asks the update server for a newer application package and downloads it, in AVProcessor's
 * shape. Command 6 (with a handler) reports an update with arg1 31 and waits for next() or
 * cancel(); command 20010 (background) only reports it, returning 7890.
 */
public class AppUpdateProcessor {
    /**
     * Used for the APN proxy, message strings and the output file.
     */
    private Context     context;

    /**
     * One connection helper per processor, reused across calls; its proxy is reset at the start of
     * each process call.
     */
    private HttpHandler httpHandler;

    private int         command;

    /**
     * True only while process is blocked in waitForResponse, so checkWait tells the UI that next()
     * or cancel() will be heard; a notify sent while nobody waits is not kept.
     */
    private boolean     waiting = false;

    /**
     * The user's answer: next() sets it true, cancel() false; read once the wait ends.
     */
    private boolean     next    = false;

    /**
     * Set through setCancel; it ends the progress thread's loop and suppresses error messages.
     */
    private boolean     cancel  = false;

    /**
     * Download size announced by the reply, used to cap progress values; 0 if absent or not a
     * number.
     */
    private int         fileLength = 0;

    public AppUpdateProcessor(Context context) {
        this.context = context;
        this.httpHandler = new HttpHandler();
    }

    public synchronized int process(int command, Handler handler, final ContentValues content) {
        // The proxy is read again on every call, so a network change applies to the next request;
        // null switches the helper to a direct connection.
        Proxy proxy = NqUtil.getApnProxy(context);
        if (proxy != null) {
            this.httpHandler.setProxy(proxy);
        } else {
            this.httpHandler.NoProxy();
        }
        Request request = new Request(content) {
            @Override
            public String getRequestXML() {
                requestBuffer.append(Value.XML_HEAD).append(Value.m_szBeginTag);
                requestBuffer.append("\t<Protocol>").append(Value.AppUpdateProtocol).append("</Protocol>\n");
                requestBuffer.append("\t<Command>").append(Value.AppUpdateCommand).append("</Command>\n");
                addClientInfo();
                requestBuffer.append("\t<ClientVersion>");
                // The ClientVersion element is always written, left empty when the content has no
                // version.
                if (content.containsKey(Value.ClientVersion))
                    requestBuffer.append(content.getAsString(Value.ClientVersion));
                requestBuffer.append("</ClientVersion>\n");
                requestBuffer.append(Value.m_szEndTag);
                return requestBuffer.toString();
            }
        };
        httpHandler.sendUpdateServerRequest(request.getRequestBytes());
        byte[] response = httpHandler.getResponsebytes();
        // A null reply means sending or receiving failed.
        if (response == null) {
            return sendErrorMessage(handler, R.string.SEND_RECEIVE_ERROR, NetReturnValue.SEND_RECEIVE_ERROR);
        }
        String info = new String(Security.decrypt(response));
        ResponseFilter filter = new ResponseFilter();
        try {
            Xml.parse(info, filter);
        } catch (SAXException ex) {
            // ResponseFilter stops the parse on purpose with SAXUserEndException once it has the
            // command, so only other SAX errors count as failures.
            if (!(ex instanceof SAXUserEndException)) {
                return sendErrorMessage(handler, R.string.PARSE_XML_ERROR, NetReturnValue.PARSE_XML_ERROR);
            }
        }
        try {
            switch (filter.getCommand()) {
            case Value.AVErrorResponse:
                Xml.parse(info, new ErrorHandler(content));
                if (handler != null) {
                    // Message 12 with arg1 27 carries the server's Message1 text for display.
                    handler.sendMessage(handler.obtainMessage(12, 27, 0, content.getAsString("Message1")));
                }
                return NetReturnValue.SERVER_ERROR;
            case Value.AppUpdateResponse:
                Xml.parse(info, new ResponseHandler(content));
                break;
            default:
                return NetReturnValue.UNKNOWN_ERROR;
            }
        } catch (SAXException ex) {
            return sendErrorMessage(handler, R.string.PARSE_XML_ERROR, NetReturnValue.PARSE_XML_ERROR);
        }
        String src = content.getAsString(Value.AppUpdateSrc);
        // No source in the reply means there is nothing to download: arg1 28 is sent and the call
        // still succeeds.
        if (src == null || src.trim().equals("")) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(12, 28, 0));
            }
            return NetReturnValue.SEND_RECEIVE_SUCCESS;
        }
        // This reads the parameter command, which shadows the field of the same name.
        if (command == Value.BackgroundAppUpdateCheck || handler == null) {
            return NetReturnValue.AppNeedUpdate;
        }
        handler.sendMessage(handler.obtainMessage(12, 31, 0));
        // waitForResponse returns 1 only after next(); 0 after cancel() and -1 on interrupt both
        // end as UserCancelled.
        if (waitForResponse() != 1) {
            return NetReturnValue.UserCancelled;
        }
        return download(content, handler);
    }

    /**
     * Reached only with a non-null handler. It reports 21 with the expected size, polls progress
     * on a second thread during the blocking download, writes the bytes to the file named in the
     * reply, and then reports 29 and 22.
     */
    private int download(ContentValues content, final Handler handler) {
        URL url;
        try {
            url = new URL(content.getAsString(Value.AppUpdateSrc));
        } catch (MalformedURLException e) {
            return sendErrorMessage(handler, R.string.SEND_RECEIVE_ERROR, NetReturnValue.SEND_RECEIVE_ERROR);
        }
        try {
            // A null or non-numeric length makes parseInt throw NumberFormatException, so the size
            // falls back to 0.
            fileLength = Integer.parseInt(content.getAsString(Value.AppUpdateFileLength));
        } catch (NumberFormatException e) {
            fileLength = 0;
        }
        handler.sendMessage(handler.obtainMessage(12, 21, fileLength));
        new Thread(new Runnable() {
            public void run() {
                // Runs until cancel, a finished transfer or an interrupt. With fileLength 500000
                // and 520000 bytes received, it reports 500000, so progress never passes the size
                // sent with 21.
                while (!cancel && !httpHandler.isFinish()) {
                    handler.sendMessage(handler.obtainMessage(12, 29,
                            Math.min(httpHandler.getCurrentResponseLength(), fileLength)));
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
            }
        }).start();
        // Blocks this thread until the transfer ends; getResponsebytes is null when it failed.
        httpHandler.downloadFile(url);
        byte[] buffer = httpHandler.getResponsebytes();
        if (buffer == null) {
            return sendErrorMessage(handler, R.string.SEND_RECEIVE_ERROR, NetReturnValue.SEND_RECEIVE_ERROR);
        }
        // The file goes to the app's files directory under the name from the reply;
        // try-with-resources closes the stream even if the write throws.
        try (FileOutputStream out = context.openFileOutput(content.getAsString(Value.AppUpdateFileName),
                Context.MODE_WORLD_READABLE)) {
            out.write(buffer);
        } catch (Exception e) {
            return sendErrorMessage(handler, R.string.FILE_STORE_ERROR, NetReturnValue.FILE_STORE_ERROR);
        }
        content.put(Value.AppUpdateSuccess, "1");
        // A last 29 with the full byte count lets the bar reach its end even if the poller missed
        // the final step.
        handler.sendMessage(handler.obtainMessage(12, 29, buffer.length));
        handler.sendMessage(handler.obtainMessage(12, 22, 0));
        return NetReturnValue.SEND_RECEIVE_SUCCESS;
    }

    /** Sends arg1 27 with the text (unless cancelled) and returns the code. */
    private int sendErrorMessage(Handler handler, int textId, int code) {
        // Nothing is reported after a cancel, because the user has already ended the work.
        if (handler != null && !cancel) {
            handler.sendMessage(handler.obtainMessage(12, 27, 0, context.getString(textId)));
        }
        return code;
    }

    public synchronized void next() {
        this.next = true;
        // Wakes the thread blocked in waitForResponse; the lock is taken here, which notify
        // requires.
        this.notify();
    }

    public synchronized void cancel() {
        this.next = false;
        this.notify();
    }

    public void setCancel(boolean cancel) {
        // The flag is forwarded to the connection helper as well, so a running transfer stops;
        // passing false clears both before a new run.
        if (cancel) {
            Log.d("Netprocessor", "cancel call");
        }
        this.cancel = cancel;
        this.httpHandler.setCancel(cancel);
    }

    public void setCommand(int command) {
        this.command = command;
    }

    private synchronized int waitForResponse() {
        waiting = true;
        try {
            this.wait();
        } catch (InterruptedException e) {
            waiting = false;
            return -1;
        }
        waiting = false;
        return next ? 1 : 0;
    }

    public boolean checkWait() {
        return waiting;
    }
}
