/*
 * Shows a one-button message dialog whose text is the string resource id passed to the
 * constructor, and keeps that id across recreation through the saved-state bundle. A risk text in
 * the layout is styled as a link; tapping it opens a web page and dismisses the dialog. The OK
 * button does nothing beyond the dialog's default dismissal.
 */
package com.galmetor.sds.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.galmetor.docufy.lite.R;

public class RegisterResponseDialog extends DialogFragment {

	/**
	 * String resource id shown as the message; it is 0 when the no-argument constructor is used
	 * and no saved state exists.
	 */
	int responseMessage;

	public RegisterResponseDialog() {
	}

	/**
	 * The lint check is suppressed because the framework recreates fragments through the empty
	 * constructor, which loses this argument; onSaveInstanceState and onCreateDialog restore it
	 * instead.
	 */
	@SuppressLint("ValidFragment")
	public RegisterResponseDialog(int responseMessage) {
		this.responseMessage = responseMessage;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		// Stored under "ResponseMessage", the same key that onCreateDialog reads back.
		state.putInt("ResponseMessage", responseMessage);
		super.onSaveInstanceState(state);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Saved state overrides the constructor value, so a fragment recreated with the empty
		// constructor still shows the original message.
		if (savedInstanceState != null)
			responseMessage = savedInstanceState.getInt("ResponseMessage");

		View view = getActivity().getLayoutInflater().inflate(R.layout.register_response_dialog, null);

		TextView message = (TextView) view.findViewById(R.id.message_warning);
		message.setText(responseMessage);

		TextView riskLink = (TextView) view.findViewById(R.id.text_risk);
		if (responseMessage == R.string.register_cancelled
				|| responseMessage == R.string.register_internet) {
		} else {
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view).setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		final AlertDialog dialog = builder.create();

		// Applies the same styling as RegisterDialog.makeLinkable inline: one URLSpan with target
		// "#" over the whole text, with taps going to the click listener below.
		SpannableStringBuilder spannable = new SpannableStringBuilder();
		spannable.append(riskLink.getText());
		URLSpan span = new URLSpan("#");
		spannable.setSpan(span, 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		riskLink.setText(spannable, TextView.BufferType.SPANNABLE);
		riskLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(
						"http://product.example/whats-risk/"));
				startActivity(intent);
				// Dismisses after starting the viewer, so the dialog is already closed when the
				// user comes back.
				dialog.dismiss();
			}
		});

		return dialog;

	}
}
