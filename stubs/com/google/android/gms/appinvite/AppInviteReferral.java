/*
 * Stand-in for Google Play services' App Invites referral reader. An invitation reaches the app as
 * an intent that carries the referral bundle (the invitation id and its deep link).
 */
package com.google.android.gms.appinvite;

import android.content.Intent;

public class AppInviteReferral {

	public static final String REFERRAL_BUNDLE = "com.google.android.gms.appinvite.REFERRAL_BUNDLE";
	public static final String INVITATION_ID = "com.google.android.gms.appinvite.INVITATION_ID";

	public static boolean hasReferral(Intent intent) {
		return intent != null && intent.getBundleExtra(REFERRAL_BUNDLE) != null;
	}

	public static String getInvitationId(Intent intent) {
		return hasReferral(intent) ? intent.getBundleExtra(REFERRAL_BUNDLE).getString(INVITATION_ID) : null;
	}
}
