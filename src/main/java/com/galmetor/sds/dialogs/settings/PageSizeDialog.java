/*
 * Lets the user pick a page size for one document from a fixed list of ten names, with the
 * document's stored size, or its default, preselected. Picking an item writes it through
 * PageSettings and dismisses the dialog. Dismissal or cancellation then opens a MessageDialog for
 * the same document. The document id and the latest instance are kept in static fields shared by
 * all instances.
 */
package com.galmetor.sds.dialogs.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.galmetor.docufy.lite.R;
import com.galmetor.sds.pdf.PageSettings;

@SuppressLint("ValidFragment")
public class PageSizeDialog extends DialogFragment {
	/**
	 * Points to the most recently constructed instance that was given an id.
	 */
	public static PageSizeDialog instance = null;
	/**
	 * Static, so it survives recreation through the empty constructor but is overwritten by each
	 * new PageSizeDialog(id).
	 */
	private static int documentId;
	private String tag ="SettingDilaog";
	private AlertDialog dialog;

	public PageSizeDialog() {}
	public PageSizeDialog(int id) {
		this.documentId = id;
		this.instance = this;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return createDialog();
	}

	@Override
	public  void onDismiss(DialogInterface dialog) {
		// Runs only while attached, because a detached fragment has no activity or fragment
		// manager to show the follow-up dialog.
		if (getActivity() != null) {
			this.dismiss();
			new MessageDialog(documentId ).show(getFragmentManager(),tag);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	private AlertDialog createDialog() {
		final CharSequence[] names = pageSizeNames();
		// Looks up the stored settings for the document; null means nothing has been stored yet.
		PageSettings setting = PageSettings.find(documentId , getActivity());

		if (setting == null)
		{
			// fall back to the default setting
			setting = PageSettings.getDefault(documentId, getActivity());
		}

		String selectItem=setting.getPageSizeName(); //item selected

		// Find the index of the item to select by default; the second entry when none matches
		int checked = 1;
		for (int i = 0; i < names.length; i++) {
			// An exact, case-sensitive comparison against the fixed names.
			if (names[i].equals(selectItem)) {
				checked = i;
				break;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.PageSizeDialogTitle))
			   .setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Stores the chosen entry's text, so stored names are exactly these
						// strings.
						PageSettings.setPageSize(documentId, names[which].toString(), getActivity());
						// Uses the field rather than the listener's argument; both refer to the
						// dialog created below.
						PageSizeDialog.this.dialog.dismiss();
					}
			   });

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Message Dialog
				PageSizeDialog.this.dialog = null;
				new MessageDialog(documentId ).show(getFragmentManager(),tag);

			}
		});

		dialog = builder.create();
		return dialog;
	}

	/**
	 * The order matters, because these indices drive the preselection in createDialog.
	 */
	private CharSequence[] pageSizeNames() {
		return new CharSequence[]{"A3","A4","A5","B4","B5","Letter","Tabloid","Legal","American FoolScap","Europe FoolScap"};
	}


}
