package com.galmetor.sds.appinvite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.appinvite.AppInviteReferral;
import com.galmetor.docufy.lite.R;

/**
 * Passes an invitation that arrives with the install on to the running app, as the deep-link
 * broadcast that MainActivity listens for.
 */
public class ReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (AppInviteReferral.hasReferral(intent)) {
			Intent deepLink = new Intent(context.getString(R.string.action_deep_link)).putExtras(intent);
			LocalBroadcastManager.getInstance(context).sendBroadcast(deepLink);
		}
	}
}
