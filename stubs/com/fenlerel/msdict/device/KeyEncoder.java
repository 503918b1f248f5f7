package com.fenlerel.msdict.device;

/** Stand-in for the licence server's key encoding: no key is held, and a result is kept as its text. */
public class KeyEncoder {
	public static final Object key = null;

	public static String encode(Object result) {
		return String.valueOf(result);
	}
}
