/*
 * The rate-now button opens the store page for this package, the later button only closes, and the
 * never button stores rate-never. RateHelper.shouldShowRate checks that flag, so the dialog is not
 * offered again.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

/** Asks for a rating: now opens the store page, later asks another time, never stops asking. */
public class RateDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.drawer_rate)
                .setMessage(R.string.msg_rate)
                .setPositiveButton(R.string.btn_rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The market scheme hands the request to the store app, unlike the https
                        // link used when sharing.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + getActivity().getPackageName())));
                    }
                })
                .setNeutralButton(R.string.btn_rate_later, null)
                .setNegativeButton(R.string.btn_rate_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag lasts across launches, unlike RateHelper's shown flag, which
                        // only lasts for the process.
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("rate-never", true).apply();
                    }
                })
                .create();
    }
}
