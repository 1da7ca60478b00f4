package com.jallaren.antivirussc;

/**
 * The protocol's symmetric encoding of request and response bodies: each byte is XORed with a
 * repeating key. Both calls work in place and return the array they were given, and
 * decrypt(ecrypt(x)) is x.
 */
public class Security {
    private static final byte[] KEY = "JallaRen.AV.1.0".getBytes();

    public static byte[] ecrypt(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            data[i] ^= KEY[i % KEY.length];
        }
        return data;
    }

    public static byte[] decrypt(byte[] data) {
        return ecrypt(data);
    }
}
