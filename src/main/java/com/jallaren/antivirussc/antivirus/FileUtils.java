/*
 * Gives the paths of the working, recover and update copies of the virus database, all in the
 * files folder, and seeds the working copy from the raw resource. The existence check comes first,
 * so an eus.db already in place is not overwritten by the shipped one.
 */
package com.jallaren.antivirussc.antivirus;

import android.content.Context;

import com.jallaren.antivirussc15.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where the virus database files live, all under the app's files folder.
 */
public class FileUtils {
    /** Copies the shipped database (res/raw/eus) into place, only when none is there yet. */
    public static void copyVirusDb(Context context) throws IOException {
        File db = new File(virusDbFilePath(context));
        // A later call after a successful copy returns here without opening the resource.
        if (db.exists()) {
            return;
        }
        InputStream in = context.getResources().openRawResource(R.raw.eus);
        OutputStream out = new FileOutputStream(db);
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    public static String virusDbFilePath(Context context) {
        return new File(context.getFilesDir(), "eus.db").getPath();
    }

    public static String recoverDbFilePath(Context context) {
        return new File(context.getFilesDir(), "eus_recover.db").getPath();
    }

    public static String updateVirusDbFilePath(Context context) {
        return new File(context.getFilesDir(), "eus_update.db").getPath();
    }

    public static boolean DeleteFile(String path) {
        File file = new File(path);
        // Returns false both when the file is absent and when the delete fails.
        return file.exists() && file.delete();
    }
}
