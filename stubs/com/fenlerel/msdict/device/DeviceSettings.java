package com.fenlerel.msdict.device;

import android.content.Context;
import android.provider.Settings;

import com.fenlerel.msdict.licensing.LicenseServer;

/**
 * Stand-in for the licence server's device settings: value is the device's id, and the
 * activation that the server would answer is always refused, so no result comes.
 */
public class DeviceSettings {
	private static DeviceSettings instance;

	private final Context context;
	public Object value;

	public DeviceSettings(Context context) {
		this.context = context;
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		value = id == null ? "" : id;
	}

	public static synchronized DeviceSettings getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceSettings(context.getApplicationContext());
		}
		return instance;
	}

	public void setKey(Object key, short trialDays) {
	}

	public boolean isReady() {
		return LicenseServer.activate(context);
	}

	public void connect(short firstCode, short secondCode, short thirdCode) {
	}

	public void sync() {
	}

	public boolean hasResult() {
		return false;
	}

	public Object getResult() {
		return null;
	}

	public String getSerial() {
		return (String) value;
	}

	public void release() {
	}
}
