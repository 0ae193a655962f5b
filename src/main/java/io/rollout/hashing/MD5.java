/*
 * Hashes the UTF-8 bytes of a text with MD5, either as the hex id that BUID uses or as an int made
 * from the first digest bytes.
 */
package io.rollout.hashing;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    private static final Charset utf8 = Charset.forName("UTF-8");

    private static byte[] digest(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes(utf8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to support MD5.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The first four bytes of the digest, big-endian.
     */
    public static int hashAsInt(String text) {
        // ByteBuffer reads big-endian by default, so a digest starting with a byte of 0x80 or more
        // gives a negative int.
        return ByteBuffer.wrap(digest(text)).getInt();
    }

    /**
     * The whole digest as 32 lowercase hex digits.
     */
    public static String hashAsHex(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : digest(text)) {
            // %02x keeps leading zeros and prints a negative byte in its unsigned form, so the
            // byte -1 becomes ff and 0x0a becomes 0a.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
