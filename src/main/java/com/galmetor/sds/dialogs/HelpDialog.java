package com.galmetor.sds.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.galmetor.docufy.lite.R;

/**
 * How to crop and enhance a page; the enhancer shows it the first time it opens.
 */
public class HelpDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.help_title)
				.setMessage(getString(R.string.help_crop) + "\n\n" + getString(R.string.help_enhance))
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
