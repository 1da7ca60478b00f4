/*
 * Runs contact backup uploads and contact downloads against the contact server and reports
 * progress and errors to an Android Handler. The public process sends a command request through
 * the shared HttpHandler. processResult decrypts the reply, and the private process reads its
 * command with ResponseFilter and parses details into the caller's ContentValues. A backup then
 * sends a local file in ranged packets until the server reports it complete; a download fetches
 * byte ranges into a private app file. Transfer state lives in fields, and the synchronized
 * process methods let one transfer run per instance at a time.
 */
package com.jallaren.antivirussc.net.contactservice;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import com.jallaren.antivirussc.Log;
import com.jallaren.antivirussc.NqUtil;
import com.jallaren.antivirussc.Security;
import com.jallaren.antivirussc.Value;
import com.jallaren.antivirussc.common.CommonMethod;
import com.jallaren.antivirussc.net.HttpHandler;
import com.jallaren.antivirussc.net.NetReturnValue;
import com.jallaren.antivirussc.net.avservice.response.ResponseFilter;
import com.jallaren.antivirussc.net.avservice.response.SAXUserEndException;
import com.jallaren.antivirussc.net.contactservice.request.Request;
import com.jallaren.antivirussc.net.contactservice.response.ContactBackupHandler;
import com.jallaren.antivirussc.net.contactservice.response.ContactsDownloadHandler;
import com.jallaren.antivirussc.net.contactservice.response.ErrorHandler;
import com.jallaren.antivirussc.net.contactservice.response.UploadInfoHandler;
import com.jallaren.antivirussc15.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URL;
import java.util.Vector;

import org.apache.http.util.ByteArrayBuffer;
import org.xml.sax.SAXException;

public class ContactProcessor {

    private Context context;

    /**
     * Only read by checkWait; no code in this class sets it to true.
     */
    private boolean waiting = false;

    private boolean next = false;

    private boolean cancel = false;

    private int command;

    private boolean uploadFileFinish = false;

    private boolean uploadFileSuccess = false;

    /**
     * Consecutive failed upload attempts for the current packet; reset whenever the server accepts
     * a packet.
     */
    private int failtimes = 0;

    /**
     * Bytes written to the download file so far; also read by the progress thread started in
     * sendDownloadProcessMessage.
     */
    private int mDownloadedLength = 0;

    /**
     * Size of the next range to download; shrunk to the file length or the remaining bytes, so the
     * last range ends exactly at the file's end.
     */
    private int mPacketLength = Value.PacketLength;

    private HttpHandler httpHandler;

    /**
     * One upload chunk: start and end are inclusive byte offsets into the file, total is its size,
     * and content holds the bytes being sent.
     */
    private class Packet {
        int start = 0;

        int end = 0;

        int length = 0;

        int total = 0;

        ByteArrayBuffer content = new ByteArrayBuffer(Value.PacketLength);

        public String getRange() {
            // Yields an HTTP Content-Range style value; for example 400 bytes at offset 1000 of a
            // 1400-byte file give "bytes 1000-1399/1400".
            return "bytes " + start + "-" + end + "/" + total;
        }
    }

    public ContactProcessor(Context context) {
        this.context = context;
        httpHandler = new HttpHandler();
    }

