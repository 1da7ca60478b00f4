/*
 * Calls the network services from the test thread against the StandIn server. It checks the result
 * codes and the keys each request writes into its ContentValues. Requests that report progress get
 * handler, which copies each message into events; sawEvent looks for a net event (what 12, with
 * the event in arg1). waitFor idles the main looper so those messages are delivered.
 */
package com.jallaren.antivirussc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jallaren.antivirussc.net.appupdateservice.AppUpdateService;
import com.jallaren.antivirussc.net.appupdateservice.BackgroundAppUpdateService;
import com.jallaren.antivirussc.net.avservice.AVService;
import com.jallaren.antivirussc15.R;

import org.junit.Test;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer;

public class ServerProtocolTest extends AppTestBase {
    /**
     * handler fills this list while sawEvent scans it inside waitFor; because it is copy-on-write,
     * a scan can iterate while new messages are added.
     */
    private final List<Message> events = new CopyOnWriteArrayList<Message>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The looper recycles a message once handleMessage returns, so a copy is kept instead
            // of the original.
            events.add(Message.obtain(msg));
        }
    };

    private static ContentValues phone() {
        ContentValues c = new ContentValues();
        c.put("IMEI", "356938035643809");
        c.put("IMSI", "460001234567890");
        c.put("UID", "null");
        return c;
    }

    private boolean sawEvent(int arg1) {
        for (Message m : events) {
            if (m.what == 12 && m.arg1 == arg1) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void licencePartRefusesAndDailyCheckAsksForTheNewerDatabase() throws Exception {
        startServer();
        ContentValues c = phone();
        // Code 19 with a null handler returns 10. The refusal shows in IsExpired and UserType, and
        // Message1 must not stay in the values.
        assertEquals(10, AVService.getInstance(context()).request(19, null, c));
        assertEquals("Y", c.getAsString("IsExpired"));
        assertEquals("1", c.getAsString("UserType"));
        assertTrue("the refusal's message is handed on, not kept", !c.containsKey("Message1"));

        c = phone();
        // Code 16 compares ClientVersion with the server's database version: an older version gets
        // Y and the same version 2010040101 gets N.
        c.put("ClientVersion", "2010030801");
        assertEquals(10, AVService.getInstance(context()).request(16, null, c));
        assertEquals("Y", c.getAsString("IsNeedUpdate"));
        c = phone();
        c.put("ClientVersion", "2010040101");
        AVService.getInstance(context()).request(16, null, c);
        assertEquals("N", c.getAsString("IsNeedUpdate"));
    }

    @Test
    public void databaseUpdateAnswersWithItsKeysThenDownloadStoresTheZip() throws Exception {
        startServer();
        ContentValues c = phone();
        c.put("VirusVersion", "2010030801");
        // Code 11 answers 101 when a newer database exists and fills in its version and name. Code
        // 201 then downloads that file into the files folder; its length must equal AVDBSize, and
        // events 31, 21 and 22 must arrive. The current version gets 102 and no DownloadUrl.
        assertEquals(101, AVService.getInstance(context()).request(11, handler, c));
        assertEquals("2010040101", c.getAsString("AVDBVersion"));
        assertEquals("eus-2010040101.zip", c.getAsString("AVDBName"));
        assertEquals(10, AVService.getInstance(context()).request(201, handler, c));
        File zip = new File(context().getFilesDir(), "eus-2010040101.zip");
        assertEquals(Long.parseLong(c.getAsString("AVDBSize")), zip.length());
        assertEquals("1", c.getAsString("AVDBUpdateSuccess"));
        waitFor(() -> sawEvent(31) && sawEvent(21) && sawEvent(22));

        c = phone();
        c.put("VirusVersion", "2010040101");
        assertEquals(102, AVService.getInstance(context()).request(11, handler, c));
        assertTrue(!c.containsKey("DownloadUrl"));
    }

    @Test
    public void cardRechargeIsUnpaidUntilTheTestMarksTheCard() throws Exception {
        startServer();
        // Each request gets fresh values, so the second answer cannot reuse keys left by the
        // first.
        ContentValues c = phone();
        c.put("SerialNumber", "CARD-0001");
        assertEquals(10, AVService.getInstance(context()).request(2, null, c));
        assertEquals("0", c.getAsString("PaymentResult"));
        server.markCardPaid("CARD-0001");
        c = phone();
        c.put("SerialNumber", "CARD-0001");
        AVService.getInstance(context()).request(2, null, c);
        assertEquals("1", c.getAsString("PaymentResult"));
        assertEquals("2", c.getAsString("UserType"));
        assertEquals("N", c.getAsString("IsExpired"));
    }

    /** Runs an app update of the old client version until it reports the newer package (31). */
    private Thread appUpdateWaitingForTheUser(final ContentValues c, final AtomicInteger result) throws Exception {
        c.put("ClientVersion", "2009022001");
        // request blocks until next or cancel is called, so it runs on its own thread while
        // waitFor keeps the main looper delivering events until 31 arrives.
        Thread t = new Thread(() -> result.set(AppUpdateService.getInstance(context()).request(handler, c)));
        t.start();
        waitFor(() -> sawEvent(31));
        return t;
    }

    @Test
    public void appUpdateWaitsForNextThenDownloadsThePackage() throws Exception {
        startServer();
        final ContentValues c = phone();
        final AtomicInteger result = new AtomicInteger();
        Thread t = appUpdateWaitingForTheUser(c, result);
        assertEquals("10", c.getAsString("AppUpdateNecessary"));
        AppUpdateService.getInstance(context()).next();
        t.join(30000);
        assertEquals(10, result.get());
        waitFor(() -> sawEvent(21) && sawEvent(29) && sawEvent(22));
        File apk = new File(context().getFilesDir(), c.getAsString("AppUpdateFileName"));
        assertEquals(new File(StandIn.dataDir, "app/2010050101.apk").length(), apk.length());
        assertEquals("1", c.getAsString("AppUpdateSuccess"));

        // The list is cleared so the wait looks for a new event 31; cancel should then make the
        // blocked request return 16.
        events.clear();
        Thread t2 = appUpdateWaitingForTheUser(phone(), result);
        AppUpdateService.getInstance(context()).cancel();
        t2.join(30000);
        assertEquals(16, result.get());

        ContentValues bg = phone();
        bg.put("ClientVersion", "2009022001");
        // The background service takes no handler; it answers 7890 for an old version and 10 for
        // the current one.
        assertEquals(7890, BackgroundAppUpdateService.getInstance(context()).request(bg));
        bg = phone();
        bg.put("ClientVersion", "2010050101");
        assertEquals(10, BackgroundAppUpdateService.getInstance(context()).request(bg));
    }

    @Test
    public void serverDownGivesSendReceiveErrorAndNonXmlGivesParseError() throws Exception {
        serverDown();
        // With nothing listening, the request should return 8, and the first event should carry
        // the SEND_RECEIVE_ERROR text.
        assertEquals(8, AVService.getInstance(context()).request(19, handler, phone()));
        waitFor(() -> sawEvent(27));
        assertEquals(str(R.string.SEND_RECEIVE_ERROR), events.get(0).obj);

        startServer();
        // The services are pointed at the server's USER_PATH and APP_PATH instead, where the
        // answers should give 16 and 12.
        Value.AppServerURL = "http://127.0.0.1:" + server.port() + StandInServer.USER_PATH;
        assertEquals(16, AVService.getInstance(context()).request(19, null, phone()));
        Value.UpdateServerURL = "http://127.0.0.1:" + server.port() + StandInServer.APP_PATH;
        assertEquals(12, BackgroundAppUpdateService.getInstance(context()).request(phone()));
    }
}
