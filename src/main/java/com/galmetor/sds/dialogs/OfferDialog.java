/*
 * Shows a store offer titled with the given text. Accepting asks the host MainActivity to open the
 * Go Premium section.
 */
package com.galmetor.sds.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.galmetor.docufy.lite.R;
import com.galmetor.sds.frontend.MainActivity.MainActivity;

/**
 * A store offer, titled with the product's description; accepting opens Go Premium.
 */
@SuppressLint("ValidFragment")
public class OfferDialog extends DialogFragment {

	/**
	 * Set only by the one-argument constructor. It is also saved under "title" so a recreated
	 * fragment, built with the empty constructor, keeps it.
	 */
	private String title;

	public OfferDialog() {
	}

	public OfferDialog(String title) {
		this.title = title;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// On recreation the saved title replaces the null left by the empty constructor.
		if (savedInstanceState != null)
			title = savedInstanceState.getString("title");
		return new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setMessage(R.string.offer_message)
				.setPositiveButton(R.string.go_premium, new DialogInterface.OnClickListener() {
					// The cast requires the host activity to be a MainActivity.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((MainActivity) getActivity()).showSection(R.id.drawer_goPremium);
					}
				})
				.setNegativeButton(R.string.sharing_popup_later, null)
				.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("title", title);
	}
}
