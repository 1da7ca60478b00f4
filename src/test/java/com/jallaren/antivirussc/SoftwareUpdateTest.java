/*
 * Follows the app update from the main screen's menu and from ControlService's first-run and daily
 * checks against the StandIn server. Each test checks dialogs, stored preferences, the installer
 * request and the log. Tests change the server's app folder before opening the screen or starting
 * the service, because that folder decides what the server offers.
 */
package com.jallaren.antivirussc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.jallaren.antivirussc.common.CommonMethod;
import com.jallaren.antivirussc.services.ControlService;
import com.jallaren.antivirussc.softupdate.SoftwareUpdate;
import com.jallaren.antivirussc15.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Calendar;

public class SoftwareUpdateTest extends AppTestBase {

    /**
     * An activated type 2 user picks the update item, and SoftwareUpdate is built from the start
     * request the main screen made.
     */
    private static SoftwareUpdate openFromMenu() throws Exception {
        activated("2");
        AntiVirusMain main = Robolectric.buildActivity(AntiVirusMain.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.antivirus_main_menuitem_update));
        return Robolectric.buildActivity(SoftwareUpdate.class, nextStarted(SoftwareUpdate.class.getName(), false))
                .setup().get();
    }

    @Test
    public void newerPackageIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        startServer();
        openFromMenu();
        long size = new File(StandIn.dataDir, "app/2010050101.apk").length();
        // The offer states the server package's size in bytes, followed by B.
        AlertDialog offer = waitForAlert(str(R.string.text_version_may_update, size + "B"));
        assertEquals("1", prefs("jallaren").getString("softwareupdateneeded", ""));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent install = nextStarted(Intent.ACTION_VIEW, false);
        File apk = new File(context().getFilesDir(), "antivirus-2010050101.apk");
        assertEquals(Uri(apk), install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(size, apk.length());
        // After the package goes to the installer, both update flags should be back at 0.
        assertEquals("0", prefs("jallaren").getString("softwareupdateneeded", ""));
        assertEquals("0", prefs("jallaren").getString("appupdatenessary", ""));
    }

    /**
     * Builds the expected data string: the file scheme followed by the path, which is what
     * Uri.fromFile gives for a plain absolute path.
     */
    private static String Uri(File f) {
        return "file://" + f.getPath();
    }

    @Test
    public void upToDateVersionSaysSoAndReturnsToTheMainScreen() throws Exception {
        startServer();
        // Without the newer package, the client should be up to date; confirming must start the
        // main screen and finish this one.
        assertTrue(new File(StandIn.dataDir, "app/2010050101.apk").delete());
        SoftwareUpdate update = openFromMenu();
        AlertDialog dialog = waitForAlert(str(R.string.text_version_is_uptodate));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        nextStarted(AntiVirusMain.class.getName(), false);
        assertTrue(update.isFinishing());
    }

    @Test
    public void serverDownShowsTheMessage() throws Exception {
        serverDown();
        openFromMenu();
        // 27 is the event ServerProtocolTest sees when nothing listens; here it appears inside the
        // unprocessed-message text.
        waitForAlert(str(R.string.text_unprocess_message, 27));
    }

    private static ControlService startControlService() throws Exception {
        AntiVirusMain main = Robolectric.buildActivity(AntiVirusMain.class).setup().get();
        // Creating the main screen should start ControlService, and the service is built from that
        // same intent.
        Intent start = shadowOf(main).getNextStartedService();
        assertEquals(ControlService.class.getName(), start.getComponent().getClassName());
        return Robolectric.buildService(ControlService.class, start).create().startCommand(0, 1).get();
    }

    @Test
    public void firstRunStoresAForcedUpdateThatTheMainScreenEnforces() throws Exception {
        startServer();
        // A .forced file next to the package marks the update as forced. The first run must then
        // store both flags and the size, and clear IsFirstRun.
        assertTrue(new File(StandIn.dataDir, "app/2010050101.forced").createNewFile());
        activated("2");
        startControlService();
        waitFor(() -> "1".equals(prefs("jallaren").getString("appupdatenessary", "")));
        assertEquals("1", prefs("jallaren").getString("softwareupdateneeded", ""));
        long size = new File(StandIn.dataDir, "app/2010050101.apk").length();
        assertEquals(String.valueOf(size), prefs("jallaren").getString("appSize", ""));
        waitFor(() -> !prefs("jallaren").getBoolean("IsFirstRun", true));

        AntiVirusMain main = Robolectric.buildActivity(AntiVirusMain.class).setup().get();
        AlertDialog forced = waitForAlert(str(R.string.text_force_softupdate, size + "B"));
        forced.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    /**
     * A later run whose daily check is due: the service's first check comes a minute after start.
     * Returns the time just before the check ran.
     */
    private static Calendar runDueDailyCheck() throws Exception {
        // IsFirstRun is false and the next check time is yesterday, so a check is due; idleFor
        // moves the looper clock past the one-minute delay.
        prefs("jallaren").edit().putBoolean("IsFirstRun", false).commit();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        CommonMethod.setNextDialyCheckTime(context(), yesterday);
        startControlService();
        Calendar before = Calendar.getInstance();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        return before;
    }

    @Test
    public void dailyCheckAppliesTheNewerDatabase() throws Exception {
        startServer();
        runDueDailyCheck();
        waitFor(() -> "2010040101".equals(new Preferences(context()).getVirusDBVersion())
                && AntivirusTest.logTypes().contains(9));
    }

    @Test
    public void dailyCheckWithTheServerDownTriesAgainInSixHours() throws Exception {
        serverDown();
        Calendar before = runDueDailyCheck();
        before.add(Calendar.HOUR_OF_DAY, 6);
        // The times are compared as strings, which sort like times because getStringByCalendar
        // writes fixed-width digits, year first. The next check must fall between six hours after
        // before and six hours after now; for example, a before of 10:00 requires at least 16:00.
        waitFor(() -> CommonMethod.getNextDialyCheckTime(context()).compareTo(NqUtil.getStringByCalendar(before)) >= 0);
        Calendar sixHours = Calendar.getInstance();
        sixHours.add(Calendar.HOUR_OF_DAY, 6);
        String next = CommonMethod.getNextDialyCheckTime(context());
        assertTrue(next, next.compareTo(NqUtil.getStringByCalendar(sixHours)) <= 0);
        assertFalse(AntivirusTest.logTypes().contains(9));
    }

    @Test
    public void dailyCheckLeavesTheMainThreadFreeWhileTheServerIsSilent() throws Exception {
        // Port 0 picks a free port. The socket takes connections into its backlog but never
        // answers, so a request to it hangs.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            Value.AppServerURL = Value.UpdateServerURL = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            long start = System.currentTimeMillis();
            runDueDailyCheck();
            // The check must not block the main looper: runDueDailyCheck, including its 61 seconds
            // of idling, has to return within 20 real seconds.
            assertTrue(System.currentTimeMillis() - start < 20000);
        }
    }
}
