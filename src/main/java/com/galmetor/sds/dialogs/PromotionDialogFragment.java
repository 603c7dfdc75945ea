/*
 * Invites the user to bring friends for free premium time. The invite button asks the host
 * MainActivity to open the share section, and the Later button only closes the dialog.
 */
package com.galmetor.sds.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.galmetor.docufy.lite.R;
import com.galmetor.sds.frontend.MainActivity.MainActivity;

/**
 * The drawer's promotion: invite friends for free premium time, from the share section.
 */
public class PromotionDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.promotion_title)
				.setMessage(R.string.promotion_message)
				.setPositiveButton(R.string.invite_title, new DialogInterface.OnClickListener() {
					// The cast requires the host activity to be a MainActivity.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((MainActivity) getActivity()).showSection(R.id.drawer_share);
					}
				})
				.setNegativeButton(R.string.sharing_popup_later, null)
				.create();
	}
}
