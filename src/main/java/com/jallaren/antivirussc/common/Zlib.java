/*
 * Extracts one file from a zip archive: ZipDecompress skips leading directory entries and copies
 * the first file entry's bytes to the destination through a 4 KB buffer, never reading later
 * entries.
 */
package com.jallaren.antivirussc.common;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks the single-file zips that the update server sends.
 */
public class Zlib {
    /** Writes the zip's first file entry to destPath. */
    public static void ZipDecompress(String zipPath, String destPath) throws Exception {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath));
        try {
            ZipEntry entry = in.getNextEntry();
            // Directory entries carry no data, so they are passed over until a file entry or the
            // end of the archive.
            while (entry != null && entry.isDirectory()) {
                entry = in.getNextEntry();
            }
            if (entry == null) {
                // The destination is opened only after this check, so an archive without a file
                // entry leaves no empty output file.
                throw new IOException("empty zip: " + zipPath);
            }
            OutputStream out = new FileOutputStream(destPath);
            try {
                // ZipInputStream.read returns -1 at the end of the current entry, so only this
                // entry's bytes are copied.
                copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
