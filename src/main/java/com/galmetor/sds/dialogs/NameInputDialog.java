/*
 * Shows a one-line text field preset with defaultName and hands the field to the Listener when OK
 * is tapped. The chained setters must run before the dialog is shown, because onCreateDialog reads
 * their fields. OK closes the dialog only when the text is not blank. Cancelling reports
 * onDialogDismissed through onCancel.
 */
package com.galmetor.sds.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Asks for a name, preset with a default. OK reports the text to the listener and closes the
 * dialog unless the text is blank (the listener toasts); Cancel reports the dismissal.
 */
public class NameInputDialog extends DialogFragment {

	/**
	 * onNameEntered receives the dialog and the field itself, so it can read the text and react to
	 * a blank name.
	 */
	public interface Listener {
		void onNameEntered(DialogInterface dialog, EditText editText);

		void onDialogDismissed();
	}

	private String title;
	private String defaultName;
	private Listener listener;

	public NameInputDialog setTitle(String title) {
		this.title = title;
		return this;
	}

	public NameInputDialog setDefaultName(String defaultName) {
		this.defaultName = defaultName;
		return this;
	}

	public NameInputDialog setListener(Listener listener) {
		this.listener = listener;
		return this;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final EditText editText = new EditText(getActivity());
		editText.setSingleLine(true);
		editText.setText(defaultName);
		// Selecting the preset name lets typing replace it at once.
		editText.selectAll();
		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setView(editText)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// cancel, unlike dismiss, goes through onCancel, which tells the listener.
						dialog.cancel();
					}
				})
				.create();
		// The OK button exists only once the dialog is shown. Replacing its click listener here
		// stops AlertDialog from closing the dialog on every tap.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener is called even for blank text, before the check below
						// decides whether to close.
						if (listener != null)
							listener.onNameEntered(dialog, editText);
						// Blank or whitespace-only text, such as "  ", keeps the dialog open.
						if (!editText.getText().toString().trim().equals(""))
							dismissAllowingStateLoss();
					}
				});
			}
		});
		return dialog;
	}

	/**
	 * Runs for the Cancel button and for any other cancel of the dialog.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (listener != null)
			listener.onDialogDismissed();
	}
}
