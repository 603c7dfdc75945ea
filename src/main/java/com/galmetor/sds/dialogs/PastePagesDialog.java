/*
 * Looks up the page whose id SDSApplication holds as copied and offers to copy it into this
 * document. If that page no longer exists, the dialog only says so. After the OK button is tapped,
 * the pages listener refreshes.
 */
package com.galmetor.sds.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.galmetor.docufy.lite.R;
import com.galmetor.sds.SDSApplication;
import com.galmetor.sds.frontend.DocumentPagesActivity.fragment.PagesListener;
import com.galmetor.sds.pdf.Document2;
import com.galmetor.sds.pdf.Note;

import java.io.IOException;

/**
 * Pastes the copied page (SDSApplication.getCopiedPageId) at the end of this document.
 */
@SuppressLint("ValidFragment")
public class PastePagesDialog extends DialogFragment {

	/**
	 * Only the two-argument constructor sets these fields. The empty one leaves both null.
	 */
	private Document2 document;
	private PagesListener pagesListener;

	public PastePagesDialog() {
	}

	public PastePagesDialog(Document2 document, PagesListener pagesListener) {
		this.document = document;
		this.pagesListener = pagesListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The page is looked up when the dialog is built. A null page means it no longer exists,
		// so only an OK button is offered.
		final Note page = Note.getById(SDSApplication.getCopiedPageId(), getActivity());
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.paste);
		if (page == null)
			return builder.setMessage(R.string.copied_page_gone).setPositiveButton(android.R.string.ok, null).create();
		return builder.setMessage(getString(R.string.paste_page_message, page.getName()))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// A copy failure shows a long toast instead of being thrown.
							Note.copy(page.getId(), document, getActivity());
						} catch (IOException e) {
							Toast.makeText(getActivity(), R.string.paste_failed, Toast.LENGTH_LONG).show();
						}
						// Runs whether or not the copy succeeded.
						pagesListener.refreshPages();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
