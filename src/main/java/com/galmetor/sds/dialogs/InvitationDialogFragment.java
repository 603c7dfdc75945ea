package com.galmetor.sds.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.galmetor.docufy.lite.R;

/**
 * Welcomes a user who came through an invitation and got a free premium month.
 */
public class InvitationDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.invitation_title)
				.setMessage(R.string.invitation_message)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
