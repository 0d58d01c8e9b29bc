/*
 * Hashes a string's UTF-8 bytes with MD5 or SHA-1 through MessageDigest and renders the digest as
 * lowercase hex via toHex, giving 32 characters for MD5 and 40 for SHA-1. If the UTF-8 encoding is
 * unavailable, null is returned and nothing is hashed.
 */
package cz.telsavan.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Provides simple cryptographic tools.
 *
 * @see MessageDigest
 */
public class CryptoUtils {
    private static final String LOGTAG = "CryptoUtils";

    public static String strToMD5(String str) {
        byte[] strBytes = null;
        try {
            strBytes = str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            android.util.Log.e(LOGTAG, "Error in MD5: " + e.toString());
        }

        if (strBytes == null) {
            return null;
        }

        byte[] hash = null;
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(strBytes, 0, strBytes.length);
            hash = digester.digest();
        } catch (NoSuchAlgorithmException e) {
            android.util.Log.e(LOGTAG, "Error in MD5: " + e.toString());
        }

        return toHex(hash);
    }

    public static String strToSHA1(String str) {
        byte[] strBytes = null;
        try {
            strBytes = str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            android.util.Log.e(LOGTAG, "Error in MD5: " + e.toString());
        }

        if (strBytes == null) {
            return null;
        }

        byte[] hash = null;
        try {
            MessageDigest digester = MessageDigest.getInstance("SHA-1");
            digester.update(strBytes, 0, strBytes.length);
            hash = digester.digest();
        } catch (NoSuchAlgorithmException e) {
            android.util.Log.e(LOGTAG, "Error in MD5: " + e.toString());
        }

        return toHex(hash);
    }

    public static final String toHex(byte[] data) {
        StringBuffer sb = new StringBuffer();
        for (byte b : data) {
            // Masking with 0xFF stops sign extension: byte -1 becomes 255 and prints as "ff"
            // instead of "ffffffff".
            String hex = Integer.toHexString(b & 0xFF);
            // Pads single digits so each byte takes two characters, e.g. 10 gives "a" and is
            // written as "0a".
            if (hex.length() == 1) {
                sb.append('0');
            }

            sb.append(hex);
        }
        return sb.toString();
    }

}
