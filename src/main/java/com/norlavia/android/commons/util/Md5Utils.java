/*
 * Hashes a string with MD5 and returns lowercase hex, two characters per byte, so the result is
 * always 32 characters long.
 */
package com.norlavia.android.commons.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    public static String md5(String string) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(string.getBytes());
            byte[] hash = digest.digest();

            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // Masking makes the byte unsigned, so -1 yields "ff" rather than a sign-extended
                // "ffffffff".
                String digested = Integer.toHexString(0xff & b);

                // Pads single digits, e.g. 0x0a gives "a", which becomes "0a".
                while (digested.length() < 2) {
                    digested = "0" + digested;
                }

                sb.append(digested);
            }

            return sb.toString();

        } catch (NoSuchAlgorithmException e) {
            // Rethrown unchecked, so callers need no handling.
            throw new RuntimeException(e);
        }
    }
}