    /**
     * Parses the decrypted reply once with ResponseFilter to learn its command, then parses it
     * again with the handler for that command. For commands it does not handle, it returns the
     * command argument unchanged.
     */
    private synchronized int process(String response, int command, ContentValues content, Handler handler) {
        ResponseFilter filter = new ResponseFilter();
        try {
            Xml.parse(response, filter);
        } catch (SAXException e) {
            CommonMethod.logDebug("jallaren", "ContactProcessor:process: " + response);
            // A SAXUserEndException only stops parsing early, so the command already read by the
            // filter is still used; any other parse error ends the call.
            if (!(e instanceof SAXUserEndException)) {
                return sendSAXExceptionMessage(handler, 24);
            }
        }
        switch (filter.getCommand()) {
        // contacts upload
        case Value.Command_Backup_File:
            try {
                Xml.parse(response, new ContactBackupHandler(content));
            } catch (SAXException e) {
                return sendSAXExceptionMessage(handler, Value.Command_Backup_File);
            }
            // ContactBackupHandler is expected to have stored the upload target and the local file
            // path in content; an absent or empty value of either is reported as a send/receive
            // error.
            if (!content.containsKey("UploadUrl") || content.getAsString("UploadUrl").equals("")
                    || !content.containsKey("UploadFileName")
                    || content.getAsString("UploadFileName").equals("")) {
                return sendSendReceiveErrorMessage(handler, Value.Command_Backup_File);
            }
            URL url;
            InputStream in;
            try {
                url = new URL(content.getAsString("UploadUrl"));
                in = new BufferedInputStream(new FileInputStream(content.getAsString("UploadFileName")));
            } catch (Exception e) {
                return sendSendReceiveErrorMessage(handler, Value.Command_Backup_File);
            }
            return uploadFile(content, handler, url, in);

        // contacts download
        case Value.Command_DownloadFile:
            try {
                Xml.parse(response, new ContactsDownloadHandler(content));
            } catch (SAXException e) {
                return sendSAXExceptionMessage(handler, Value.Command_DownloadFile);
            }
            if (!content.containsKey("DownloadUrl")
                    || content.getAsString("DownloadUrl").equals("")
                    || !content.containsKey("VCardFileLength")
                    || content.getAsString("VCardFileLength").equals("")) {
                return sendSendReceiveErrorMessage(handler, Value.Command_DownloadFile);
            }
            URL downloadUrl;
            OutputStream outputStream;
            try {
                downloadUrl = new URL(content.getAsString("DownloadUrl"));
                // MODE_PRIVATE opens the app's private file for writing from the start, so each
                // download replaces the previous one.
                outputStream = new BufferedOutputStream(context.openFileOutput("jallaren_network_down.vcf", Context.MODE_PRIVATE));
            } catch (Exception e) {
                return sendSendReceiveErrorMessage(handler, Value.Command_DownloadFile);
            }
            return downloadFile(content, handler, downloadUrl, outputStream);

        // server error
        case Value.Command_ErrorInfo:
            try {
                Xml.parse(response, new ErrorHandler(content));
            } catch (SAXException e) {
                return sendSAXExceptionMessage(handler, Value.Command_ErrorInfo);
            }
            // Forwards the server's first error message to the handler, yet the exchange itself
            // counts as a success.
            sendMessage(content, handler, Value.Command_ErrorInfo);
            return NetReturnValue.SEND_RECEIVE_SUCCESS;

        default:
            break;
        }
        return command;
    }

