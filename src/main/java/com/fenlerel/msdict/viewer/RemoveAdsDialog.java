package com.fenlerel.msdict.viewer;

import android.content.Context;

import com.fenlerel.billing.BillingHelper;

/** Offers the purchase that removes the ads. */
public class RemoveAdsDialog extends PremiumDialog {
    static final String SKU = "remove_ads";

    public static boolean isAdsRemoved(Context context) {
        return BillingHelper.hasPurchase(context, SKU);
    }

    @Override
    protected String getSku() {
        return SKU;
    }

    @Override
    protected int getMessage() {
        return R.string.msg_remove_ads;
    }
}
