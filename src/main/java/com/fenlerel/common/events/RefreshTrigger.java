package com.fenlerel.common.events;

import com.fenlerel.msdict.device.DeviceSerial;

/**
 * Runs its action when the licence state is ready or changes; it listens through
 * DeviceSerial.listener.
 */
public class RefreshTrigger implements DeviceSerial.Listener {
    private final Runnable action;

    public RefreshTrigger(Runnable action) {
        this.action = action;
        // The field is static, so only one trigger listens at a time; each new trigger replaces
        // the last one.
        DeviceSerial.listener = this;
    }

    @Override
    public void onReady() {
        action.run();
    }
}
