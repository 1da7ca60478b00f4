/*
 * Hashes text with SHA-1 and writes the 20-byte digest as 40 lowercase hex characters. Both
 * checked exceptions are rethrown as IllegalStateException.
 */
package com.jallaren.antivirussc;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1Util {
    /** Lowercase hex SHA-1 of the text's UTF-8 bytes. */
    public static String hex_sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff keeps negative bytes positive, so a byte of -1 prints as ff
                // and not as a sign-extended value.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
