/*
 * Drives AntiVirusMain and the screens it opens, checking what users in each activation state see.
 * Each test stores its preferences, usually through activated, before calling launch, so the
 * screen reads that state while it is created. The log and virus database tests write their inputs
 * with LogEngine, write and hex before the code under test opens them.
 */
package com.jallaren.antivirussc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jallaren.antivirussc.antivirus.ScanController;
import com.jallaren.antivirussc.antivirus.FileUtils;
import com.jallaren.antivirussc.log.LogEngine;
import com.jallaren.antivirussc15.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;

public class MainScreenTest extends AppTestBase {
    /**
     * setup takes the activity through create, start and resume; idle then runs the work the
     * screen posted to the main looper, such as showing its prompt, so any alert is already
     * showing when this returns.
     */
    private static AntiVirusMain launch() {
        AntiVirusMain main = Robolectric.buildActivity(AntiVirusMain.class).setup().get();
        idle();
        return main;
    }

    private static View row(AntiVirusMain main, int position) {
        ListView list = (ListView) main.findViewById(R.id.antivirus_main_listview);
        return list.getAdapter().getView(position, null, list);
    }

    private static int titleColor(AntiVirusMain main, int position) {
        return ((TextView) row(main, position).findViewById(R.id.antivirus_main_item_title)).getCurrentTextColor();
    }

    private static String validity(AntiVirusMain main) {
        return ((TextView) main.findViewById(R.id.antivirus_main_valid)).getText().toString();
    }

    @Test
    public void newUserSeesRowsDisabledAndTheActivationPrompt() {
        // No activated call, so the preferences are empty: the first two rows should be grey, the
        // third white, the activation prompt should show and there should be no validity text.
        AntiVirusMain main = launch();
        assertEquals(Color.GRAY, titleColor(main, 0));
        assertEquals(Color.GRAY, titleColor(main, 1));
        assertEquals(Color.WHITE, titleColor(main, 2));
        assertEquals(str(R.string.text_activate_tip), alertMessage());
        assertEquals("", validity(main));
    }

    @Test
    public void activatedUserSeesRowsEnabledTheValidityLineAndTheCutVersion() {
        activated("2");
        // A ten-character version: the first row's note should show only its first eight
        // characters after a leading space, so "123456789A" becomes " 12345678".
        new Preferences(context()).setVirusDBVersion("123456789A");
        AntiVirusMain main = launch();
        assertEquals(Color.WHITE, titleColor(main, 0));
        assertEquals(Color.WHITE, titleColor(main, 1));
        assertEquals(str(R.string.text_user_valid_tip, "2030-01-01"), validity(main));
        assertEquals(" 12345678", ((TextView) row(main, 0).findViewById(R.id.antivirus_main_item_note)).getText());
        assertEquals(View.GONE, row(main, 1).findViewById(R.id.antivirus_main_item_note).getVisibility());
        assertEquals(null, latestAlert());
    }

    @Test
    public void validityLineFollowsTheUserType() {
        String[][] cases = {{"0", "N", str(R.string.text_user_valid_tip, "2030-01-01")},
                {"1", "N", str(R.string.text_user_outdate_tip)}, {"9", "N", str(R.string.text_user_outdate_tip)},
                {"2", "Y", str(R.string.text_user_outdate_tip)}};
        // Each round, activated resets the type, the date and an unexpired flag, and the next line
        // overrides the flag. Type 0 should count as valid, types 1 and 9 as out of date, and type
        // 2 as out of date once expired. Each case's type and flag form its failure message.
        for (String[] c : cases) {
            activated(c[0]);
            prefs("jallaren").edit().putString("isexpired", c[1]).commit();
            assertEquals(c[0] + c[1], c[2], validity(launch()));
        }
        // The loop ends on type 2 with flag Y, so this checks that an expired user sees the first
        // row greyed again.
        assertEquals(Color.GRAY, titleColor(launch(), 0));
    }

