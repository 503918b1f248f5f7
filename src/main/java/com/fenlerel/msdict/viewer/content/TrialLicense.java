package com.fenlerel.msdict.viewer.content;

import android.content.Context;

import com.fenlerel.msdict.device.DeviceSerial;

import java.util.Calendar;

/**
 * The licence in force: a registration of the device, or the content's own licence up to its
 * year and day. Without either, the app runs in its trial.
 */
public class TrialLicense {
    private static final TrialLicense instance = new TrialLicense();

    /** Told when a purchase or the licence has changed. */
    public interface PurchaseListener {
        void onPurchaseStateChanged();
    }

    public static TrialLicense getInstance(Context context) {
        return instance;
    }

    /** year and day give the last day of the content's licence; year 0 means it has none. */
    public boolean isValid(int year, int day) {
        DeviceSerial license = DeviceSerial.getInstance();
        // A registration of the device outranks any date in the content's licence.
        if (license != null && license.isRegistered()) {
            return true;
        }
        // No registration and no content licence: not valid.
        if (year == 0) {
            return false;
        }
        Calendar last = Calendar.getInstance();
        // clear() zeroes the time of day and the other fields, so the limit falls at local
        // midnight.
        last.clear();
        last.set(Calendar.YEAR, year);
        // The limit is the start of the day after the given one, so the whole of that day still
        // counts: day 10 gives the start of day 11. Calendar is lenient, so the day after the
        // year's last day rolls into the next year.
        last.set(Calendar.DAY_OF_YEAR, day + 1);
        return Calendar.getInstance().before(last);
    }

    /** The days left of the trial; none before the licence is read. */
    public int getRemainingDays() {
        DeviceSerial license = DeviceSerial.getInstance();
        return license == null ? 0 : license.getRemainingDays();
    }
}
