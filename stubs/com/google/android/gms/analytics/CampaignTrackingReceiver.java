/*
 * Stand-in for Google Analytics' install-campaign receiver. Analytics are only logged in this
 * app, so it logs the install referrer it is handed.
 */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("CampaignTracking", "referrer " + intent.getStringExtra("referrer"));
	}
}
