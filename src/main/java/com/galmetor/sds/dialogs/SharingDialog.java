/*
 * Shows a popup that cannot be cancelled, offering to share the app, with a checkbox to stop
 * showing it again. Both buttons log an analytics event, and a ticked box turns off the
 * sharing-popup preference. The share button also stores a share request with its source in
 * AppPreferences and finishes the host activity.
 */
package com.galmetor.sds.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.CheckBox;

import com.galmetor.docufy.lite.R;
import com.galmetor.sds.AppPreferences;
import com.galmetor.sds.util.Analytics;

public class SharingDialog extends DialogFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No title bar, and the back key or an outside tap cannot close it, so the user must
		// choose one of the two buttons.
		setStyle(STYLE_NO_TITLE, 0);
		setCancelable(false);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		View view = getActivity().getLayoutInflater().inflate(R.layout.sharing_dialog, null);
		final AppPreferences prefs = new AppPreferences(getActivity());

		// The checkbox id comes from the Facebook SDK's resource class, so the layout must use
		// that id.
		final CheckBox checkBox = (CheckBox) view.findViewById(com.facebook.R.id.checkbox);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		// The positive slot holds the "later" choice; a ticked box records it as "never" instead.
		builder.setPositiveButton(getResources().getString(R.string.sharing_popup_later),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (checkBox.isChecked()) {
							prefs.setShowSharingPopup(false);
							Analytics.trackEvent(getActivity(), "InAppRecommendPopup", "Never", 1L);
						} else {
							Analytics.trackEvent(getActivity(), "InAppRecommendPopup", "Later", 1L);
						}
					}
				})
				.setNegativeButton(getResources().getString(R.string.sharing_popup_share),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								if (checkBox.isChecked()) {
									prefs.setShowSharingPopup(false);
									Analytics.trackEvent(getActivity(), "InAppRecommendPopup", "Never", 1L);
								}
								// Share is logged even after "Never" was logged just above, so one
								// tap can produce two events.
								Analytics.trackEvent(getActivity(), "InAppRecommendPopup", "Share", 1L);

								// The request and its source are only stored here; this dialog
								// starts no sharing itself.
								prefs.setShareSectionRequested(true);

								prefs.setShareSource("InAppRecommendPopupShare");
								getActivity().finish();
							}
						});

		return builder.create();
	}
}
