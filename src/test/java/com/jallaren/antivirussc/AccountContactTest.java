/*
 * Drives AccountService and ContactService against a server started by startServer and checks the
 * fields parsed into each request's content. Account commands 1 to 5 cover creating, checking
 * names, logging in, changing the password and reading the email; contact command 901 uploads a
 * vCard file and 902 downloads it again. The transport result 10 is expected even when the server
 * answers with an error code, which appears in ErrorCode or as a 12/27 message. One test uses its
 * own HttpServer to send an unparseable packet reply and expects result 8.
 */
package com.jallaren.antivirussc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jallaren.antivirussc.net.accountservice.AccountService;
import com.jallaren.antivirussc.net.contactservice.ContactService;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class AccountContactTest extends AppTestBase {
    /**
     * Builds a request content with the Username and Password keys.
     */
    private static ContentValues account(String user, String password) {
        ContentValues c = new ContentValues();
        c.put("Username", user);
        c.put("Password", password);
        return c;
    }

    /**
     * Asserts the transport result 10 and returns the same content, now holding the reply's fields
     * such as Result or ErrorCode.
     */
    private static ContentValues request(int command, ContentValues c) {
        assertEquals(10, AccountService.getInstance(context()).request(null, c, command));
        return c;
    }

    @Test
    public void createLoginAndChangePassword() throws Exception {
        startServer();
        AccountService.getInstance(context()).cancel();
        // The password contains & and <, which have meaning in XML, so the later logins test that
        // they survive the round trip exactly.
        ContentValues create = account("alice", "Fish&Chips<2");
        create.put("Email", "alice@example.org");
        assertEquals("0", request(1, create).getAsString("Result"));
        assertEquals("USERNAME_REPEAT", request(1, account("alice", "other")).getAsString("ErrorCode"));
        // Command 5 reports USERNAME_REPEAT for a taken name and Result 0 for a free one, without
        // needing a password.
        assertEquals("USERNAME_REPEAT", request(5, account("alice", "")).getAsString("ErrorCode"));
        assertEquals("0", request(5, account("bob", "")).getAsString("Result"));

        ContentValues login = request(2, account("alice", "Fish&Chips<2"));
        assertEquals("0", login.getAsString("Result"));
        assertEquals("alice@example.org", login.getAsString("Email"));
        assertEquals("PASSWORD_ERROR", request(2, account("alice", "wrong")).getAsString("ErrorCode"));
        assertEquals("USERNAME_NOT_EXIST", request(2, account("nobody", "x")).getAsString("ErrorCode"));

        ContentValues change = account("alice", "wrong");
        change.put("NewPassword", "Rock&Roll<88");
        // A wrong current password is refused; after a correct change only the new password logs
        // in.
        assertEquals("ORIGINAL_PASSWORD_ERROR", request(3, change).getAsString("ErrorCode"));
        change = account("alice", "Fish&Chips<2");
        change.put("NewPassword", "Rock&Roll<88");
        assertEquals("0", request(3, change).getAsString("Result"));
        assertEquals("0", request(2, account("alice", "Rock&Roll<88")).getAsString("Result"));
        assertEquals("PASSWORD_ERROR", request(2, account("alice", "Fish&Chips<2")).getAsString("ErrorCode"));
        // Command 4 returns the stored email when given only the user name.
        assertEquals("alice@example.org", request(4, account("alice", "")).getAsString("Email"));
    }

    @Test
    public void contactsUploadInPacketsAndDownloadByteForByte() throws Exception {
        startServer();
        ContentValues create = account("carol", "a<b&123");
        create.put("Email", "carol@example.org");
        request(1, create);

        StringBuilder vcf = new StringBuilder();
        // Appends numbered vCards until the text reaches 25000 characters; all of it is ASCII, so
        // the byte array has the same length.
        for (int i = 0; vcf.length() < 25000; i++) {
            vcf.append("BEGIN:VCARD\nVERSION:2.1\nN:Person").append(i).append("\nTEL:555").append(i).append("\nEND:VCARD\n");
        }
        byte[] bytes = vcf.toString().getBytes("UTF-8");
        File upload = new File(context().getCacheDir(), "upload.vcf");
        FileOutputStream out = new FileOutputStream(upload);
        out.write(bytes);
        out.close();

        ContentValues up = account("carol", "a<b&123");
        up.put("UploadFileName", upload.getPath());
        assertEquals(10, ContactService.getInstance(context()).request(null, up, 901));
        // A finished upload deletes the local file.
        assertFalse(upload.exists());

        assertEquals(10, ContactService.getInstance(context()).request(null, account("carol", "a<b&123"), 902));
        File down = new File(context().getFilesDir(), "jallaren_network_down.vcf");
        // The download is written to the app's files directory and must match the uploaded bytes
        // exactly.
        assertArrayEquals(bytes, Files.readAllBytes(down.toPath()));
    }

    @Test
    public void unparseablePacketRepliesEndTheUploadAsFailed() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the base URL.
        HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + fake.getAddress().getPort();
        fake.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            // The first request gets a 901 reply pointing UploadUrl at /up, and /up answers with
            // text that is not XML.
            String reply = ex.getRequestURI().getPath().equals("/up") ? "not xml"
                    : "<Response><Command>901</Command><UploadUrl>" + base + "/up</UploadUrl></Response>";
            // Replies go out through Security.ecrypt so the client's decrypt step yields the plain
            // text.
            byte[] out = Security.ecrypt(reply.getBytes("UTF-8"));
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        fake.start();
        Value.ContactServerURL = base + "/";
        File upload = new File(context().getCacheDir(), "upload.vcf");
        Files.write(upload.toPath(), "BEGIN:VCARD\nN:Dave\nEND:VCARD\n".getBytes("UTF-8"));
        ContentValues up = account("dave", "pw");
        up.put("UploadFileName", upload.getPath());
        AtomicInteger result = new AtomicInteger();
        // Runs on its own thread with a 10 second join, so a hang fails the test: result stays 0
        // and the assertion against 8 fails.
        Thread t = new Thread(() -> result.set(ContactService.getInstance(context()).request(null, up, 901)));
        t.start();
        t.join(10000);
        fake.stop(0);
        assertEquals(8, result.get());
        // The file is kept because the upload did not complete.
        assertTrue(upload.exists());
    }

    @Test
    public void wrongAccountGetsTheServersMessage() throws Exception {
        startServer();
        final List<Object> texts = new ArrayList<Object>();
        // Collects the text of every 12/27 message delivered on the main looper.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 12 && msg.arg1 == 27) {
                    texts.add(msg.obj);
                }
            }
        };
        assertEquals(10, ContactService.getInstance(context()).request(handler, account("mallory", "x"), 902));
        // Messages arrive asynchronously on the main looper, so the test waits until one has been
        // recorded.
        waitFor(() -> !texts.isEmpty());
        assertEquals("Wrong user name or password.", texts.get(0));
    }
}
