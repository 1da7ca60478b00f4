/*
 * Runs as a started service that shares its state with other components through the "antilost"
 * preferences. onCreate marks it running, registers for preference changes and starts GPS updates.
 * Each onStartCommand first applies the lock flag and then runs at most one command from the
 * intent's extras. onDestroy undoes the registration, the location updates and the alarm before
 * clearing the running flag. A ringing alarm stops only when some component writes false to the
 * alarm key, which onSharedPreferenceChanged sees.
 */
package com.jallaren.antivirussc.antilost;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.jallaren.antivirussc15.R;

import org.json.JSONArray;

/**
 * Carries out the anti-lost commands that AntiLostReceiver hands on ("smstype"): 1 lock, 2 reply
 * with the position to "phonenum", 3 ring the alarm until "alarm" is cleared, 4 delete contacts
 * ("todel" names them, else all). "running" is true while it runs.
 */
public class AntiLostService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
    private SharedPreferences mPref;
    private MediaPlayer mPlayer;
    private AntiLostLocation mLocation;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mPref = getSharedPreferences("antilost", MODE_PRIVATE);
        // Written first so other components reading the same preferences can tell the service is
        // alive; onDestroy writes false.
        mPref.edit().putBoolean("running", true).commit();
        // The listener lets another component stop the alarm by writing alarm=false; onDestroy
        // unregisters it.
        mPref.registerOnSharedPreferenceChangeListener(this);
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mLocation = new AntiLostLocation((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE), lm,
                LocationManager.GPS_PROVIDER);
        try {
            // Asks for a GPS fix at most every 60000 ms (one minute) with no minimum distance;
            // mLocation receives the updates and replyLocation reads the position from it.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 0, mLocation);
        } catch (RuntimeException e) {
            // A missing GPS provider or permission throws here; the service keeps running without
            // fixes, and replyLocation can still fall back to cell info.
            Log.d("jallaren", "no location updates: " + e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts a sticky service; that maps to type 0, which
        // runs no command but still reshows the lock screen if lock was set earlier.
        int type = intent == null ? 0 : intent.getIntExtra("smstype", 0);
        // Once lock is true it stays true, since nothing in this class writes false, so every
        // later start of the service, of any type, relaunches AntiLostLock.
        if (type == 1 || mPref.getBoolean("lock", false)) {
            mPref.edit().putBoolean("lock", true).commit();
            Intent lock = new Intent(this, AntiLostLock.class);
            // NEW_TASK is needed to start an activity from a service context.
            lock.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(lock);
        }
        if (type == 2) {
            replyLocation(intent.getStringExtra("phonenum"));
        } else if (type == 3) {
            // The flag is stored before the sound starts, so a later write of false reaches
            // onSharedPreferenceChanged and stops it.
            mPref.edit().putBoolean("alarm", true).commit();
            startAlarm();
        } else if (type == 4) {
            deleteContacts(intent.getStringExtra("todel"));
        }
        // START_STICKY asks the system to recreate the service after it is killed, then calling
        // onStartCommand with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mPref.unregisterOnSharedPreferenceChangeListener(this);
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocation);
        // Releases the player so a looping alarm does not outlive the service.
        stopAlarm();
        mPref.edit().putBoolean("running", false).commit();
        super.onDestroy();
    }

    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        // Only a change of alarm to false stops the sound; a change to true, or of any other key,
        // is ignored.
        if ("alarm".equals(key) && !pref.getBoolean("alarm", false)) {
            stopAlarm();
        }
    }

    private void replyLocation(String number) {
        String text = null;
        // The GPS position is preferred, sent as text such as "Lat: 31.2 Lng: 121.5"; cell info in
        // JSON is the fallback, and with neither no SMS is sent.
        Location location = mLocation.getLocationCurrent();
        if (location != null) {
            text = "Lat: " + location.getLatitude() + " Lng: " + location.getLongitude();
        } else {
            JSONArray cells = mLocation.getCellInfoCurrent();
            if (cells != null) {
                text = cells.toString();
            }
        }
        // The reply is also skipped when the command carried no phone number.
        if (text != null && !TextUtils.isEmpty(number)) {
            SmsManager.getDefault().sendTextMessage(number, null, text, null, null);
        }
    }

    private void startAlarm() {
        // Keeps a second type 3 command from starting a second player over the first.
        if (mPlayer != null) {
            return;
        }
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Raises the music stream to its maximum before playing; flags 0 shows no volume UI.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        mPlayer = MediaPlayer.create(this, R.raw.antilost);
        // MediaPlayer.create returns null when the resource cannot be prepared, and then the alarm
        // stays silent.
        if (mPlayer != null) {
            mPlayer.setLooping(true);
            mPlayer.start();
        }
    }

    private void stopAlarm() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    /** Deletes the contacts named in the comma separated list, or all of them when it is empty. */
    private void deleteContacts(String names) {
        // A null, empty or blank list deletes every raw contact.
        if (TextUtils.isEmpty(names) || TextUtils.isEmpty(names.trim())) {
            getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, null, null);
            return;
        }
        // Splits on the ASCII and the full-width comma, so "A,B，C" yields three names; empty or
        // blank pieces are skipped.
        for (String name : names.split("[,\uff0c]")) {
            if (name.trim().length() > 0) {
                // With no % or _ in the name, LIKE matches the whole display name, ignoring ASCII
                // case in SQLite.
                getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI,
                        ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY + " LIKE ?", new String[] {name.trim()});
            }
        }
    }
}
