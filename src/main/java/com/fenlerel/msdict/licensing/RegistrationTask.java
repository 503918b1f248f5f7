/*
 * Runs LicenseServer.register on a new thread and hands the outcome back on the UI thread. There
 * an accepted key is first stored in DeviceSerial, and then the activity, which must implement
 * Listener, is told whether the key was accepted.
 */
package com.fenlerel.msdict.licensing;

import android.app.Activity;

import com.fenlerel.msdict.device.DeviceSerial;

/** Registers a licence key with the licence server; an accepted key becomes the device's licence. */
public class RegistrationTask {

	public interface Listener {
		void onRegistrationResult(boolean isSuccess);
	}

	private final Activity activity;

	public RegistrationTask(Activity activity) {
		this.activity = activity;
	}

	public void register(final String key) {
		new Thread() {
			@Override
			public void run() {
				final boolean accepted = LicenseServer.register(activity, key);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (accepted) {
							DeviceSerial.getInstance().setLicenseKey(key);
						}
						((Listener) activity).onRegistrationResult(accepted);
					}
				});
			}
		}.start();
	}
}