    private int uploadFile(ContentValues content, Handler handler, URL url, InputStream in) {
        try {
            // The status fields are shared with processUploadResult and setUploadStatus, so they
            // are reset before each upload.
            failtimes = 0;
            uploadFileFinish = false;
            uploadFileSuccess = false;
            byte[] temp = new byte[Value.PacketLength];
            Packet packetInfo = new Packet();
            // total is taken from in.available() before any bytes are read.
            packetInfo.total = in.available();
            getNextPacket(in, packetInfo, temp);
            // The loop is steered only by the uploadFileFinish flag and cancel;
            // processUploadResult's return value is ignored, and a failed packet is sent again
            // because its content is left in place.
            while (!uploadFileFinish && !cancel) {
                uploadPacket(url, packetInfo);
                processUploadResult(handler, in, content, packetInfo, temp);
            }
            if (uploadFileSuccess) {
                in.close();
                // The local backup file is deleted only after the server reports the whole upload
                // complete.
                deleteUploadFile(content);
                return sendUploadFinishMessage(handler);
            } else {
                return sendSendReceiveErrorMessage(handler, Value.Command_Backup_File);
            }
        } catch (Exception e) {
            return sendSendReceiveErrorMessage(handler, Value.Command_Backup_File);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    private int processUploadResult(Handler handler, InputStream in, ContentValues content,
            Packet packetInfo, byte[] temp) {
        // Reads the reply to the packet just sent by uploadPacket from the shared HttpHandler.
        byte[] buffer = httpHandler.getResponsebytes();
        if (buffer == null) {
            failtimes++;
            // Failures 1 to 3 let the same packet be retried, and the fourth in a row ends the
            // upload as failed; each failure also sends an error message unless cancelled.
            if (failtimes > 3) {
                setUploadStatus(false);
            }
            return sendSendReceiveErrorMessage(handler, Value.Command_Backup_File);
        }
        ResponseFilter responseFilter = new ResponseFilter();
        String response = new String(Security.decrypt(buffer));
        try {
            Xml.parse(response, responseFilter);
        } catch (SAXException ex) {
            if (!(ex instanceof SAXUserEndException)) {
                setUploadStatus(false);
                return sendSAXExceptionMessage(handler, Value.Command_Backup_File);
            }
        }
        if (responseFilter.getCommand() == Value.Command_ErrorInfo) {
            setUploadStatus(false);
        } else if (responseFilter.getCommand() == Value.Command_UploadStatus) {
            UploadInfoHandler uploadInfoHandler = new UploadInfoHandler();
            try {
                Xml.parse(response, uploadInfoHandler);
            } catch (SAXException e) {
                setUploadStatus(false);
                return sendSAXExceptionMessage(handler, Value.Command_Backup_File);
            }
            if (uploadInfoHandler.getThisTimeStatus()) {
                failtimes = 0;
                if (!uploadInfoHandler.getTotalStatus()) {
                    // The server accepted this packet but not the whole file, so the next read
                    // starts just past it; for example, after bytes 0-999 the next packet starts
                    // at 1000.
                    packetInfo.start = packetInfo.end + 1;
                    getNextPacket(in, packetInfo, temp);
                } else {
                    setUploadStatus(true);
                }
            } else {
                failtimes++;
                if (failtimes > 3) {
                    setUploadStatus(false);
                }
            }
        } else {
            // Any reply that is neither an error nor an upload status ends the upload as failed.
            setUploadStatus(false);
        }
        return NetReturnValue.SEND_RECEIVE_SUCCESS;
    }

    private void setUploadStatus(boolean status) {
        uploadFileFinish = true;
        uploadFileSuccess = status;
    }

    private void uploadPacket(URL url, Packet packetInfo) {
        // An empty packet means the file was read to its end. The loop then stops with
        // uploadFileSuccess still false, because a success is only set when the server reports the
        // total complete.
        if (packetInfo.content.length() > 0) {
            Log.d("Range", packetInfo.getRange());
            Log.d("PacketLength", "" + packetInfo.content.toByteArray().length);
            httpHandler.uploadFile(packetInfo.content.toByteArray(), url, packetInfo.getRange());
        } else {
            uploadFileFinish = true;
        }
    }

    private int downloadFile(ContentValues content, Handler handler, URL url, OutputStream fos) {
        mDownloadedLength = 0;
        int downloadStart = 0;
        int downloadPacketFailTimes = 0;
        // The server-reported file length drives the loop; a file shorter than one packet is
        // fetched as a single range.
        int vcardFileLength = Integer.valueOf(content.getAsString("VCardFileLength"));
        if (vcardFileLength < mPacketLength) {
            mPacketLength = vcardFileLength;
        }
        sendDownloadStartMessage(handler, vcardFileLength);
        // Starts the progress thread before the first range is requested.
        sendDownloadProcessMessage(handler, vcardFileLength);
        try {
            while (!cancel) {
                int downloadEnd = downloadStart + mPacketLength - 1;
                // For example, with a packet length of 1024 and a 2500-byte file, the ranges are
                // 0-1023 and 1024-2047, and then the remaining 452 bytes at 2048-2499.
                byte[] res = downloadPacket(url, " bytes=" + downloadStart + "-" + downloadEnd);
                // A reply counts only when its length equals the requested range exactly; a null
                // or short reply is retried, and the fourth consecutive failure ends the download.
                if (res != null && (res.length == mPacketLength)) {
                    downloadStart += mPacketLength;
                    downloadPacketFailTimes = 0;
                    fos.write(res);
                    fos.flush();
                    mDownloadedLength += mPacketLength;
                    // The file is complete when the written byte count equals the reported length.
                    if (mDownloadedLength == vcardFileLength) {
                        fos.close();
                        sendDownloadFinishMessage(handler);
                        return NetReturnValue.SEND_RECEIVE_SUCCESS;
                    } else if (mDownloadedLength < vcardFileLength) {
                        if ((vcardFileLength - mDownloadedLength) < mPacketLength) {
                            mPacketLength = vcardFileLength - mDownloadedLength;
                        } else {
                            mPacketLength = Value.PacketLength;
                        }
                    }
                } else {
                    downloadPacketFailTimes++;
                    if (downloadPacketFailTimes > 3) {
                        return sendSendReceiveErrorMessage(handler, Value.Command_DownloadFile);
                    }
                }
            }
            fos.close();
            // Reached only when cancel is set; any partial file written so far is left in place.
            return NetReturnValue.UserCancelled;
        } catch (Exception e) {
            return sendSendReceiveErrorMessage(handler, Value.Command_DownloadFile);
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
            }
        }
    }

    private byte[] downloadPacket(URL url, String range) {
        // The HttpHandler keeps the reply, so the bytes are read back from it right after the
        // request.
        httpHandler.downloadPackt(url, range);
        return httpHandler.getResponsebytes();
    }

    /**
     * The proxy is chosen again on each call from the current APN, so a network change is picked
     * up on the next request.
     */
    public synchronized int process(int command, final Handler handler, final ContentValues content) {
        Proxy proxy = NqUtil.getApnProxy(context);
        if (proxy != null) {
            httpHandler.setProxy(proxy);
        } else {
            httpHandler.NoProxy();
        }
        switch (command) {
        case Value.Command_Backup_File: {
            Request uploadContactsInfoReq = new Request(content);
            // The request command is 901 for a backup and 902 for a download; any other command
            // returns CommandNotFound without sending anything.
            uploadContactsInfoReq.setCommand("901");
            return processResult(httpHandler.sendContactServerRequest(uploadContactsInfoReq
                    .getRequestBytes()), Value.Command_Backup_File, content, handler);
        }
        case Value.Command_DownloadFile: {
            Request downloadContactsInfoReq = new Request(content);
            downloadContactsInfoReq.setCommand("902");
            return processResult(httpHandler.sendContactServerRequest(downloadContactsInfoReq
                    .getRequestBytes()), Value.Command_DownloadFile, content, handler);
        }
        default: {
            return NetReturnValue.CommandNotFound;
        }
        }
    }

    public int processResult(int respCode, int command, ContentValues data, Handler handler) {
        // The result depends on the bytes the HttpHandler holds from the last request, not on
        // respCode.
        byte[] buffer = httpHandler.getResponsebytes();
        if (buffer == null) {
            return sendSendReceiveErrorMessage(handler, command);
        }
        return process(new String(Security.decrypt(buffer)), command, data, handler);
    }

    /**
     * next() sets next to true and cancel() sets it to false; each then wakes one thread waiting
     * on this object's monitor, and neither touches the cancel field.
     */
    public synchronized void next() {
        next = true;
        notify();
    }

    public synchronized void cancel() {
        next = false;
        notify();
    }

    private int sendSAXExceptionMessage(Handler handler, int command) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = 12;
            msg.arg1 = 27;
            msg.obj = context.getString(R.string.PARSE_XML_ERROR);
            handler.sendMessage(msg);
        }
        return NetReturnValue.PARSE_XML_ERROR;
    }

    private int sendSendReceiveErrorMessage(Handler handler, int command) {
        Log.d("Error ", "Send receive Error");
        // Unlike the other error senders, this one stays silent once cancel is set, so a cancelled
        // transfer does not report an error.
        if (handler != null && !cancel) {
            Message msg = new Message();
            msg.what = 12;
            msg.arg1 = 27;
            msg.obj = context.getString(R.string.SEND_RECEIVE_ERROR);
            handler.sendMessage(msg);
        }
        return NetReturnValue.SEND_RECEIVE_ERROR;
    }

    private int sendFileStoreErrorMessage(Handler handler, int command) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = 12;
            msg.arg1 = 27;
            msg.obj = context.getString(R.string.FILE_STORE_ERROR);
            handler.sendMessage(msg);
        }
        return NetReturnValue.FILE_STORE_ERROR;
    }

    private void sendMessage(ContentValues data, Handler handler, int command) {
        if (data.containsKey("MessageCount")) {
            // MessageCount tells how many Message1..MessageN entries to collect and remove from
            // data. For example, a count of 2 removes Message1 and Message2 and sends Message1
            // only.
            int number = Integer.valueOf(data.getAsString("MessageCount"));
            Vector<String> vec = new Vector<String>();
            for (int i = 0; i < number; i++) {
                vec.add(data.getAsString("Message" + (i + 1)));
                data.remove("Message" + (i + 1));
            }
            if (handler != null && vec.size() != 0) {
                Message msg = new Message();
                msg.what = 12;
                msg.arg1 = 27;
                msg.obj = vec.elementAt(0);
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * This method is not synchronized, so another thread can stop a running transfer. Both
     * transfer loops and the progress thread check cancel on every pass, and the flag is passed to
     * the HttpHandler as well.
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

    public boolean checkWait() {
        return waiting;
    }

    private void getNextPacket(InputStream in, Packet packetInfo, byte[] temp) {
        // Clears the previous packet first, so an end of file leaves content empty, which
        // uploadPacket treats as the end.
        packetInfo.content.setLength(0);
        try {
            int count = in.read(temp);
            if (count > 0) {
                packetInfo.content.append(temp, 0, count);
                // end is inclusive; reading 1000 bytes at start 0 gives end 999.
                packetInfo.end = packetInfo.start + count - 1;
            } else {
                in.close();
            }
        } catch (IOException e) {
            // A read failure ends the upload as failed at the next loop check.
            setUploadStatus(false);
        }
    }

    private void sendDownloadStartMessage(Handler handler, int length) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = 12;
            // arg1 tells the message kind: 21 with the file length in arg2 here, 29 with the
            // current progress in arg2, 22 for download finish, 23 for upload finish and 27 for
            // errors.
            msg.arg1 = 21;
            msg.arg2 = length;
            handler.sendMessage(msg);
        }
    }

    private void sendDownloadProcessMessage(final Handler handler, final int length) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int current;
                // Polls every 500 ms, adding the bytes already written to those of the range in
                // flight, and stops on cancel, when the written count passes the length, or when
                // the HttpHandler reports it has finished.
                while ((!cancel) && (mDownloadedLength <= length) && !httpHandler.isFinish()) {
                    current = mDownloadedLength + httpHandler.getCurrentResponseLength();
                    if (handler != null) {
                        Message msg = new Message();
                        msg.what = 12;
                        msg.arg1 = 29;
                        msg.arg2 = current;
                        handler.sendMessage(msg);
                    }
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    private void sendDownloadFinishMessage(Handler handler) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = 12;
            msg.arg1 = 22;
            handler.sendMessage(msg);
        }
    }

    private void deleteUploadFile(ContentValues content) {
        // Deletes the local file named by UploadFileName if it still exists.
        File file = new File(content.getAsString("UploadFileName"));
        if (file.exists()) {
            file.delete();
        }
    }

    private int sendUploadFinishMessage(Handler handler) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = 12;
            msg.arg1 = 23;
            handler.sendMessage(msg);
        }
        return NetReturnValue.SEND_RECEIVE_SUCCESS;
    }
}
