/*
 * Builds a dialog with one text field whose positive button checks the trimmed code against the
 * content's redeem key through RedeemManager. The button's click handler is attached in the show
 * listener rather than through the builder, so a refused code only shows a toast and the dialog
 * stays open. An accepted code sets redeemed, stores the "redeemed" preference, gives the code to
 * DeviceSerial as the licence key and dismisses. Callers read isRedeemed and may set a dismiss
 * listener, which onDismiss forwards after the fragment's own handling.
 */
package com.fenlerel.msdict.licensing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fenlerel.msdict.device.DeviceSerial;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.content.ContentManager;
import com.fenlerel.msdict.viewer.content.RedeemManager;

/**
 * Redeems a code with the content's redeem key. An accepted code registers the device; a refused
 * one leaves the dialog open. With "closeOnExit" it says that the app closes without one.
 */
public class RedeemDialog extends DialogFragment {
	private boolean redeemed;
	private DialogInterface.OnDismissListener onDismissListener;

	public boolean isRedeemed() {
		return redeemed;
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		onDismissListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final EditText code = new EditText(getActivity());
		code.setHint(R.string.hint_redeem_code);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.title_redeem)
			.setView(code)
			.setPositiveButton(R.string.btn_redeem, null)
			.setNegativeButton(R.string.btn_close, null);
		// The close warning is added only when arguments exist and carry closeOnExit as true;
		// without arguments the dialog has no message.
		if (getArguments() != null && getArguments().getBoolean("closeOnExit")) {
			builder.setMessage(R.string.msg_redeem_close);
		}
		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// Attached here because the button exists only once the dialog is shown, and a
				// handler passed to the builder would close the dialog on every press, refused
				// codes included.
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String text = code.getText().toString().trim();
						String key = ContentManager.from(getActivity()).getRedeemKey();
						if (RedeemManager.getInstance(getActivity()).validate(text, key)) {
							// Set before dismiss, so a dismiss listener that reads isRedeemed sees
							// the accepted code.
							redeemed = true;
							PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("redeemed", true).apply();
							DeviceSerial.getInstance().setLicenseKey(text);
							dismiss();
						}
						else {
							Toast.makeText(getActivity(), R.string.msg_code_refused, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// The listener is optional; with none set, dismissal does only the fragment's own
		// handling.
		if (onDismissListener != null) {
			onDismissListener.onDismiss(dialog);
		}
	}
}
