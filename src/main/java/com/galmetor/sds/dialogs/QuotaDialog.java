/*
 * Shows a single string resource as a message with an OK button. The empty constructor uses the
 * scan quota warning.
 */
package com.galmetor.sds.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.galmetor.docufy.lite.R;

/**
 * Tells a free user that the page quota is reached.
 */
@SuppressLint("ValidFragment")
public class QuotaDialog extends DialogFragment {

	public QuotaDialog() {
		this(R.string.scan_quota_warning);
	}

	/**
	 * The message id is kept in the fragment arguments rather than a field, so onCreateDialog
	 * reads it from there.
	 */
	public QuotaDialog(int messageRes) {
		Bundle args = new Bundle();
		args.putInt("message", messageRes);
		setArguments(args);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(getArguments().getInt("message"))
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
