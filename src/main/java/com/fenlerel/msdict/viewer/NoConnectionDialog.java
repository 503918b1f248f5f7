/*
 * Shows a one-button alert about the missing network and hands the caller's listener to it, so the
 * caller learns when the alert closes, however that happens.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** Says that the device has no network. */
public class NoConnectionDialog {

    public static void show(Context context, DialogInterface.OnDismissListener onDismissListener) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.title_no_connection)
                .setMessage(R.string.msg_no_connection)
                .setNeutralButton(android.R.string.ok, null)
                .create();
        dialog.setOnDismissListener(onDismissListener);
        dialog.show();
    }
}
