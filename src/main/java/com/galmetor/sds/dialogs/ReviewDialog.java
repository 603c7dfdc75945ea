/*
 * Asks the user to rate the app and offers a checkbox to stop further prompts. Accepting opens the
 * rating link. Unless hideCheckbox is set, either button records the current time as the prompt
 * time, stores the mute choice in AppPreferences and finishes the host activity.
 */
package com.galmetor.sds.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.galmetor.docufy.lite.R;
import com.galmetor.sds.AppLinks;
import com.galmetor.sds.AppPreferences;

import java.util.Calendar;

public class ReviewDialog extends DialogFragment {

	/**
	 * When true, the checkbox is hidden, and neither button writes preferences or finishes the
	 * activity.
	 */
	boolean hideCheckbox = false;

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		View view = getActivity().getLayoutInflater().inflate(R.layout.review_dialog, null);
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.showBox);
		if (hideCheckbox)
			checkBox.setVisibility(View.GONE);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.review_title)
				.setView(view)
				.setPositiveButton(R.string.review_accept, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Open the review page
						String url = AppLinks.getRateAppLink();
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						startActivity(i);

						// Mute Dialog
						if (!hideCheckbox) {
							AppPreferences settings = new AppPreferences(getActivity());
							settings.setReviewPromptTime(Calendar.getInstance().getTimeInMillis());
							settings.setReviewDialogMuted(true);

							// Finishing the host activity also closes this dialog along with it.
							getActivity().finish();
						}
					}
				})
				.setNegativeButton(R.string.review_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Mute Dialog
						if (!hideCheckbox) {
							AppPreferences settings = new AppPreferences(getActivity());
							settings.setReviewPromptTime(Calendar.getInstance().getTimeInMillis());
							// Cancelling mutes only when the box is ticked; otherwise it updates
							// just the prompt time.
							settings.setReviewDialogMuted(checkBox.isChecked());

							getActivity().finish();
						}
					}
				});

		return builder.create();
	}
}
