package com.mellario.util;

public class ByteUtils {

	/**
	 * hex text of at most maxBytes of the bytes
	 */
	public static String bytesAsHexString(byte[] bytes, int maxBytes) {
		StringBuilder sb = new StringBuilder();
		// {0x0a, (byte) 0xff} with maxBytes 1 gives "0a". Negative bytes print as two digits, and
		// maxBytes <= 0 gives "".
		for (int i = 0; i < bytes.length && i < maxBytes; i++) {
			sb.append(String.format("%02x", bytes[i]));
		}
		return sb.toString();
	}
}
