package cz.obrirel.auth.utils;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoUtils {

	private static final String LOGTAG = "CryptoUtils";

	/**
	 * Return password in string {@code str} encoded to MD5.
	 *
	 * @param str text to hash
	 * @return hex MD5 digest, or null when the text can't be encoded
	 */
	public static String strToMD5(String str) {
		byte[] bytes = null;

		try {
			bytes = str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(LOGTAG, "Error in MD5: " + e.toString());
		}

		if (bytes == null) {
			return null;
		}

		byte[] md5sum = null;

		try {
			MessageDigest digester = MessageDigest.getInstance("MD5");
			digester.update(bytes, 0, bytes.length);
			md5sum = digester.digest();
		} catch (NoSuchAlgorithmException e) {
			Log.e(LOGTAG, "Error in MD5: " + e.toString());
		}

		StringBuffer hexString = new StringBuffer();

		for (byte oneByte : md5sum) {
			String hex = Integer.toHexString(0xFF & (int) oneByte);

			if (hex.length() == 1) {
				hexString.append('0');
			}

			hexString.append(hex);
		}

		return hexString.toString();
	}

}
