/*
 * Stand-in for Google Play services' App Invites (com.google.android.gms.appinvite). Play services
 * are not on this machine: the invite screen that the built intent asks for is not installed, and
 * the invitation ids come back, as from that screen, under RESULT_INVITATION_IDS.
 */
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;

public class AppInviteInvitation {

	public static final String ACTION_APP_INVITE = "com.google.android.gms.appinvite.ACTION_APP_INVITE";
	public static final String RESULT_INVITATION_IDS = "com.google.android.gms.appinvite.RESULT_INVITATION_IDS";

	/** The ids of the invitations sent, or none when the invite screen did not finish with OK. */
	public static String[] getInvitationIds(int resultCode, Intent data) {
		String[] ids = data == null ? null : data.getStringArrayExtra(RESULT_INVITATION_IDS);
		return resultCode != Activity.RESULT_OK || ids == null ? new String[0] : ids;
	}

	public static class IntentBuilder {

		private final Intent intent = new Intent(ACTION_APP_INVITE);

		public IntentBuilder(CharSequence title) {
			intent.putExtra("com.google.android.gms.appinvite.TITLE", title);
		}

		public IntentBuilder setMessage(CharSequence message) {
			intent.putExtra("com.google.android.gms.appinvite.MESSAGE", message);
			return this;
		}

		public Intent build() {
			return intent;
		}
	}
}
