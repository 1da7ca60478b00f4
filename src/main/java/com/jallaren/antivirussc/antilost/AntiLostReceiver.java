/*
 * Reacts to boot completion and to incoming SMS for the anti-theft feature. After boot it starts
 * AntiLostService if either the "start" or the "lock" preference is set. For SMS, and only when a
 * password is stored, each message body is lowercased, trimmed and matched against commands of the
 * form star, password, star, keyword, where each star may be half-width or full-width. A match
 * starts AntiLostService with the sender number and a "smstype" code: 1 lock, 2 locate, 3 alarm, 4
 * delete. A delete command also passes the text after its prefix as "todel".
 */
package com.jallaren.antivirussc.antilost;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.gsm.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

public class AntiLostReceiver extends BroadcastReceiver
{
    public static final String StarS = "*"; // 半角

    public static final String StarB = "＊"; // 全角

    private static final String ACT_BOOT = "android.intent.action.BOOT_COMPLETED";

    private static final String ACT_SMS_REC = "android.provider.Telephony.SMS_RECEIVED";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String textLock1;
        String textLock2;
        String textLock3;
        String textLock4;

        String textLocation1;
        String textLocation2;
        String textLocation3;
        String textLocation4;

        String textAlarm1;
        String textAlarm2;
        String textAlarm3;
        String textAlarm4;

        String textDelete1;
        String textDelete2;
        String textDelete3;
        String textDelete4;

        SharedPreferences spf = context.getSharedPreferences("antilost", Context.MODE_PRIVATE);
        String password = spf.getString("password", "");

        // Four variants per command cover every mix of half-width and full-width stars. For
        // example, password "123456" gives "*123456*lock", "*123456＊lock", "＊123456*lock" and
        // "＊123456＊lock".
        textLock1 = StarS + password + StarS + "lock";
        textLock2 = StarS + password + StarB + "lock";
        textLock3 = StarB + password + StarS + "lock";
        textLock4 = StarB + password + StarB + "lock";

        textLocation1 = StarS + password + StarS + "locate";
        textLocation2 = StarS + password + StarB + "locate";
        textLocation3 = StarB + password + StarS + "locate";
        textLocation4 = StarB + password + StarB + "locate";

        textAlarm1 = StarS + password + StarS + "alarm";
        textAlarm2 = StarS + password + StarB + "alarm";
        textAlarm3 = StarB + password + StarS + "alarm";
        textAlarm4 = StarB + password + StarB + "alarm";

        textDelete1 = StarS + password + StarS + "delete";
        textDelete2 = StarS + password + StarB + "delete";
        textDelete3 = StarB + password + StarS + "delete";
        textDelete4 = StarB + password + StarB + "delete";

        String action = intent.getAction();

        if (action.equals(ACT_BOOT))
        {
            // 手机重启
            if (spf.getBoolean("start", false) || spf.getBoolean("lock", false))
            {
                // 防盗开启
                context.startService(new Intent(context, AntiLostService.class));
            }
        }
        else if (action.equals(ACT_SMS_REC) && !TextUtils.isEmpty(password))
        {
            // 收到短信
            Bundle bundle = intent.getExtras();

            // Any failure here, such as missing extras or a malformed PDU, is logged and stops
            // processing of the remaining PDUs.
            try
            {
                Object[] pdus = (Object[]) bundle.get("pdus");

                // Each PDU is parsed and matched on its own; commands are not assembled across
                // parts.
                for (int i = 0; i < pdus.length; i++)
                {
                    SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    // Lowercasing makes the keyword case-insensitive, e.g. "*123456*LOCK" matches,
                    // and trimming drops surrounding whitespace.
                    String text = msg.getDisplayMessageBody().toLowerCase().trim();
                    String number = msg.getDisplayOriginatingAddress();

                    if (!TextUtils.isEmpty(text))
                    {
                        // A fresh intent is built for each part and carries the sender number. It
                        // is only sent when one of the commands matches.
                        Intent in = new Intent(context, AntiLostService.class);
                        in.putExtra("phonenum", number);

                        if (text.equals(textLock1) || text.equals(textLock2) || text.equals(textLock3)
                                || text.equals(textLock4))
                        {
                            Log.d("sms", "2");
                            in.putExtra("smstype", 1);
                            context.startService(in);
                        }
                        else if (text.equals(textLocation1) || text.equals(textLocation2) || text.equals(textLocation3)
                                || text.equals(textLocation4))
                        {
                            Log.d("sms", "3");
                            in.putExtra("smstype", 2);
                            context.startService(in);
                        }
                        else if (text.equals(textAlarm1) || text.equals(textAlarm2) || text.equals(textAlarm3)
                                || text.equals(textAlarm4))
                        {
                            Log.d("sms", "4");
                            in.putExtra("smstype", 3);
                            context.startService(in);
                        }
                        else if (text.startsWith(textDelete1) || text.startsWith(textDelete2)
                                || text.startsWith(textDelete3) || text.startsWith(textDelete4))
                        {
                            Log.d("sms", "5");
                            in.putExtra("smstype", 4);
                            // Both star characters are single chars, so all four delete prefixes
                            // have the same length, and cutting at textDelete1.length() works for
                            // any variant. For example, "*123456*deletetom" yields "tom".
                            String content = text.substring(textDelete1.length());
                            in.putExtra("todel", content); // 待删除联系人
                            context.startService(in);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                Log.d("jallaren", "Fail to receive SMS:", e);
            }
        }
    }
}
