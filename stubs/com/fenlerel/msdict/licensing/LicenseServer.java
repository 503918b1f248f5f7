package com.fenlerel.msdict.licensing;

import android.content.Context;

/** Stand-in for the licence server: it refuses every registration, redeem, activation and sync. */
public class LicenseServer {
	/** The status of a refused sync. */
	public static final int REFUSED = 1;

	public static boolean register(Context context, String key) {
		return false;
	}

	public static boolean redeem(Context context, String code, String key) {
		return false;
	}

	public static boolean activate(Context context) {
		return false;
	}

	public static int sync(Context context, String licenseKey, String serial) {
		return REFUSED;
	}
}
