package com.elvivo.neomobile.utils.string;

import java.util.regex.Matcher;

public class StringUtils {
	/**
	 * Null, as the host of a "mailto:" or "tel:" link, gives "".
	 */
	public static String reverse(String string) {
		return string == null ? "" : new StringBuilder(string).reverse().toString();
	}

	/**
	 * Lower-case hex; null gives "".
	 */
	public static String bytesToHexString(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		if (bytes != null) {
			for (byte b : bytes) {
				builder.append(String.format("%02x", b & 0xff));
			}
		}
		return builder.toString();
	}

	/**
	 * Null gives null; text that is not hex throws NumberFormatException.
	 */
	public static byte[] hexStringToBytes(String hex) {
		if (hex == null) {
			return null;
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * Replaces the match that the matcher has just found, expanding $n groups in replacement.
	 */
	public static String replaceFirst(Matcher matcher, String replacement) {
		StringBuffer buffer = new StringBuffer();
		matcher.appendReplacement(buffer, replacement);
		matcher.appendTail(buffer);
		return buffer.toString();
	}
}
