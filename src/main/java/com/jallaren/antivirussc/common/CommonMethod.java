/*
 * Static helpers with no state of their own: device ids from TelephonyManager, the UID and check
 * times in preferences, dialogs and handler messages for the screens, and the locale rule for the
 * request language. The UID goes through Preferences; isexpired and the daily check times go to
 * the "jallaren" SharedPreferences. Every messageDialog overload funnels into the six-argument
 * one, which builds and shows an AlertDialog at once, so callers must be on the UI thread with a
 * live activity.
 */
package com.jallaren.antivirussc.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.jallaren.antivirussc.NqUtil;
import com.jallaren.antivirussc.Preferences;
import com.jallaren.antivirussc.Value;
import com.jallaren.antivirussc15.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Helpers shared by the screens, services and the network layer.
 */
public class CommonMethod {
    public static void logDebug(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static String getIMEI(Context context) {
        String imei = telephony(context).getDeviceId();
        // getDeviceId returns null when the id is unavailable; the empty string lets callers put
        // it straight into a request.
        return imei == null ? "" : imei;
    }

    public static String getIMSI(Context context) {
        String imsi = telephony(context).getSubscriberId();
        return imsi == null ? "" : imsi;
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getUID(Context context) {
        return new Preferences(context).getUID();
    }

    /**
     * Stores what the server said of the user: IsExpired into the "jallaren" key "isexpired", and
     * the UID when one came back.
     */
    public static void saveUserAVInfo(Context context, ContentValues content) {
        SharedPreferences spf = context.getSharedPreferences("jallaren", Context.MODE_PRIVATE);
        // IsExpired is copied only when the reply has the key, so an earlier value survives a
        // reply without it.
        if (content.containsKey(Value.IsExpired)) {
            spf.edit().putString("isexpired", content.getAsString(Value.IsExpired)).commit();
        }
        String uid = content.getAsString(Value.UID);
        // A null or blank UID leaves the stored one in place; a real one is saved trimmed, so "
        // 123 " becomes "123".
        if (uid != null && uid.trim().length() > 0) {
            new Preferences(context).setUID(uid.trim());
        }
    }

    /** Builds the activity's progress dialog; cancelling it calls progressDialogExOnStop(). */
    public static ProgressDialog progressDlgCreate(final Activity activity, String text, Handler handler) {
        ProgressDialog dlg = new ProgressDialog(activity);
        dlg.setMessage(text);
        dlg.setIndeterminate(true);
        // Cancelable, so Back cancels it and the listener below tells a ProgDlgActivity to stop;
        // any other activity just loses the dialog.
        dlg.setCancelable(true);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (activity instanceof ProgDlgActivity) {
                    ((ProgDlgActivity) activity).progressDialogExOnStop();
                }
            }
        });
        return dlg;
    }

    public static void sendUserMessage(Handler handler, int code) {
        // obtainMessage takes a pooled Message with what set to code, and sendMessage queues it
        // for the handler's thread, so any thread may call this.
        handler.sendMessage(handler.obtainMessage(code));
    }

    public static void sendUserMessage(Handler handler, int code, int arg) {
        // The extra value travels in arg1; arg2 is 0.
        handler.sendMessage(handler.obtainMessage(code, arg, 0));
    }

    public static void messageDialog(Activity activity, String message, int titleId) {
        // With a null OK listener the button only dismisses the dialog.
        messageDialog(activity, message, titleId, null, null, null);
    }

    public static void messageDialog(Activity activity, int messageId, int titleId,
            DialogInterface.OnClickListener okListener, DialogInterface.OnKeyListener keyListener) {
        messageDialog(activity, activity.getString(messageId), titleId, okListener, null, keyListener);
    }

    public static void messageDialog(Activity activity, String message, int titleId,
            DialogInterface.OnClickListener okListener, DialogInterface.OnKeyListener keyListener) {
        messageDialog(activity, message, titleId, okListener, null, keyListener);
    }

    /** An OK button, a Cancel button when a cancel listener is given, and the key listener. */
    public static void messageDialog(Activity activity, String message, int titleId,
            DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener,
            DialogInterface.OnKeyListener keyListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(titleId);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.label_ok, okListener);
        // Cancel appears only when its listener is given; OK is always there.
        if (cancelListener != null) {
            builder.setNegativeButton(R.string.label_cancel, cancelListener);
        }
        if (keyListener != null) {
            builder.setOnKeyListener(keyListener);
        }
        builder.show();
    }

    public static void yesNoBtnDialogListen(Activity activity, DialogInterface.OnClickListener yes,
            DialogInterface.OnClickListener no, String message, int titleId) {
        // Not cancelable, so Back cannot dismiss it and the user must choose OK or Cancel.
        new AlertDialog.Builder(activity).setTitle(titleId).setMessage(message)
                .setPositiveButton(R.string.label_ok, yes).setNegativeButton(R.string.label_cancel, no)
                .setCancelable(false).show();
    }

    /** Closes the calling screen and ends the application's process. */
    public static void exitAntiVirus(Activity activity) {
        activity.finish();
        // finish only queues the close; killProcess then ends the whole process at once, with any
        // services and activities running in it.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static boolean isLocalSimpleChinese() {
        Locale locale = Locale.getDefault();
        // Matches language zh with country CN only, so zh_TW or plain zh count as not Simplified
        // Chinese.
        return Locale.CHINESE.getLanguage().equals(locale.getLanguage()) && "CN".equals(locale.getCountry());
    }

    /** The language code sent in requests: Value.SoftLanguage for Simplified Chinese, else English. */
    public static String getPlatformLanguage() {
        // The English code is the literal "1".
        return isLocalSimpleChinese() ? Value.SoftLanguage : "1";
    }

    public static void setLastDialyCheckTimeToCurrentTime(Context context) {
        // Stored as a yyyyMMddHHmmss string in the calendar's own time zone, so two stamps taken
        // in the same zone compare by plain string order.
        checkTimes(context).edit().putString("lastDialyCheck",
                NqUtil.getStringByCalendar(Calendar.getInstance())).commit();
    }

    public static void setNextDialyCheckTime(Context context, Calendar calendar) {
        checkTimes(context).edit().putString("nextDialyCheck", NqUtil.getStringByCalendar(calendar)).commit();
    }

    public static String getNextDialyCheckTime(Context context) {
        // An empty string means the time was never set.
        return checkTimes(context).getString("nextDialyCheck", "");
    }

    public static String getLastDialyCheckTime(Context context) {
        return checkTimes(context).getString("lastDialyCheck", "");
    }

    private static SharedPreferences checkTimes(Context context) {
        // The same "jallaren" file that saveUserAVInfo and BuyGameCard write to.
        return context.getSharedPreferences("jallaren", Context.MODE_PRIVATE);
    }
}
