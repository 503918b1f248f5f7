/*
 * Runs LicenseServer.sync on its own thread and hands its result to the listener.
 */
package com.fenlerel.msdict.device;

import android.content.Context;

import com.fenlerel.msdict.licensing.LicenseServer;

/** Stand-in for the licence sync with the licence server, which refuses it. */
public class SyncThread extends Thread {
	private final Context context;
	private final SyncListener listener;
	private final String licenseKey;
	private final String serial;

	public SyncThread(Context context, SyncListener listener, String licenseKey, String currentSerial,
			String activeSerial, int firstCode, int secondCode, boolean background) {
		this.context = context;
		this.listener = listener;
		this.licenseKey = licenseKey;
		this.serial = activeSerial;
		setDaemon(background);
	}

	@Override
	public void run() {
		listener.onSyncResult(LicenseServer.sync(context, licenseKey, serial));
	}
}
