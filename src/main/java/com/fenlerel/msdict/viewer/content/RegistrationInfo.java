package com.fenlerel.msdict.viewer.content;

import android.app.Activity;

import com.fenlerel.msdict.device.DeviceSerial;

/** What the about screen tells of the registration: the device's id and the trial. */
public class RegistrationInfo {
    private static final RegistrationInfo instance = new RegistrationInfo();

    public static RegistrationInfo getInstance(Activity activity) {
        return instance;
    }

    /** The device's serial, as the licence server knows it. */
    public static String getDeviceId(Activity activity) {
        DeviceSerial license = DeviceSerial.getInstance();
        // Empty, not null, while no device serial is available.
        return license == null ? "" : license.getActiveSerial();
    }

    /** True when the device holds a registration; versionId and siteId name the product asked for. */
    public boolean isProductRegistered(int versionId, int siteId) {
        DeviceSerial license = DeviceSerial.getInstance();
        // Without a device serial the device counts as unregistered.
        return license != null && license.isRegistered();
    }

    public int getTrialDaysLeft() {
        DeviceSerial license = DeviceSerial.getInstance();
        // Zero days while no device serial is available.
        return license == null ? 0 : license.getRemainingDays();
    }
}
