/*
 * Tests the anti-theft feature: the guide and password screens, the on/off switch, and SMS
 * commands. Commands arrive as SMS_RECEIVED broadcasts that carry hand-built PDUs. The receiver
 * turns a valid command into a start request for AntiLostService. nextServiceStart takes that
 * request from the shadow queue, and the service does its work only when a test passes the request
 * to run(). Shared state lives in the "antilost" preferences (first, password, start, running,
 * lock, alarm); password() seeds these so the guide is skipped.
 */
package com.jallaren.antivirussc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.widget.EditText;

import com.jallaren.antivirussc.antilost.AntiLostGuide;
import com.jallaren.antivirussc.antilost.AntiLostLock;
import com.jallaren.antivirussc.antilost.AntiLostPassword;
import com.jallaren.antivirussc.antilost.AntiLostService;
import com.jallaren.antivirussc.antilost.AntiLostSetPassword;
import com.jallaren.antivirussc.antilost.AntiLostSwitch;
import com.jallaren.antivirussc15.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

public class AntiLostTest extends AppTestBase {

    /** The next AntiLostService start request, or null when there is none. */
    private static Intent nextServiceStart() {
        // Drains the shadow start queue and drops requests for other services. Each entry is
        // consumed, so a second call does not see the same request again.
        Intent intent;
        while ((intent = shadowOf(context()).getNextStartedService()) != null) {
            if (AntiLostService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private static ServiceController<AntiLostService> run(Intent start) {
        // Creates the service and delivers onStartCommand with flags 0 and start id 1. The
        // controller is returned so a test can destroy the service later.
        return Robolectric.buildService(AntiLostService.class, start).create().startCommand(0, 1);
    }

    private static void click(Activity a, int id) {
        // Idling after the click lets posted work, such as dialogs and activity starts, run before
        // the test asserts.
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * Only sets the text; nothing runs until a later click.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }


    private static AntiVirusMain main() {
        return Robolectric.buildActivity(AntiVirusMain.class).setup().get();
    }

    /**
     * Marking first as false, together with a stored password, makes the anti-theft row skip the
     * guide, as the switch test relies on.
     */
    private static void password(String pwd) {
        prefs("antilost").edit().putBoolean("first", false).putString("password", pwd).commit();
    }

    /** An SMS-DELIVER PDU from the number, its text in UCS-2. */
    static byte[] pdu(String from, String text) throws Exception {
        // Writes the PDU fields in a fixed order; the sender's address and the message body are
        // the only parts that vary.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);
        out.write(0x04);
        // Writes the count of digits, not of bytes: 11 for "13800138000".
        out.write(from.length());
        out.write(0x81);
        // Digits are packed two per byte with each pair swapped, and an odd count is padded with
        // F. "13800138000" becomes "13800138000F", so the first byte is parseInt("31", 16), which
        // is 0x31.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        out.write(0x00);
        out.write(0x08);
        out.write(new byte[] {0x62, 0x21, 0x61, 0x21, 0x43, 0x05, 0x00});
        // The body is UTF-16BE with its byte count in front: "*123456*lock" has 12 characters,
        // which gives 24.
        byte[] body = text.getBytes("UTF-16BE");
        out.write(body.length);
        out.write(body);
        return out.toByteArray();
    }

    private static void sms(String from, String text) throws Exception {
        // Sends the broadcast in the shape the receiver reads, a "pdus" array with one PDU, then
        // idles so the receiver runs.
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] {pdu(from, text)});
        context().sendBroadcast(intent);
        idle();
    }

    @Test
    public void firstEntryLeadsThroughTheGuideAndSetPasswordToTheSwitch() throws Exception {
        // Passes the activation check so that row 1 opens the anti-theft screens.
        activated("2");
        AntiVirusMain main = main();
        clickRow(main, R.id.antivirus_main_listview, 1);
        AntiLostGuide guide = next(AntiLostGuide.class);
        click(guide, R.id.antilost_guide_start);
        AntiLostSetPassword set = next(AntiLostSetPassword.class);
        type(set, R.id.antilost_setpassword_pwdnew, "123456");
        type(set, R.id.antilost_setpassword_pwdcfm, "654321");
        click(set, R.id.antilost_setpassword_ok);
        // The checks run in order: confirmation mismatch first, then the six-to-ten length rule
        // ("12345" has five digits), then the empty case.
        assertEquals(str(R.string.text_antilost_setpassword_diff), alertMessage());
        type(set, R.id.antilost_setpassword_pwdnew, "12345");
        type(set, R.id.antilost_setpassword_pwdcfm, "12345");
        click(set, R.id.antilost_setpassword_ok);
        assertEquals(str(R.string.text_six_to_ten_number), alertMessage());
        // Only the new field is cleared and the confirm field still holds "12345", yet the
        // empty-password message wins and nothing is stored.
        type(set, R.id.antilost_setpassword_pwdnew, "");
        click(set, R.id.antilost_setpassword_ok);
        assertEquals(str(R.string.text_set_pwd_for_antilost), alertMessage());
        assertEquals("", prefs("antilost").getString("password", ""));
        type(set, R.id.antilost_setpassword_pwdnew, "123456");
        type(set, R.id.antilost_setpassword_pwdcfm, "123456");
        click(set, R.id.antilost_setpassword_ok);
        assertEquals("123456", prefs("antilost").getString("password", ""));
        next(AntiLostSwitch.class);
    }

    @Test
    public void switchOnRunsTheServiceAndTheMainScreenThenAsksForThePassword() throws Exception {
        activated("2");
        password("123456");
        AntiVirusMain main = main();
        clickRow(main, R.id.antivirus_main_listview, 1);
        AntiLostSwitch sw = next(AntiLostSwitch.class);
        clickRow(sw, R.id.antilost_switch_listview, 0);
        assertTrue(prefs("antilost").getBoolean("start", false));
        // A log entry of type 11 appears after switching on; switching off adds type 12.
        assertTrue(AntivirusTest.logTypes().contains(11));
        ServiceController<AntiLostService> service = run(nextServiceStart());
        // The running flag is set by the service itself, so it is true only after run().
        assertTrue(prefs("antilost").getBoolean("running", false));

        // With anti-theft switched on, the same row now asks for the password before showing the
        // switch.
        clickRow(main, R.id.antivirus_main_listview, 1);
        AntiLostPassword pwd = next(AntiLostPassword.class);
        type(pwd, R.id.antilost_password_pwd, "999999");
        click(pwd, R.id.antilost_password_ok);
        assertEquals(str(R.string.text_antilost_pwd_wrong), alertMessage());
        type(pwd, R.id.antilost_password_pwd, "123456");
        click(pwd, R.id.antilost_password_ok);
        sw = next(AntiLostSwitch.class);

        clickRow(sw, R.id.antilost_switch_listview, 0);
        assertFalse(prefs("antilost").getBoolean("start", true));
        assertTrue(AntivirusTest.logTypes().contains(12));
        // Destroying the service clears the running flag.
        service.destroy();
        assertFalse(prefs("antilost").getBoolean("running", true));
    }

    @Test
    public void lockSmsLocksThePhoneUntilTheRightPassword() throws Exception {
        password("123456");
        // A command with the wrong password starts no service.
        sms("13800138000", "*999999*lock");
        assertNull(nextServiceStart());
        // The command is still accepted with a fullwidth asterisk at the start and the command
        // word in upper case; it reaches the service as smstype 1.
        sms("13800138000", "\uff0a123456*LOCK");
        Intent start = nextServiceStart();
        assertEquals(1, start.getIntExtra("smstype", 0));
        run(start);
        assertTrue(prefs("antilost").getBoolean("lock", false));
        // Running the lock command starts AntiLostLock. A wrong unlock password keeps lock true;
        // the right one clears it and finishes the screen.
        AntiLostLock lock = next(AntiLostLock.class);
        type(lock, R.id.antilost_lock_password, "111111");
        click(lock, R.id.antilost_lock_ok);
        assertTrue(prefs("antilost").getBoolean("lock", false));
        type(lock, R.id.antilost_lock_password, "123456");
        click(lock, R.id.antilost_lock_ok);
        assertFalse(prefs("antilost").getBoolean("lock", true));
        assertTrue(lock.isFinishing());
    }

    @Test
    public void locateRepliesWithThePosition() throws Exception {
        password("123456");
        // Gives the GPS provider a last-known fix, and the service replies to the sender with it
        // formatted as "Lat: 39.9 Lng: 116.4".
        Location where = new Location(LocationManager.GPS_PROVIDER);
        where.setLatitude(39.9);
        where.setLongitude(116.4);
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, where);
        sms("13800138000", "*123456*locate");
        run(nextServiceStart());
        ShadowSmsManager.TextSmsParams sent = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("13800138000", sent.getDestinationAddress());
        assertEquals("Lat: 39.9 Lng: 116.4", sent.getText());
    }

