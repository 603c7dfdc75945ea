/*
 * Shows a registration prompt built from an inflated layout inside an AlertDialog, and logs its
 * first opening to analytics. The accept button hands control to the caller's RegisterListener
 * when a network is available; the cancel button logs the refusal and opens a
 * RegisterResponseDialog with the cancellation message. Two text views are styled as links: one
 * opens the privacy page, and the other binds the in-app billing service through billingConnection
 * and then dismisses the dialog. The connection callbacks fill billingService, and onDismiss reads
 * it to decide whether to stop the service and unbind.
 */
package com.galmetor.sds.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.galmetor.docufy.lite.R;
import com.galmetor.sds.AppLinks;
import com.galmetor.sds.AppPreferences;
import com.galmetor.sds.util.Analytics;
import com.galmetor.sds.util.NetworkChecker;

public class RegisterDialog extends DialogFragment {
	AppPreferences settings;
	/**
	 * Set by billingConnection when the billing service connects and cleared when it disconnects;
	 * it is null until then, and onDismiss relies on that.
	 */
	IInAppBillingService billingService;
	/**
	 * Receives onConfirm from the accept button; when it is null, the accept button only shows the
	 * network toast, just as when no network is available.
	 */
	RegisterListener listener;

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// If the service is still working
		if (billingService != null) {
			// Unbinds only when stopService reports that a service matching the activity's own
			// intent was running.
			if (getActivity().stopService(getActivity().getIntent())) {
				// close background service
				getActivity().unbindService(billingConnection);
			}

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Must be called before the user presses accept, or confirmation is handled like a missing
	 * network.
	 */
	public void setListener(RegisterListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		settings = new AppPreferences(getActivity());

		// Log Dialog Opening
		if (savedInstanceState == null)
			Analytics.trackEvent(getActivity(), "EarlyDownloader", "Registeration Popup", 1L);

		View view = getActivity().getLayoutInflater().inflate(R.layout.register_dialog, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view)
				.setPositiveButton(R.string.register_accept, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both failures lead to the same centered toast; the dialog still closes,
						// because AlertDialog buttons dismiss after their click handler runs.
						if (!NetworkChecker.isNetworkAvailable(getActivity()) || listener == null) {
							Toast toast = Toast.makeText(getActivity(), R.string.network_check,
									Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						} else {
							listener.onConfirm();
						}
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Analytics.trackEvent(getActivity(), "EarlyDownloader", "Cancelled Registeration Popup.",
								1L);
						// getFragmentManager can be null once the fragment has detached, so the
						// follow-up dialog is skipped in that case.
						if (getFragmentManager() != null) {
							new RegisterResponseDialog(R.string.register_cancelled).show(getFragmentManager(), "RESPONSE_FRAG");
						}
					}
				});
		// Final so that the quota link's click handler below can dismiss this same dialog.
		final AlertDialog dialog = builder.create();

		/** Privacy Link */
		TextView privacy = (TextView) view.findViewById(R.id.privacy);
		// makeLinkable only adds link styling; the navigation comes from the click listener set
		// next.
		makeLinkable(privacy);
		privacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(AppLinks.getPrivacyUrl()));
				startActivity(intent);
			}
		});

		/** Quota Link */
		final TextView quotePayment = (TextView) view.findViewById(R.id.quota_payment);
		makeLinkable(quotePayment);
		quotePayment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Binding is asynchronous: billingService stays null until onServiceConnected
				// runs, which can be after the dismissal below.
				Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
				serviceIntent.setPackage("com.android.vending");
				getActivity().bindService(serviceIntent, billingConnection, getActivity().BIND_AUTO_CREATE);

				dialog.dismiss();
			}
		});

		return dialog;
	}

	/**
	 * Wraps the view's whole current text in one URLSpan with the target "#", so it is drawn like
	 * a link; no movement method is set, so taps reach the view's own click listener. For a
	 * 7-character text the span covers 0 to 7, and an empty text gets a zero-length span.
	 */
	public static void makeLinkable(TextView view) {
		CharSequence text = view.getText();

		SpannableStringBuilder spannable = new SpannableStringBuilder();
		spannable.append(text);
		URLSpan span = new URLSpan("#");
		spannable.setSpan(span, 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		view.setText(spannable, TextView.BufferType.SPANNABLE);
	}

	/**
	 * Shared by the quota link, which binds, and by onDismiss, which unbinds; its callbacks keep
	 * billingService in step with the connection.
	 */
	ServiceConnection billingConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			billingService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			billingService = IInAppBillingService.Stub.asInterface(service);
			// Hands the connected service, together with the activity, to Analytics.
			Analytics.onBillingServiceConnected(billingService, getActivity());
		}
	};

	/**
	 * Implemented by the host to act when the user accepts registration while a network is
	 * available.
	 */
	public interface RegisterListener {
		void onConfirm();
	}
}
