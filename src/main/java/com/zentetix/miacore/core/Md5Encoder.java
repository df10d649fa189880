/*
 * Hashes the UTF-8 bytes of a string with MD5 from MessageDigest and writes the 16-byte digest as
 * 32 lowercase hex characters.
 */
package com.zentetix.miacore.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 hashes as lowercase hex text (cache keys, hashed passwords).
 */
public class Md5Encoder {

    public static String encode(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // String.valueOf makes a null input hash as the text "null" instead of throwing.
            return bytesToHexString(digest.digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff turns a negative byte such as -1 into 255, printed as "ff"; %02x
            // pads 10 to "0a".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
