/*
 * Reuses TextInputDialog's layout, buttons and validation, and changes only the title, the label
 * and the field's input type, which limits entry to numbers.
 */
package com.fenlerel.msdict.device;

import android.content.Context;
import android.text.InputType;

import com.fenlerel.msdict.viewer.R;

/** Asks for the registration code. */
public class SerialInputDialog extends TextInputDialog {

	public SerialInputDialog(Context context, int id, Listener listener, Validator validator) {
		super(context, id, listener, validator);
		setTitle(R.string.btn_register);
		label.setText(R.string.label_registration_code);
		field.setInputType(InputType.TYPE_CLASS_NUMBER);
	}
}
