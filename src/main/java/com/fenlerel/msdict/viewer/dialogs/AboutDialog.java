/*
 * Builds the about dialog with the package's version name and lets one caller hear of its
 * dismissal. The fragment itself already receives the dialog's dismissal, so the extra listener is
 * called from onDismiss rather than set on the dialog.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.fenlerel.msdict.viewer.R;

/** The app's name and version. */
public class AboutDialog extends DialogFragment {
    private DialogInterface.OnDismissListener onDismissListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Stays empty when the package manager cannot find this package, so the message then ends
        // with the label and a space.
        String version = "";
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.label_version) + " " + version)
                .setNeutralButton(R.string.btn_close, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is optional; without one, dismissal runs only the fragment's own handling.
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