    @Test
    public void locateWithoutAFixOnACdmaNetworkSendsNothing() throws Exception {
        password("123456");
        TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        // No GPS fix is set and the cell location is CDMA. The test checks that no SMS is sent by
        // comparing the last sent message by identity with the one from before.
        shadowOf(tm).setCellLocation(new CdmaCellLocation());
        ShadowSmsManager sent = shadowOf(android.telephony.SmsManager.getDefault());
        ShadowSmsManager.TextSmsParams before = sent.getLastSentTextMessageParams();
        sms("13800138000", "*123456*locate");
        run(nextServiceStart());
        assertSame(before, sent.getLastSentTextMessageParams());
    }

    @Test
    public void alarmRingsUntilThePasswordScreenClearsIt() throws Exception {
        // Makes every media source report a 1000 ms duration with no preparation delay, so the
        // alarm player can prepare and start under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        password("123456");
        sms("13800138000", "*123456*alarm");
        AntiLostService service = run(nextServiceStart()).get();
        assertTrue(prefs("antilost").getBoolean("alarm", false));
        // The player is reached through the private mPlayer field by reflection, because the
        // service does not expose it.
        Field f = AntiLostService.class.getDeclaredField("mPlayer");
        f.setAccessible(true);
        MediaPlayer player = (MediaPlayer) f.get(service);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());

