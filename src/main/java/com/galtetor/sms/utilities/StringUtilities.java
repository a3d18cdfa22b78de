/*
 * Two static string helpers: a digits-only check and an MD5 hex digest.
 */
package com.galtetor.sms.utilities;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtilities {

	/**
	 * True for a non-empty string of the digits 0 to 9 only.
	 */
	public static boolean isNumeric(String str) {
		return str != null && str.matches("[0-9]+");
	}

	/**
	 * The md5 of the string's UTF-8 bytes as 32 lower-case hex digits.
	 */
	public static String md5(String str) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(str.getBytes(StandardCharsets.UTF_8));
			// Signum 1 keeps the number positive whatever the first byte is, and %032x puts back
			// leading zeros, so a hash whose first byte is 0x0a still gives 32 digits, starting
			// with 0a.
			return String.format("%032x", new BigInteger(1, hash));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
