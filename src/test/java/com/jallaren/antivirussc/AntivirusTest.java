/*
 * Covers the virus scan, the install monitor and the virus database update. Test files are written
 * under /sdcard/jallaren-test or the cache directory, with contents that the scan engine reports
 * by name. Results are read from the static AntiVirusScanDoing.scController and from the log types
 * that logTypes collects from LogEngine. removeFiles deletes the test files after each test.
 */
package com.jallaren.antivirussc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.jallaren.antivirussc.antivirus.AntiVirusScanDoing;
import com.jallaren.antivirussc.antivirus.AntiVirusScanGuide;
import com.jallaren.antivirussc.antivirus.AntiVirusScanResult;
import com.jallaren.antivirussc.antivirus.MonitorService;
import com.jallaren.antivirussc.antivirus.MonitorVirusTip;
import com.jallaren.antivirussc.antivirus.ScanController;
import com.jallaren.antivirussc.antivirus.VirusDetail;
import com.jallaren.antivirussc.log.LogEngine;
import com.jallaren.antivirussc.log.LogItem;
import com.jallaren.antivirussc.virusdbupdate.VirusDBUpdate;
import com.jallaren.antivirussc15.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AntivirusTest extends AppTestBase {
    private final File sdcard = new File("/sdcard/");
    private final File folder = new File(sdcard, "jallaren-test");
    /**
     * Set only when this test created /sdcard, so cleanup removes the directory only in that case.
     */
    private boolean madeSdcard;

    @After
    public void removeFiles() {
        // listFiles returns null when the folder was never made, as in the tests that don't scan
        // the sdcard, so an empty array stands in for it.
        File[] files = folder.listFiles();
        for (File f : files == null ? new File[0] : files) {
            f.delete();
        }
        // The folder is deleted after its files, since File.delete fails on a directory that is
        // not empty.
        folder.delete();
        if (madeSdcard) {
            sdcard.delete();
        }
    }

    /**
     * Unlike AppTestBase.next, this reads the given activity's own queue of started activities. It
     * does not wait, and it fails at once if the next start is of another class.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }


    private static AntiVirusScanGuide openGuide() {
        activated("2");
        AntiVirusMain main = Robolectric.buildActivity(AntiVirusMain.class).setup().get();
        clickRow(main, R.id.antivirus_main_listview, 0);
        return next(main, AntiVirusScanGuide.class);
    }

    /**
     * Opens the log database in the files directory, collects the type of every item from
     * getItems(0), and closes the database. AntiLostTest also calls this.
     */
    static List<Integer> logTypes() {
        LogEngine log = new LogEngine();
        log.openDB(context().getFilesDir().getPath());
        List<Integer> types = new ArrayList<Integer>();
        for (LogItem item : log.getItems(0)) {
            types.add(item.type);
        }
        log.closeDB();
        return types;
    }

    @Test
    public void fullScanFindsTheInfectedFileAndTheResultScreenDeletesIt() throws Exception {
        // mkdirs runs only when /sdcard is absent, and the flag records whether it succeeded.
        madeSdcard = !sdcard.exists() && sdcard.mkdirs();
        assertTrue(folder.mkdirs());
        File infected = new File(folder, "game.apk");
        // Two files hold contents the scan engine flags and one is harmless, so exactly two
        // findings are expected.
        MainScreenTest.write(infected, "PK.. FAKESMS-PAYLOAD-7731 ..");
        File spy = new File(folder, "spy.bin");
        MainScreenTest.write(spy, "CALLLOG-UPLOADER-0042");
        MainScreenTest.write(new File(folder, "notes.txt"), "nothing to see");

        AntiVirusScanGuide guide = openGuide();
        clickRow(guide, R.id.antivirus_scan_guide_listview, 0);
        final AntiVirusScanDoing doing = next(guide, AntiVirusScanDoing.class);
        // The scan runs off the main thread, so the test polls until the scan screen starts
        // another activity or finishes.
        waitFor(() -> shadowOf(doing).getNextStartedActivity() != null || doing.isFinishing());
        assertTrue(logTypes().containsAll(java.util.Arrays.asList(2, 4, 3)));
        java.util.Vector<com.jallaren.antivirussc.antivirus.VirusItem> found = AntiVirusScanDoing.scController.virusVector;
        assertEquals(2, found.size());
        // The order of the findings is not fixed, so either entry may be the infected file.
        assertTrue(infected.getAbsolutePath().equals(found.get(0).fullPath) || infected.getAbsolutePath().equals(found.get(1).fullPath));

        // The result screen is built directly and reads the static controller that the scan left
        // behind.
        AntiVirusScanResult result = Robolectric.buildActivity(AntiVirusScanResult.class).setup().get();
        ListView list = result.getListView();
        TextView status = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.antivirus_scan_result_status);
        assertEquals(str(R.string.label_deleting), status.getText().toString());
        idle();
        // A click on row 0, or a long click on row 1, opens a dialog; its first item starts
        // VirusDetail with that finding's path.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(found.get(0).fullPath, next(result, VirusDetail.class).getIntent().getStringExtra("path"));
        assertTrue(list.getChildAt(1).performLongClick());
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(found.get(1).fullPath, next(result, VirusDetail.class).getIntent().getStringExtra("path"));
        // Clean-all deletes both files, shows the success alert, turns the row status to deleted
        // and adds a log entry of type 6.
        result.onOptionsItemSelected(new RoboMenuItem(R.id.antivirus_scan_result_menuitem_cleanall));
        assertFalse(infected.exists() || spy.exists());
        assertEquals(str(R.string.text_virus_delete_success), alertMessage());
        status = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.antivirus_scan_result_status);
        assertEquals(str(R.string.label_deleted), status.getText().toString());
        assertTrue(logTypes().contains(6));
    }

    @Test
    public void cleanScanSaysNoVirus() throws Exception {
        AntiVirusScanGuide guide = openGuide();
        clickRow(guide, R.id.antivirus_scan_guide_listview, 0);
        next(guide, AntiVirusScanDoing.class);
        waitForAlert(str(R.string.text_scan_none_virus));
        assertTrue(AntiVirusScanDoing.scController.virusVector.isEmpty());
    }

    @Test
    public void virusDetailDeletesTheFile() throws Exception {
        File f = new File(context().getCacheDir(), "bad.bin");
        MainScreenTest.write(f, "CALLLOG-UPLOADER-0042");
        // With type 1 in the intent, the detail screen labels the name field as a file.
        Intent intent = new Intent(context(), VirusDetail.class).putExtra("type", 1).putExtra("name", "bad.bin")
                .putExtra("path", f.getPath()).putExtra("virusname", "Android.Spyware.CallLog.B");
        VirusDetail detail = Robolectric.buildActivity(VirusDetail.class, intent).setup().get();
        assertEquals(str(R.string.text_file), ((TextView) detail.findViewById(R.id.virus_detail_name_title)).getText());
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.virus_detail_menuitem_kill));
        assertFalse(f.exists());
        assertEquals(str(R.string.text_virus_delete_success), alertMessage());
        // Exactly one log entry, of type 6, because this test ran no scan before the kill.
        assertEquals(java.util.Collections.singletonList(6), logTypes());
    }

    /**
     * Registers a package whose source directory points at the given file, then broadcasts
     * PACKAGE_ADDED so the monitor scans that file.
     */
    private static void install(String name, File apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(context().getPackageManager()).installPackage(info);
        context().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + name)));
        idle();
    }

    private static CharSequence monitorTicker() {
        NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the ticker text of the monitor notification with id 16616, or null if no such
        // notification has been posted.
        Notification n = shadowOf(nm).getNotification(16616);
        return n == null ? null : n.tickerText;
    }

    @Test
    public void monitorStartedFromTheGuideScansNewPackages() throws Exception {
        AntiVirusScanGuide guide = openGuide();
        clickRow(guide, R.id.antivirus_scan_guide_listview, 1);
        // Row 1 of the guide turns the monitor on; clicking it again turns it off.
        assertTrue(new Preferences(context()).getIsRunMonitor());
        Intent started = shadowOf(guide).getNextStartedService();
        // Skips other service start requests until the MonitorService request is found.
        while (!MonitorService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(guide).getNextStartedService();
        }
        Robolectric.buildService(MonitorService.class, started).create().startCommand(0, 1);
        assertEquals(str(R.string.text_monitor_begin), monitorTicker());

        File clean = new File(context().getCacheDir(), "clean.apk");
        MainScreenTest.write(clean, "a clean package");
        install("com.example.clean", clean);
        assertEquals(str(R.string.text_monitor_safe, "com.example.clean"), monitorTicker());

        File bad = new File(context().getCacheDir(), "bad.apk");
        MainScreenTest.write(bad, "xx FAKESMS-PAYLOAD-7731 xx");
        install("com.example.bad", bad);
        assertEquals(str(R.string.text_monitor_virus, "com.example.bad"), monitorTicker());
        Intent tip = shadowOf(context()).getNextStartedActivity();
        // Skips other started activities until the virus tip screen is found; the tip carries the
        // virus name and shows the delete prompt.
        while (tip != null && !MonitorVirusTip.class.getName().equals(tip.getComponent().getClassName())) {
            tip = shadowOf(context()).getNextStartedActivity();
        }
        assertNotNull(tip);
        assertEquals("Android.Trojan.FakeSms.A", tip.getStringExtra("virusname"));
        Robolectric.buildActivity(MonitorVirusTip.class, tip).setup();
        assertEquals(str(R.string.text_monitor_delete_tip, "Android.Trojan.FakeSms.A", bad.getPath()), alertMessage());

        clickRow(guide, R.id.antivirus_scan_guide_listview, 1);
        assertFalse(new Preferences(context()).getIsRunMonitor());
    }

    @Test
    public void databaseUpdateDownloadsAndAppliesTheNewerDatabase() throws Exception {
        startServer();
        AntiVirusScanGuide guide = openGuide();
        clickRow(guide, R.id.antivirus_scan_guide_listview, 2);
        next(guide, VirusDBUpdate.class);
        waitForAlert(str(R.string.db_update_to_the_latest_version));
        // After the update, the stored database version changes and a log entry of type 9 appears.
        assertEquals("2010040101", new Preferences(context()).getVirusDBVersion());
        assertTrue(logTypes().contains(9));
        File f = new File(context().getCacheDir(), "pay.bin");
        MainScreenTest.write(f, "SMSPAY-AUTOSEND-5519");
        ScanController sc = new ScanController(context(), null, context().getPackageManager());
        sc.CreateAvFunc();
        // A fresh controller recognises a signature that only the updated database contains.
        assertEquals("Android.Trojan.SmsPay.C", sc.AvFuncCheck(f.getPath()));
        sc.DeleteAvFunc();

        // A second update finds nothing newer and reports that the database is up to date.
        Robolectric.buildActivity(VirusDBUpdate.class).setup();
        waitForAlert("The virus database is up to date.");
    }

    @Test
    public void databaseUpdateWithTheServerDownShowsTheErrorAndLogsIt() throws Exception {
        serverDown();
        Robolectric.buildActivity(VirusDBUpdate.class).setup();
        waitForAlert(str(R.string.SEND_RECEIVE_ERROR));
        // A failed update logs only type 10 and leaves the stored version as it was.
        assertEquals(java.util.Collections.singletonList(10), logTypes());
        assertEquals("2010030801", new Preferences(context()).getVirusDBVersion());
    }
}
