package com.fenlerel.msdict.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

public class VersionInfo {

	/** The app's version code, or 0 when it cannot be read. */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/** Registration needs the licence server, so a network. */
	public static boolean canRegister(Context context) {
		return ConnectivityChecker.isConnected(context);
	}

	/**
	 * True on the UI thread; false on any other thread, including one with no Looper.
	 */
	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}
}
