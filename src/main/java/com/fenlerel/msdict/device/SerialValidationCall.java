package com.fenlerel.msdict.device;

import android.app.Activity;
import android.app.AlertDialog;

import com.fenlerel.msdict.licensing.LicenseServer;
import com.fenlerel.msdict.viewer.R;

/**
 * Has the licence server validate a registration code. An accepted code becomes the licence
 * key; a refused one leaves the licence as it was, and a dialog says so.
 */
public class SerialValidationCall {

	public interface Callback {
		void onLicenseChanged(boolean registered);

		Activity getHostActivity();
	}

	private final Callback callback;

	public SerialValidationCall(Callback callback) {
		this.callback = callback;
	}

	public void validate(final String code) {
		final Activity activity = callback.getHostActivity();
		// The server call runs off the main thread, and its result comes back on the UI thread.
		new Thread() {
			@Override
			public void run() {
				final boolean accepted = LicenseServer.register(activity, code);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (accepted) {
							// Only an accepted code is stored, and it is stored before the
							// callback hears of it.
							DeviceSerial.getInstance().setLicenseKey(code);
						}
						else {
							new AlertDialog.Builder(activity)
								.setTitle(R.string.btn_register)
								.setMessage(R.string.msg_code_refused)
								.setNeutralButton(android.R.string.ok, null)
								.show();
						}
						// Refusals reach the callback too, with false.
						callback.onLicenseChanged(accepted);
					}
				});
			}
		}.start();
	}
}