    @Test
    public void aboutShowsTheVersion() {
        activated("2");
        AntiVirusMain main = launch();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.antivirus_main_menuitem_about));
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView version = (TextView) about.findViewById(R.id.about_version_builder);
        assertEquals(str(R.string.text_about_version_build, "1.2.23.80", "12"), version.getText().toString());
    }

    @Test
    public void logScreenListsEntriesAndCleanEmptiesIt() {
        activated("2");
        LogEngine log = new LogEngine();
        log.openDB(context().getFilesDir().getPath());
        log.insertItem(2, "");
        log.insertItem(4, "Test.Virus");
        log.insertItem(11, "");
        // The database is closed before launch, so the Log screen must read these entries from the
        // files folder itself.
        log.closeDB();
        AntiVirusMain main = launch();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.antivirus_main_menuitem_log));
        com.jallaren.antivirussc.log.Log screen = Robolectric.buildActivity(com.jallaren.antivirussc.log.Log.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = screen.getListView();
        // Newest first: type 11 was inserted last and heads the list, and type 2 ends it.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(str(R.string.text_log_antilost_on), rowText(list, 0));
        assertEquals(str(R.string.text_log_virus_found, "Test.Virus"), rowText(list, 1));
        assertEquals(str(R.string.text_log_scan_begin), rowText(list, 2));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.log_menuitem_clean));
        // After the clean, the list shows one placeholder row; reopening the table below shows
        // that the entries themselves are gone.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(str(R.string.text_log_none), rowText(list, 0));
        log.openDB(context().getFilesDir().getPath());
        assertTrue(log.getItems(1).isEmpty());
        log.closeDB();
    }

    private static String rowText(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.log_name)).getText().toString();
    }

    @Test
    public void shippedDatabaseFindsItsSignatureAndTakesAnUpdate() throws Exception {
        File infected = new File(context().getCacheDir(), "infected.bin");
        write(infected, "xx JALLAREN-EUS-TEST-SIGNATURE yy");
        File other = new File(context().getCacheDir(), "other.bin");
        write(other, "SMSPAY-AUTOSEND-5519");
        // CreateAvFunc loads the database and returns 0 on success. AvFuncCheck gives the matched
        // virus name, or null when nothing matches.
        ScanController sc = new ScanController(context(), null, context().getPackageManager());
        assertEquals(0, sc.CreateAvFunc());
        assertEquals("Test.Signature.Eus", sc.AvFuncCheck(infected.getPath()));
        assertEquals(null, sc.AvFuncCheck(other.getPath()));
        sc.DeleteAvFunc();

        File update = new File(FileUtils.updateVirusDbFilePath(context()));
        // An update line is a virus name, a colon and the signature bytes in hex. The database is
        // deleted first and created again afterwards, so the check runs on the reloaded database,
        // which should hold both the new signature and the shipped one.
        write(update, "Android.Trojan.SmsPay.C:" + hex("SMSPAY-AUTOSEND-5519") + "\n");
        assertEquals(0, ScanController.UpdateVirusDB(context(), update.getPath(), "2010040101"));
        assertEquals("2010040101", new Preferences(context()).getVirusDBVersion());
        sc.CreateAvFunc();
        assertEquals("Android.Trojan.SmsPay.C", sc.AvFuncCheck(other.getPath()));
        assertEquals("Test.Signature.Eus", sc.AvFuncCheck(infected.getPath()));
        sc.DeleteAvFunc();

        // A line without the name and colon must make the update fail and leave the stored version
        // at the last good one.
        write(update, "not a signature line\n");
        assertTrue(ScanController.UpdateVirusDB(context(), update.getPath(), "2010050101") != 0);
        assertEquals("2010040101", new Preferences(context()).getVirusDBVersion());
    }

    static void write(File f, String text) throws Exception {
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }

    /**
     * Writes two lowercase hex digits for each byte of the default-charset encoding, so "AB"
     * becomes "4142".
     */
    static String hex(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes()) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
