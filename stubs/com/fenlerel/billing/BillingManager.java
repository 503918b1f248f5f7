package com.fenlerel.billing;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the store's billing service: it is set up by the first purchase check and holds
 * no purchase, as for a user who has not paid, unless a test's own call adds one.
 */
public class BillingManager {
    private static boolean setupDone;
    private static final Set<String> purchases = new HashSet<String>();

    public static boolean isSetupDone() {
        return setupDone;
    }

    static void setUp() {
        setupDone = true;
    }

    public static boolean hasPurchases(Context context) {
        return !purchases.isEmpty();
    }

    static boolean hasPurchase(String sku) {
        return purchases.contains(sku);
    }

    /** For tests only: from now on the store holds a purchase of the product. */
    public static void addPurchase(String sku) {
        purchases.add(sku);
    }
}