        AntiLostPassword pwd = Robolectric.buildActivity(AntiLostPassword.class).setup().get();
        type(pwd, R.id.antilost_password_pwd, "123456");
        click(pwd, R.id.antilost_password_ok);
        // Entering the right password on AntiLostPassword releases the player (its state becomes
        // END) and clears the field.
        assertNull(f.get(service));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void deleteRemovesTheNamedContact() throws Exception {
        password("123456");
        sms("13800138000", "*123456*delete alice");
        Intent start = nextServiceStart();
        // The name reaches the service as the todel extra; trim() allows for surrounding spaces
        // left from the command text.
        assertEquals("alice", start.getStringExtra("todel").trim());
        run(start);
        ShadowContentResolver.DeleteStatement delete =
                shadowOf(context().getContentResolver()).getDeleteStatements().get(0);
        assertEquals(ContactsContract.RawContacts.CONTENT_URI, delete.getUri());
        // The deletion targets RawContacts, with the contact name as the first selection argument.
        assertEquals("alice", delete.getSelectionArgs()[0]);
    }

    @Test
    public void bootStartsTheServiceWhenAntiLostIsOn() {
        // On boot the service starts only when the start preference is true; with it unset,
        // nothing is queued.
        context().sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
        idle();
        assertNull(nextServiceStart());
        prefs("antilost").edit().putBoolean("start", true).commit();
        context().sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
        idle();
        assertNotNull(nextServiceStart());
    }
}
