/*
 * Reuses PremiumDialog's buy flow for the remove_ads product with its own title and message.
 * isAdsRemoved asks BillingHelper whether that product was bought. A successful purchase only
 * refreshes the drawer of the MainActivity host.
 */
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
    protected int getTitle() {
        return R.string.menu_remove_ads;
    }

    @Override
    protected int getMessage() {
        return R.string.msg_remove_ads;
    }

    /** Removing the ads makes no premium user: the screens only drop their ads. */
    @Override
    protected BillingHelper.Listener getListener() {
        // This runs when buy is pressed, so the host must be a MainActivity at that moment.
        final MainActivity activity = (MainActivity) getActivity();
        return new BillingHelper.Listener() {
            @Override
            public void onPurchaseChecked() {
            }

            @Override
            public void onPurchaseSuccess() {
                activity.refreshDrawer();
            }
        };
    }
}
