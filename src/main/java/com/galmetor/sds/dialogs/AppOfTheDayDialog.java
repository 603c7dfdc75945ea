package com.galmetor.sds.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.galmetor.docufy.lite.R;

/**
 * Tells an eligible user that the app is today's featured app.
 */
public class AppOfTheDayDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.app_of_the_day_title)
				.setMessage(R.string.app_of_the_day_message)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
