/*
 * Robolectric tests that drive MainActivity through its drawer sections, first-start dialogs, back
 * handling, in-app purchase, invitation results and the install-referrer receiver. Each test opens
 * the activity with start, which sets it up and then runs the main looper for 300 ms of simulated
 * time so posted work and fragment transactions settle before any assertion. Preferences that one
 * step writes through AppPreferences are read again by a later start in the same test, so the
 * order of steps inside a test matters. Billing is provided by binding the store's bind intent to
 * a local binder before the activity starts.
 */
package com.galmetor.sds.frontend.MainActivity;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;

import com.android.vending.billing.IInAppBillingService;
import com.galmetor.docufy.lite.R;
import com.galmetor.sds.AppPreferences;
import com.galmetor.sds.appinvite.DeepLinkActivity;
import com.galmetor.sds.backend.service.CampaignReceiver;
import com.galmetor.sds.dialogs.PromotionDialogFragment;
import com.galmetor.sds.dialogs.RegisterDialog;
import com.galmetor.sds.dialogs.ReviewDialog;
import com.galmetor.sds.frontend.MainActivity.Help_Feedback_Fragment.HelpFeedbackFragment;
import com.galmetor.sds.frontend.MainActivity.premium.PremiumFragment;
import com.galmetor.sds.frontend.MainActivity.settings.SettingsFragment;
import com.galmetor.sds.frontend.MainActivity.share.ShareAppFragment;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.appinvite.AppInviteReferral;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import com.google.common.util.concurrent.MoreExecutors;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's sections, purchases, invitations and the install campaign. */
@RunWith(RobolectricTestRunner.class)
public class MainShellTest {

	/**
	 * Application context, used to resolve expected strings and to open AppPreferences the same
	 * way the app does.
	 */
	private Context app;
	/**
	 * Activity from the most recent start; each call to start replaces it, so assertions always
	 * read the newest instance.
	 */
	private MainActivity main;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// AsyncTask background work runs synchronously on the calling thread, so a task started by
		// a click has done its work before the test moves on.
		ShadowPausedAsyncTask.overrideExecutor(MoreExecutors.directExecutor());
		// Storage permissions are granted up front so the activity never stops at a runtime
		// permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * A null intent gives a plain launch. Passing a link intent lets a test start the app as an
	 * invitation would.
	 */
	private void start(Intent intent) {
		main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
	}

