/*
 * Builds an AlertDialog from the text_input layout and reports to the Listener with the id given
 * at construction, so one listener can tell several dialogs apart. The OK handler is attached only
 * once the dialog is shown, which lets it keep the dialog open when the Validator refuses the
 * trimmed text.
 */
package com.fenlerel.msdict.device;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.R;

/**
 * Asks for a text under a label. OK hands a text that the validator accepts to the listener and
 * closes; another one shows the validator's message and stays.
 */
public class TextInputDialog extends AlertDialog {

	public interface Listener {
		void onTextEntered(int id, String text);

		void onCancelled(int id);

		void onDismissed(int id);
	}

	public interface Validator {
		String getErrorMessage();

		boolean isValid(int id, String text);
	}

	protected final TextView label;
	protected final EditText field;

	public TextInputDialog(Context context, final int id, final Listener listener, final Validator validator) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.text_input, null);
		label = (TextView) view.findViewById(R.id.text_input_label);
		field = (EditText) view.findViewById(R.id.text_input_field);
		setView(view);

		// OK gets no listener here because the dialog's own button handling dismisses after a
		// click; its real handler is installed in onShow.
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onCancelled(id);
			}
		});
		// Dismissal follows both OK and Cancel, so the listener receives onDismissed after
		// onTextEntered or after onCancelled.
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				listener.onDismissed(id);
			}
		});
		setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// getButton returns a button only after the dialog has been created, so the
				// handler is set when the dialog is shown.
				getButton(BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String text = field.getText().toString().trim();
						if (validator.isValid(id, text)) {
							listener.onTextEntered(id, text);
							dismiss();
						}
						else {
							field.setError(validator.getErrorMessage());
						}
					}
				});
			}
		});
	}
}
