package com.galmetor.sds.dialogs.sort;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.galmetor.docufy.lite.R;
import com.galmetor.sds.frontend.MainActivity.adapter.MyScansFragment;

/**
 * The six orders of My Scans, in sortBy's codes: name, creation date and modification date, each
 * ascending then descending.
 */
public class SortDialog extends DialogFragment {

	private MyScansFragment listener;

	public void setListener(MyScansFragment listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.sort_title)
				.setItems(R.array.sort_orders, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null)
							listener.sortBy(which);
					}
				})
				.create();
	}
}
