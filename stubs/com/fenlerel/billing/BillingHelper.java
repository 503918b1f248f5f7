package com.fenlerel.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the billing helper over the store's service (BillingManager). The store is
 * available; it answers from the purchases it holds, none for a user who has not paid.
 */
public class BillingHelper {
    private static final BillingHelper instance = new BillingHelper();

    public interface Listener {
        void onPurchaseChecked();

        void onPurchaseSuccess();
    }

    public static BillingHelper getInstance() {
        return instance;
    }

    public static void checkPurchases(Activity activity, final Listener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                BillingManager.setUp();
                listener.onPurchaseChecked();
            }
        });
    }

    public static boolean isAvailable(Context context) {
        return true;
    }

    public static boolean isPremium(Context context) {
        return BillingManager.hasPurchase("premium");
    }

    public static boolean hasPurchase(Context context, String sku) {
        return BillingManager.hasPurchase(sku);
    }

    /** The store's purchase flow: a product the store holds succeeds; else the user leaves unpaid. */
    public static void purchase(Activity activity, final String sku, final Listener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (BillingManager.hasPurchase(sku)) {
                    listener.onPurchaseSuccess();
                }
            }
        });
    }

    /** The store's screens do not answer through activity results here. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
