package com.galmetor.sds.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.galmetor.docufy.lite.R;
import com.galmetor.sds.util.Analytics;

/**
 * Asks for the file name and the folder of an exported PDF. Both buttons report to the listener;
 * OK leaves the dialog open, so the listener dismisses it once the name is accepted.
 */
public class NameDialog extends AlertDialog {

	private final DialogInterface.OnClickListener listener;
	private final EditText fileName, folder;

	public NameDialog(Activity activity, DialogInterface.OnClickListener listener, int theme, String name, String message) {
		super(activity, theme);
		this.listener = listener;
		View view = activity.getLayoutInflater().inflate(R.layout.name_dialog, null);
		fileName = (EditText) view.findViewById(R.id.fileName);
		folder = (EditText) view.findViewById(R.id.folderPath);
		fileName.setText(name);
		folder.setText(Analytics.getBasePath());
		setTitle(R.string.export_pdf);
		if (message != null)
			setMessage(message);
		setView(view);
		setButton(BUTTON_POSITIVE, activity.getString(android.R.string.ok), (OnClickListener) null);
		setButton(BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), listener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getButton(BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(NameDialog.this, BUTTON_POSITIVE);
			}
		});
	}

	public String getFileName() {
		return fileName.getText().toString();
	}

	/** The folder, ending with "/". */
	public String getFolderPath() {
		String path = folder.getText().toString().trim();
		return path.endsWith("/") ? path : path + "/";
	}

}
