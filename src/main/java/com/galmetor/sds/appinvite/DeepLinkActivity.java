package com.galmetor.sds.appinvite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.appinvite.AppInviteReferral;
import com.galmetor.sds.AppPreferences;
import com.galmetor.sds.frontend.MainActivity.MainActivity;

import java.util.Calendar;

/**
 * Opened by an invitation: a new member who was invited gets a free premium month once, then My
 * Scans welcomes them.
 */
public class DeepLinkActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppPreferences preferences = new AppPreferences(this);
		String invitationId = AppInviteReferral.getInvitationId(getIntent());
		if (invitationId != null && preferences.getReferralId() == null) {
			preferences.setReferralId(invitationId);
			Calendar expiry = Calendar.getInstance();
			expiry.add(Calendar.MONTH, 1);
			preferences.setFreePeriodExpiration(expiry.getTimeInMillis());
			startActivity(new Intent(this, MainActivity.class).putExtra("ShowInvitation", true)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
		finish();
	}
}
