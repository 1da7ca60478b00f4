package com.jallaren.antivirussc;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class NqUtil {
    /** The proxy of the current APN, or null when it has none. */
    @SuppressWarnings("deprecation")
    public static Proxy getApnProxy(Context context) {
        String host = android.net.Proxy.getHost(context);
        int port = android.net.Proxy.getPort(context);
        if (TextUtils.isEmpty(host) || port <= 0) {
            return null;
        }
        return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port));
    }

    /** A time stamp that sorts as the time does. */
    public static String getStringByCalendar(Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    /** Opens the system installer on the package file. */
    public static void installPackage(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