	private void idle() {
		// Delayed posts due within 300 ms run here. Anything scheduled later stays queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/**
	 * Fires the drawer item as a tap would and returns whatever fragment holds the
	 * "CURRENT_FRAGMENT" tag. For items that start an activity or show a dialog instead, that is
	 * still the section shown before.
	 */
	private Fragment section(int item) {
		((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
		idle();
		return main.getFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
	}

	@Test
	public void everyDrawerSectionOpens() {
		start(null);
		assertTrue(section(R.id.drawer_settings) instanceof SettingsFragment);
		assertTrue(section(R.id.drawer_support) instanceof HelpFeedbackFragment);
		assertTrue(section(R.id.drawer_share) instanceof ShareAppFragment);
		assertTrue(section(R.id.drawer_goPremium) instanceof PremiumFragment);
		// The rate item leaves the section alone and starts a store intent for the lite package.
		section(R.id.drawer_rate);
		assertEquals("market://details?id=com.galmetor.docufy.lite", shadowOf(main).getNextStartedActivity().getDataString());
		section(R.id.drawer_promotion);
		// The promotion item adds a dialog fragment under its own tag instead of replacing the
		// section.
		assertTrue(main.getFragmentManager().findFragmentByTag("PromotionDialog") instanceof PromotionDialogFragment);
	}

	@Test
	public void turningTheScreenKeepsTheOpenSection() {
		// The controller is kept so recreate can destroy and rebuild this same activity with its
		// saved state, as a rotation does.
		org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		section(R.id.drawer_settings);
		// After recreation both the toolbar title and the tagged fragment must still match the
		// settings section.
		main = controller.recreate().get();
		idle();
		assertEquals(app.getString(R.string.navigation_settings), ((android.widget.TextView) main.findViewById(R.id.toolbarTitle)).getText().toString());
		assertTrue(main.getFragmentManager().findFragmentByTag("CURRENT_FRAGMENT") instanceof SettingsFragment);
	}

	@Test
	public void theFirstStartOffersRegistrationOnceAndACancelIsAnswered() {
		// With empty preferences the first start shows the register dialog under "REGISTER_FRAG".
		start(null);
		RegisterDialog register = (RegisterDialog) main.getFragmentManager().findFragmentByTag("REGISTER_FRAG");
		((android.app.AlertDialog) register.getDialog()).getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		android.app.DialogFragment response = (android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("RESPONSE_FRAG");
		assertEquals(app.getString(R.string.register_cancelled),
				((android.widget.TextView) response.getDialog().findViewById(R.id.message_warning)).getText().toString());
		// A second start in the same test sees the preferences the first one wrote, and this time
		// no register dialog is added.
		start(null);
		assertEquals(null, main.getFragmentManager().findFragmentByTag("REGISTER_FRAG"));
	}

	@Test
	public void leavingMyScansAsksForAReviewUntilMuted() {
		start(null);
		// Back on the starting My Scans section shows a ReviewDialog instead of closing the app.
		main.onBackPressed();
		idle();
		assertTrue(main.getFragmentManager().findFragmentByTag("ReviewDialog") instanceof ReviewDialog);
		// Once the review dialog is muted in preferences, back on a fresh start finishes the
		// activity.
		new AppPreferences(app).setReviewDialogMuted(true);
		start(null);
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	/** A store that offers the product and hands out a buy intent. */
	private static class PayingStore extends IInAppBillingService.Stub {
		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			Bundle bundle = new Bundle();
			// Response code 0 is the billing API's OK result, so the app goes on to read
			// DETAILS_LIST.
			bundle.putInt("RESPONSE_CODE", 0);
			ArrayList<String> details = new ArrayList<String>();
			// One product entry whose productId matches the id the purchase result later reports.
			details.add("{\"productId\":\"docufy_lite_offer1\",\"description\":\"Premium\"}");
			bundle.putStringArrayList("DETAILS_LIST", details);
			return bundle;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle bundle = new Bundle();
			// The buy intent only has to be a PendingIntent the activity can launch.
			// FLAG_IMMUTABLE satisfies newer platform checks.
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
					new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
			return bundle;
		}
	}

	/**
	 * Registers the binder as the service that answers the Play Store billing bind intent, then
	 * opens the premium section and taps buy.
	 */
	private void buy(android.os.IBinder store) {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "Billing"), store);
		start(null);
		section(R.id.drawer_goPremium);
		idle();
		main.findViewById(R.id.buyButton).performClick();
		idle();
	}

	@Test
	public void withoutAStorePremiumStaysLocked() {
		// A bare Binder implements none of the billing calls. The purchase cannot start, the
		// network/account toast appears and premium stays off.
		buy(new android.os.Binder());
		assertEquals(app.getString(R.string.network_account_check), ShadowToast.getTextOfLatestToast());
		assertFalse(new AppPreferences(app).isPremium());
		assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.premiumLayout).getVisibility());
	}

	@Test
	public void aPaidPurchaseUnlocksPremium() throws Exception {
		buy(new PayingStore());
		// Purchase data as the store returns it: a JSON object naming the purchased product.
		Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", new JSONObject().put("productId", "docufy_lite_offer1").toString());
		// The offer fragment must be showing before the purchase result arrives.
		assertNotNull(main.getFragmentManager().findFragmentByTag("OFFER_FRAG"));
		// Request code 1001 is the code this result is delivered under. RESULT_OK together with
		// the data turns premium on and hides the premium layout.
		shadowOf(main).callOnActivityResult(1001, Activity.RESULT_OK, data);
		assertTrue(new AppPreferences(app).isPremium());
		assertEquals(android.view.View.GONE, main.findViewById(R.id.premiumLayout).getVisibility());
	}

