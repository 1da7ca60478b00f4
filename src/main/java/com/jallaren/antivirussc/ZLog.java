/*
 * Lazily created singleton that appends text or raw bytes, each followed by a newline, to a log
 * file through a shared static stream. The constructor switches file logging off before the branch
 * that would open a file. So output stays null, and each write skips the file yet still returns
 * true. The static write methods are synchronized on the class, so their writes do not interleave.
 */
package com.jallaren.antivirussc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * log file class
 */
public class ZLog {
    private boolean mOutputLog = true;

    private ZLog() {
        // file logging is switched off
        mOutputLog = false;
        if (mOutputLog) {
            // When enabled, picks the first unused name among 1.txt, 2.txt and so on under
            // /sdcard.
            int i = 1;
            String name;
            while (true) {
                name = "/sdcard/" + i + ".txt";
                logfile = new File(name);
                if (!logfile.exists()) {
                    break;
                }
                i++;
            }
            try {
                logfile.createNewFile();
                output = new FileOutputStream(logfile);
            } catch (Exception ex) {
            }
            if (output == null) {
                android.util.Log.d("log", "create file error   ");
            }
        }
    }

    public static ZLog log = null;
    public static FileOutputStream output = null;
    public static File logfile = null;

    public static synchronized ZLog getInstance() {
        if (log == null) {
            log = new ZLog();
        }
        return log;
    }

    /**
     * Returns false only when the write throws.
     */
    public static synchronized boolean writeLog(String content) {
        getInstance();
        try {
            if (output != null) {
                output.write(content.getBytes());
                output.write("\n".getBytes());
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    public static synchronized boolean writeLog(byte[] content) {
        getInstance();
        try {
            if (output != null) {
                output.write(content);
                output.write("\n".getBytes());
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    public static void destroy() {
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

}
