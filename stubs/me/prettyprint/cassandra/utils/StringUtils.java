// Stand-in for Hector 0.5's me.prettyprint.cassandra.utils.StringUtils: UTF-8 String <-> byte[].
package me.prettyprint.cassandra.utils;

import java.io.UnsupportedEncodingException;

public final class StringUtils {
	private StringUtils() {
	}

	public static byte[] bytes(String s) {
		try {
			return s == null ? null : s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String string(byte[] b) {
		try {
			return b == null ? null : new String(b, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
