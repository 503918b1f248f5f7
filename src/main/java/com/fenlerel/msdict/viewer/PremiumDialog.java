/*
 * Shows a buy-or-close dialog whose buy button starts a BillingHelper purchase of getSku's product
 * for the current activity. Subclasses such as RemoveAdsDialog change the product, title, message
 * and listener by overriding the four protected getters.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.fenlerel.billing.BillingHelper;

/** Offers the premium purchase through the store. */
public class PremiumDialog extends DialogFragment {

    protected String getSku() {
        return "premium";
    }

    protected int getTitle() {
        return R.string.btn_go_premium;
    }

    protected int getMessage() {
        return R.string.msg_go_premium;
    }

    /** The activity is told of the purchase. */
    protected BillingHelper.Listener getListener() {
        // The host activity must implement BillingHelper.Listener; otherwise this cast throws
        // ClassCastException when buy is pressed.
        return (BillingHelper.Listener) getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getTitle())
                .setMessage(getMessage())
                .setPositiveButton(R.string.btn_buy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BillingHelper.purchase(getActivity(), getSku(), getListener());
                    }
                })
                .setNegativeButton(R.string.btn_close, null)
                .create();
    }
}
