/*
 * Turns a string into its MD5 hash, written as hex text.
 */
package com.ralnevan.android.bahamut;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/**
	 * Lowercase hex MD5 of the string's UTF-8 bytes.
	 */
	public static String crypt(String str) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		StringBuilder sb = new StringBuilder();
		for (byte b : digest.digest(str.getBytes(StandardCharsets.UTF_8))) {
			// Each byte becomes two hex digits taken from its unsigned value, so -1 gives "ff" and
			// 10 gives "0a".
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
