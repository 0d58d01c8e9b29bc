/*
 * Hashes a string's UTF-8 bytes with MD5 or SHA-1 and returns the digest as lower-case hex, two
 * characters per byte, so MD5 gives 32 characters and SHA-1 gives 40. Either hash method returns
 * null if the text cannot be encoded.
 */
package cz.obrirel.stats.utils;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoUtils {
	private static final String LOGTAG = "CryptoUtils";
	
	public static String strToMD5(String str) {
		byte[] strBytes = null;
		try {
			strBytes = str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(LOGTAG, "Error in MD5: " + e.toString());
		}
		
		if (null == strBytes) {
			return null;
		} else {
			byte[] hash = null;
			try {
				MessageDigest digester = MessageDigest.getInstance("MD5");
				digester.update(strBytes, 0, strBytes.length);
				hash = digester.digest();
			} catch (NoSuchAlgorithmException e) {
				Log.e(LOGTAG, "Error in MD5: " + e.toString());
			}
			return toHex(hash);
		}
	}
	
	public static String strToSHA1(String str) {
		byte[] hash = null, strBytes = null;
		try {
			strBytes = str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(LOGTAG, "Error in MD5: " + e.toString());
		}
		
		if (null == strBytes) {
			return null;
		} else {
			try {
				MessageDigest digester = MessageDigest.getInstance("SHA-1");
				digester.update(strBytes, 0, strBytes.length);
				hash = digester.digest();
			} catch (NoSuchAlgorithmException e) {
				Log.e(LOGTAG, "Error in MD5: " + e.toString());
			}
			return toHex(hash);
		}
	}
	
	public static final String toHex (byte[] data) {
		StringBuffer sb = new StringBuffer();
		for (byte b : data) {
			// Masking with 0xff stops negative bytes from sign-extending, e.g. byte -1 becomes
			// "ff" instead of "ffffffff", and a single digit gets a leading zero, e.g. 10 becomes
			// "0a".
			String hex = Integer.toHexString (b & 0xff);
		    if (hex.length() == 1)
		    	sb.append('0');
		    
		    sb.append(hex);
		}
		return sb.toString();
	}
}