	@Test
	public void invitationsUnlockTheRestOfTheMonthOrSixMonths() {
		start(null);
		AppPreferences preferences = new AppPreferences(app);
		// Request code 5 carries the invitation result. With three invitation ids the reward is
		// the rest of the current month.
		shadowOf(main).callOnActivityResult(5, Activity.RESULT_OK,
				new Intent().putExtra(AppInviteInvitation.RESULT_INVITATION_IDS, new String[]{"a", "b", "c"}));
		assertEquals(app.getString(R.string.free_this_month), ShadowToast.getTextOfLatestToast());
		Calendar expiry = Calendar.getInstance();
		expiry.setTimeInMillis(preferences.getFreePeriodExpiration());
		// The expiry falls on the last day of its month, e.g. the 30th in a 30-day month.
		assertEquals(expiry.getActualMaximum(Calendar.DAY_OF_MONTH), expiry.get(Calendar.DAY_OF_MONTH));
		assertTrue(preferences.isPremiumUnlocked());
		assertFalse(preferences.isSixMonthsPeriod());

		// The stored expiry is reset before the second reward so the earlier period does not carry
		// over into the next check.
		preferences.setFreePeriodExpiration(-1L);
		String[] ten = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
		// With ten ids the six-month reward is given and its flag set.
		shadowOf(main).callOnActivityResult(5, Activity.RESULT_OK, new Intent().putExtra(AppInviteInvitation.RESULT_INVITATION_IDS, ten));
		assertEquals(app.getString(R.string.free_six_months), ShadowToast.getTextOfLatestToast());
		assertTrue(preferences.isSixMonthsPeriod());
		// A cancelled invitation result with no data only toasts send_failed.
		shadowOf(main).callOnActivityResult(5, Activity.RESULT_CANCELED, null);
		assertEquals(app.getString(R.string.send_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anInvitationLinkGivesANewMemberAMonthOnce() {
		// A referral bundle with an invitation id, shaped the way an app-invite link delivers it.
		Bundle referral = new Bundle();
		referral.putString(AppInviteReferral.INVITATION_ID, "inv-1");
		Intent link = new Intent().putExtra(AppInviteReferral.REFERRAL_BUNDLE, referral);
		start(link);
		// MainActivity hands the link on to DeepLinkActivity, which then starts an activity
		// flagged ShowInvitation and unlocks premium.
		Intent deepLink = shadowOf(main).getNextStartedActivity();
		assertEquals(DeepLinkActivity.class.getName(), deepLink.getComponent().getClassName());
		DeepLinkActivity opened = Robolectric.buildActivity(DeepLinkActivity.class, deepLink).setup().get();
		assertTrue(shadowOf(opened).getNextStartedActivity().getBooleanExtra("ShowInvitation", false));
		assertTrue(new AppPreferences(app).isPremiumUnlocked());
		// Even with the stored expiry moved to 1 ms past the epoch, a second start from the same
		// link is refused with already_have_period, so the month is granted once.
		new AppPreferences(app).setFreePeriodExpiration(1L);
		start(link);
		assertEquals(app.getString(R.string.already_have_period), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theInstallCampaignIsStoredAndF1maGivesAFreeMonth() {
		// The install referrer arrives as a query-style string of utm parameters.
		Intent install = new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", "utm_source=store&utm_medium=banner&utm_campaign=spring");
		new CampaignReceiver().onReceive(app, install);
		SharedPreferences stored = app.getSharedPreferences(AppPreferences.PREFS_NAME, Context.MODE_PRIVATE);
		assertEquals("store", stored.getString("utm_source", null));
		assertEquals("banner", stored.getString("utm_medium", null));
		assertEquals("spring", stored.getString("utm_campaign", null));
		// The same intent is reused and its referrer replaced. An empty utm_medium and a
		// utm_source with no value leave the stored values as they were, while utm_campaign is
		// overwritten.
		new CampaignReceiver().onReceive(app, install.putExtra("referrer", "utm_medium=&utm_source&utm_campaign=autumn"));
		assertEquals("banner", stored.getString("utm_medium", null));
		assertEquals("autumn", stored.getString("utm_campaign", null));
		assertFalse(new AppPreferences(app).isPremiumUnlocked());

		// utm_content=f1ma unlocks premium and starts MainActivity with ShowInvitation from the
		// application context.
		new CampaignReceiver().onReceive(app, install.putExtra("referrer", "utm_source=friend&utm_content=f1ma"));
		assertTrue(new AppPreferences(app).isPremiumUnlocked());
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue(opened.getBooleanExtra("ShowInvitation", false));
	}
}
