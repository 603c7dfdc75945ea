/*
 * Collects a PDF password for one document through two entry fields and stores it with
 * PageSettings. The positive button's handler is replaced once the dialog is shown, so it can
 * validate: an empty first field or a mismatch shows a toast and keeps the dialog open, and a
 * match saves the password and dismisses. Cancel stores a null password. Any dismissal while
 * attached opens a MessageDialog for the same document, and the document id and the latest
 * instance live in static fields shared by all instances.
 */
package com.galmetor.sds.dialogs.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galmetor.docufy.lite.R;
import com.galmetor.sds.pdf.PageSettings;

@SuppressLint("ValidFragment")
public class PdfPasswordDialog extends DialogFragment {
	public static PdfPasswordDialog instance = null;
	/**
	 * Static, so every instance reads the id set by the last PdfPasswordDialog(id) call.
	 */
	private static int documentId;
	private String tag ="SettingDilaog";
	private AlertDialog dialog;

	public PdfPasswordDialog() {}
	public PdfPasswordDialog(int id) {
		this.documentId = id;
		this.instance = this;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return createDialog();
	}

	@Override
	public  void onDismiss(DialogInterface dialog) {
		if (getActivity() != null) {
			this.dismiss();
			// Shown after each dismissal, whether the password was saved or cleared.
			new MessageDialog(documentId ).show(getFragmentManager(),tag);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	private AlertDialog createDialog() {
		final View dialogView =  getActivity().getLayoutInflater().inflate(R.layout.pdf_password_dialog,null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		Log.d("builder","builder created");
		builder.setView(dialogView)
			   .setTitle(getString(R.string.PDFSetting_PDF_Password_Dilaog_Title))
		       .setPositiveButton(android.R.string.yes, null)
			   .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Passing null clears any password for the document.
						PageSettings.setPassword(documentId, null, getActivity());
						dialog.dismiss();
						PdfPasswordDialog.this.dialog = null;
					}
			   });

		dialog = builder.create();

		// Override the positive button so a rejected password keeps the dialog open
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {

				Button button = PdfPasswordDialog.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						EditText password1 = (EditText) dialogView.findViewById(R.id.txtPDFNewPassword);
						EditText password2 = (EditText) dialogView.findViewById(R.id.txtPDFReEnterPassword);

						// Only the first field is checked for emptiness; an empty second field
						// then fails the equality test and shows the mismatch toast.
						if (password1.getText().toString().equals("") == false) {

							// Requires an exact string match: "abc" and "abc " differ, so the
							// dialog stays open.
							if (password1.getText().toString().equals(password2.getText().toString())) {
								// Success, set it and continue
								PageSettings.setPassword(documentId, password1.getText().toString(), getActivity());
								PdfPasswordDialog.this.dialog.dismiss();
								// Cleared after dismissal so the field no longer holds the closed
								// dialog.
								PdfPasswordDialog.this.dialog = null;
							}
							else {
								Toast.makeText(getActivity(),getString(R.string.PasswordMisMatch),Toast.LENGTH_SHORT).show();
							}
						}
						else {
							Toast.makeText(getActivity(),getString(R.string.EnterPassword),Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});


		return dialog;
	}


}
