/*
 * Shows a dialog whose share button sends a plain-text invitation through the system chooser, with
 * a store link built from the running app's package name; the close button only dismisses it.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/** Invites friends: shares the app's store link. */
public class InviteFriendsDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.drawer_share)
                .setMessage(R.string.msg_invite_friends)
                .setPositiveButton(R.string.btn_share, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_SEND with the text/plain type lets any app that accepts plain
                        // text receive the message, and createChooser makes the system ask the
                        // user each time.
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        // The link is the store page address followed by this package name; it
                        // fills the argument of msg_invite_text.
                        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.msg_invite_text,
                                "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName()));
                        startActivity(Intent.createChooser(share, getString(R.string.drawer_share)));
                    }
                })
                .setNegativeButton(R.string.btn_close, null)
                .create();
    }
}
