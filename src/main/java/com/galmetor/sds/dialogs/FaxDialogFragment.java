/*
 * Asks the user to install the fax app. The install button opens the app's store page, and the
 * Later button only closes the dialog.
 */
package com.galmetor.sds.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.galmetor.docufy.lite.R;
import com.galmetor.sds.util.Analytics;

/**
 * Offers the fax app from the store when it is not installed.
 */
public class FaxDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.fax_prompt_title)
				.setMessage(R.string.fax_prompt_message)
				.setPositiveButton(R.string.fax_install, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// The market scheme needs an installed store app. An
							// ActivityNotFoundException means none handles it, so the same package
							// page is opened over https instead.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Analytics.FAX_PACKAGE)));
						} catch (ActivityNotFoundException e) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + Analytics.FAX_PACKAGE)));
						}
					}
				})
				.setNegativeButton(R.string.sharing_popup_later, null)
				.create();
	}
}
