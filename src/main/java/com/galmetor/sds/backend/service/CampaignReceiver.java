/*
 * Reads the install referrer broadcast: the "referrer" extra is split into key=value pairs, the
 * utm_source, utm_medium and utm_campaign values are stored in AppPreferences, and one particular
 * utm_content value grants a free month and opens MainActivity with an invitation. The same intent
 * is then passed on to CampaignTrackingReceiver and ReferrerReceiver, so they see every broadcast,
 * even one with a null context or no referrer.
 */
package com.galmetor.sds.backend.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.galmetor.sds.appinvite.ReferrerReceiver;
import com.galmetor.sds.AppPreferences;
import com.galmetor.sds.frontend.MainActivity.MainActivity;

import java.util.Calendar;

public class CampaignReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d("Campaign Receiver !", "");

		String referrer = intent.getStringExtra("referrer");

		Log.d("receiver", String.valueOf(referrer));

		if (context != null) {
			AppPreferences preferences = new AppPreferences(context);
			if (referrer != null) {
				// The campaign is marked tracked as soon as any referrer string arrives, even if
				// none of its pairs match a known key.
				preferences.setCampaignTracked(true);
				String[] referrerValues = referrer.split("&");
				for (int i = 0; i < referrerValues.length; i++) {
					// A pair with no "=" gives a one-element array, so every case checks length >
					// 1 first; "utm_source" alone stores nothing.
					String[] referrerParams = referrerValues[i].split("=");
					switch (referrerParams[0]) {
					case "utm_source":
						if (referrerParams.length > 1) {
							preferences.setUtmSource(referrerParams[1]);
						}
						break;
					case "utm_medium":
						if (referrerParams.length > 1) {
							preferences.setUtmMedium(referrerParams[1]);
						}
						break;
					case "utm_campaign":
						if (referrerParams.length > 1) {
							preferences.setUtmCampaign(referrerParams[1]);
						}
						break;
					case "utm_content":
						if (referrerParams.length > 1 && referrerParams[1].equals("f1ma")) {
							Log.d("Referrer", "One Free Month");
							preferences.setFreeMonthsRemaining("-1");
							Calendar c = Calendar.getInstance();
							// Calendar.add clamps the day, so a grant on 31 January expires at the
							// end of February rather than spilling into March.
							c.add(Calendar.MONTH, 1);
							preferences.setFreeMonthExpiry(c.getTimeInMillis());
							Intent it = new Intent(context, MainActivity.class);
							it.putExtra("ShowInvitation", true);
							// Started from a receiver, so the activity needs its own task
							it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(it);
						}
						break;
					default:
						break;
					}
				}
			}
		}
		new CampaignTrackingReceiver().onReceive(context, intent);
		new ReferrerReceiver().onReceive(context, intent);
	}
}
