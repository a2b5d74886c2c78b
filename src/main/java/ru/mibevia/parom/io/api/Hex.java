/*
 * Hashes strings and returns the digest as lowercase hex text. md5 hashes a single string. sha256
 * joins a collection of value lists and a trailing salt into one string, putting commas between
 * the items of lists that have several values, and hashes the result. Both methods encode text
 * with the platform default charset and rethrow a missing algorithm as a RuntimeException.
 */
package ru.mibevia.parom.io.api;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.List;

public class Hex {
    public static String md5(String value) {
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(value.getBytes());

            final byte[] digest = md.digest();

            final StringBuilder sb = new StringBuilder();
            for (byte aDigest : digest) {
                // The mask makes the byte unsigned: byte -1 becomes 255, giving "ff" instead of
                // "ffffffff".
                String h = Integer.toHexString(0xFF & aDigest);
                // Padding makes each byte exactly two characters wide: 0x0a gives "a" and becomes
                // "0a", so the MD5 text is always 32 characters.
                while (h.length() < 2) {
                    h = '0' + h;
                }
                sb.append(h);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static String sha256(Collection<List<String>> params, String salt) {
        final MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
        }

        final StringBuilder sb = new StringBuilder();
        // Entries are concatenated in the collection's iteration order with no separator between
        // them. For example, [["1"],["x","y"]] with salt "s" produces the input "1x,ys".
        for (List<String> value : params) {
            // A list with one value is appended as is; an empty list goes to implode and adds
            // nothing.
            if (value.size() == 1) {
                sb.append(value.get(0));
            } else {
                implode(sb, ",", value);
            }
        }
        sb.append(salt);

        sha.update(sb.toString().getBytes());
        final byte[] digest = sha.digest();

        final StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            final String h = Integer.toHexString(0xFF & b);
            if (h.length() == 1) {
                hex.append('0');
            }
            hex.append(h);
        }

        return hex.toString();
    }

    /**
     * The separator goes only between items, never after the last one: [a,b,c] becomes "a,b,c".
     */
    private static StringBuilder implode(StringBuilder sb, String separator, List<String> value) {
        final int size = value.size();
        for (int i = 0; i < size; ++i) {
            sb.append(value.get(i));
            if (i < size - 1) {
                sb.append(separator);
            }
        }
        return sb;
    }
}
