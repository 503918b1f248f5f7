package com.fenlerel.msdict.viewer.content;

import android.content.Context;

import com.fenlerel.msdict.licensing.LicenseServer;

/** Redeems codes with the licence server. */
public class RedeemManager {
    private static RedeemManager instance;
    private final Context context;

    private RedeemManager(Context context) {
        this.context = context;
    }

    public static synchronized RedeemManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton holds no activity; the context
            // passed on the first call serves every later caller.
            instance = new RedeemManager(context.getApplicationContext());
        }
        return instance;
    }

    /** True when the licence server accepts the code with its key. */
    public boolean validate(String code, String key) {
        // A null code is refused without asking the licence server.
        return code != null && LicenseServer.redeem(context, code, key);
    }
}
