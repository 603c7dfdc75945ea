/*
 * Keeps the scanner's settings and the user's state in one private SharedPreferences file, with
 * one typed getter or setter per key and the default chosen at each read. Every write goes through
 * a put helper that commits a single key with apply, so later reads see the value at once while
 * the disk write finishes in the background. Several methods are second names over one key, such
 * as isFullVersion and isPremium, or isRecommendUsEnabled and setShowSharingPopup. Building an
 * instance records the first launch date once, and getInstallDate and getRecommendUsTime read it
 * back.
 */
package com.galmetor.sds;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The app's settings and user state, kept in one SharedPreferences file. Where callers use two
 * names for one thing, both read and write the same key. A new install is a free user: not
 * premium, not subscribed, not on trial, with no free period.
 */
public class AppPreferences {

	/**
	 * All values below are stored under this file name, so renaming it leaves existing installs
	 * reading only defaults.
	 */
	public static final String PREFS_NAME = "sds_preferences";
	/** Pages a free user may keep. */
	public static final int FREE_PAGE_QUOTA = 20;
	/**
	 * Dates are stored as fixed-width year-month-day text, so two stored dates compare in time
	 * order as plain strings.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * These strings are the stored key names: changing one orphans the value saved under it, and
	 * two constants with the same text would share one value.
	 */
	private static final String PREMIUM = "premium";
	private static final String SUBSCRIBED = "subscribed";
	private static final String TRIAL = "trial";
	private static final String FREE_PERIOD_EXPIRATION = "free_period_expiration";
	private static final String SIX_MONTHS_PERIOD = "six_months_period";
	private static final String FREE_MONTHS_REMAINING = "free_months_remaining";
	private static final String REFERRAL_ID = "referral_id";
	private static final String FIRST_RUN = "first_run";
	private static final String FIRST_LAUNCH = "first_launch";
	private static final String VIEW_MODE = "view_mode";
	private static final String SORT_ORDER = "sort_order";
	private static final String SYSTEM_CAMERA = "system_camera";
	private static final String AUTO_CROP = "auto_crop";
	private static final String CAPTURE_ON_START = "capture_on_start";
	private static final String JPEG_QUALITY = "jpeg_quality";
	private static final String SYNC_TIME = "sync_time";
	private static final String FLASH_MODE = "flash_mode";
	private static final String GRID_MODE = "grid_mode";
	private static final String BALANCER = "balancer";
	private static final String PICTURE_WIDTH = "picture_width";
	private static final String PICTURE_HEIGHT = "picture_height";
	private static final String CONTRAST = "contrast";
	private static final String BRIGHTNESS = "brightness";
	private static final String DETAILS = "details";
	private static final String LAST_EFFECT = "last_effect";
	private static final String HELP_SHOWN = "help_shown";
	private static final String IMPORT_FINISHED = "import_finished";
	private static final String SHARING_POPUP = "sharing_popup";
	private static final String RECOMMEND_TIME = "recommend_time";
	private static final String CHECK_RECOMMEND = "check_recommend";
	private static final String SHARE_SECTION = "share_section_requested";
	private static final String INVITE_SECTION = "invite_section_requested";
	private static final String SHARE_SOURCE = "share_source";
	private static final String FAX_PROMPT_ENABLED = "fax_prompt_enabled";
	private static final String FAX_PROMPT_HANDLED = "fax_prompt_handled";
	private static final String FAX_PROMPT_DATE = "fax_prompt_date";
	private static final String REGISTER_SHOWN = "register_shown";
	private static final String REGISTERED = "registered";
	private static final String APP_OF_THE_DAY_SHOWN = "app_of_the_day_shown";
	private static final String OFFER_DATE = "offer_date";
	private static final String LAST_OFFER = "last_offer";
	private static final String PRODUCT_ID = "product_id";
	private static final String REVIEW_PROMPT_TIME = "review_prompt_time";
	private static final String REVIEW_MUTED = "review_muted";
	private static final String CAMPAIGN_TRACKED = "campaign_tracked";
	private static final String UTM_SOURCE = "utm_source";
	private static final String UTM_MEDIUM = "utm_medium";
	private static final String UTM_CAMPAIGN = "utm_campaign";
	private static final String USER_ID = "user_id";
	private static final String USER_NAME = "user_name";
	private static final String USER_EMAIL = "user_email";
	private static final String DEVICE_ID = "device_id";

	/**
	 * Android returns one shared object per file name within a process, so separate instances see
	 * each other's writes at once.
	 */
	private final SharedPreferences prefs;

	public AppPreferences(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Testing with contains rather than reading a default means the date is written only by
		// the first construction. For example, an instance built on day one and another built a
		// week later both leave FIRST_LAUNCH at day one.
		if (!prefs.contains(FIRST_LAUNCH)) {
			prefs.edit().putString(FIRST_LAUNCH, today()).apply();
		}
	}

	private static String today() {
		// Locale.US keeps the digits and layout the same whatever the device language, so stored
		// dates stay comparable and parseable with DATE_FORMAT.
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
	}

	/**
	 * Each helper opens its own editor and applies one key, so two calls in a row are two separate
	 * commits, not one atomic change. apply updates memory at once and writes to disk later
	 * without reporting failure.
	 */
	private void put(String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}

	private void put(String key, int value) {
		prefs.edit().putInt(key, value).apply();
	}

	private void put(String key, long value) {
		prefs.edit().putLong(key, value).apply();
	}

	private void put(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	// Premium, subscription, trial and free periods

	public boolean isPremium() {
		// False on a new install, and nothing in this class writes false back once setPremium has
		// run.
		return prefs.getBoolean(PREMIUM, false);
	}

	public boolean isFullVersion() {
		return isPremium();
	}

	public void setPremium() {
		put(PREMIUM, true);
	}

	public void setPremiumPurchased() {
		setPremium();
	}

	public boolean isSubscribed() {
		return prefs.getBoolean(SUBSCRIBED, false);
	}

	public boolean isTrial() {
		return prefs.getBoolean(TRIAL, false);
	}

	public void setTrial(boolean trial) {
		put(TRIAL, trial);
	}

	/** True while a free period from invites or a campaign has not yet expired. */
	public boolean isPremiumUnlocked() {
		// The default -1 from getFreePeriodExpiration is below any current time, so a user who
		// never got a free period reads false. An expiry one month ahead reads true until that
		// instant passes, then false with no write needed.
		return getFreePeriodExpiration() > Calendar.getInstance().getTimeInMillis();
	}

	public long getFreePeriodExpiration() {
		// -1 when never set, otherwise milliseconds since the epoch, as Calendar.getTimeInMillis
		// gives.
		return prefs.getLong(FREE_PERIOD_EXPIRATION, -1L);
	}

	public void setFreePeriodExpiration(long expiration) {
		put(FREE_PERIOD_EXPIRATION, expiration);
	}

	/**
	 * Same key as setFreePeriodExpiration, so either name overwrites the other's value.
	 */
	public void setFreeMonthExpiry(long expiration) {
		setFreePeriodExpiration(expiration);
	}

	public void setFreeMonthsRemaining(String months) {
		put(FREE_MONTHS_REMAINING, months);
	}

	public boolean isSixMonthsPeriod() {
		return prefs.getBoolean(SIX_MONTHS_PERIOD, false);
	}

	public void setSixMonthsPeriod(boolean sixMonths) {
		put(SIX_MONTHS_PERIOD, sixMonths);
	}

	public String getReferralId() {
		// null rather than an empty string until an id is saved, so callers can tell whether one
		// was ever recorded.
		return prefs.getString(REFERRAL_ID, null);
	}

	public void setReferralId(String referralId) {
		put(REFERRAL_ID, referralId);
	}

	public int getFreePageQuota() {
		// A fixed count, not stored, so getPageQuota returns 20 for every user.
		return FREE_PAGE_QUOTA;
	}

	public int getPageQuota() {
		return getFreePageQuota();
	}

	public String getProductId() {
		return prefs.getString(PRODUCT_ID, "docufy_lite_offer1");
	}

	public long getOfferDate() {
		return prefs.getLong(OFFER_DATE, 0L);
	}

	public void setLastOffer(String offer) {
		put(LAST_OFFER, offer);
	}

	// First run

	public boolean isFirstRun() {
		// Defaults to true, so a new install counts as a first run until setFirstRun(false) is
		// called.
		return prefs.getBoolean(FIRST_RUN, true);
	}

	public void setFirstRun(boolean firstRun) {
		put(FIRST_RUN, firstRun);
	}

	public String getInstallDate() {
		// The constructor has already written this key, so the today() fallback only covers a key
		// removed after construction.
		return prefs.getString(FIRST_LAUNCH, today());
	}

	// My Scans

	public int getViewMode() {
		return prefs.getInt(VIEW_MODE, 1);
	}

	public void setViewMode(int mode) {
		put(VIEW_MODE, mode);
	}

	public String getSortOrder() {
		// The default is the text of an SQL ordering term, name ascending and ignoring case, and a
		// stored value replaces it whole.
		return prefs.getString(SORT_ORDER, "name COLLATE NOCASE ASC");
	}

	public void setSortOrder(String order) {
		put(SORT_ORDER, order);
	}

	// Capture and PDF

	public boolean useSystemCamera() {
		return prefs.getBoolean(SYSTEM_CAMERA, false);
	}

	public boolean isAutoCropEnabled() {
		return prefs.getBoolean(AUTO_CROP, false);
	}

	public boolean isCaptureOnStartEnabled() {
		return prefs.getBoolean(CAPTURE_ON_START, false);
	}

	public int getJpegQuality() {
		return prefs.getInt(JPEG_QUALITY, 85);
	}

	public long getSyncTime() {
		return prefs.getLong(SYNC_TIME, 0L);
	}

	public String getFlashMode() {
		// Empty string when no flash mode has been chosen.
		return prefs.getString(FLASH_MODE, "");
	}

	public void setFlashMode(String mode) {
		put(FLASH_MODE, mode);
	}

	public int getGridMode() {
		return prefs.getInt(GRID_MODE, 0);
	}

	public void setGridMode(int mode) {
		put(GRID_MODE, mode);
	}

	public boolean isBalancerEnabled() {
		return prefs.getBoolean(BALANCER, false);
	}

	public void setBalancerEnabled(boolean enabled) {
		put(BALANCER, enabled);
	}

	public int getPictureWidth() {
		// Width and height both read 0 until a size is saved.
		return prefs.getInt(PICTURE_WIDTH, 0);
	}

	public void setPictureWidth(int width) {
		put(PICTURE_WIDTH, width);
	}

	public int getPictureHeight() {
		return prefs.getInt(PICTURE_HEIGHT, 0);
	}

	public void setPictureHeight(int height) {
		put(PICTURE_HEIGHT, height);
	}

	// Enhancer

	public int getContrast() {
		// Contrast and brightness start at 50 and details at 100 on a new install.
		return prefs.getInt(CONTRAST, 50);
	}

	public void setContrast(int contrast) {
		put(CONTRAST, contrast);
	}

	public int getBrightness() {
		return prefs.getInt(BRIGHTNESS, 50);
	}

	public void setBrightness(int brightness) {
		put(BRIGHTNESS, brightness);
	}

	public int getDetails() {
		return prefs.getInt(DETAILS, 100);
	}

	public void setDetails(int details) {
		put(DETAILS, details);
	}

	public int getLastEffect() {
		return prefs.getInt(LAST_EFFECT, 0);
	}

	public void setLastEffect(int effect) {
		put(LAST_EFFECT, effect);
	}

	public boolean isHelpShown() {
		return prefs.getBoolean(HELP_SHOWN, false);
	}

	public void setHelpShown(boolean shown) {
		put(HELP_SHOWN, shown);
	}

	public void setImportFinished(boolean finished) {
		put(IMPORT_FINISHED, finished);
	}

	// Recommend-us prompt and the share section

	public boolean isRecommendUsEnabled() {
		// Reads the same key that setShowSharingPopup writes, so the two names control one switch,
		// which is on by default.
		return prefs.getBoolean(SHARING_POPUP, true);
	}

	public void setShowSharingPopup(boolean show) {
		put(SHARING_POPUP, show);
	}

	/** The day the prompt was last shown, or the first launch before that. */
	public String getRecommendUsTime() {
		// Falls back to getInstallDate, so a new install reads its first launch day until
		// markRecommendUsShown stores a date.
		return prefs.getString(RECOMMEND_TIME, getInstallDate());
	}

	public void markRecommendUsShown() {
		// Replaces the earlier date with today's, in DATE_FORMAT.
		put(RECOMMEND_TIME, today());
	}

	public boolean shouldCheckRecommendUs() {
		return prefs.getBoolean(CHECK_RECOMMEND, false);
	}

	public void setCheckRecommendUs(boolean check) {
		put(CHECK_RECOMMEND, check);
	}

	public boolean isShareSectionRequested() {
		return prefs.getBoolean(SHARE_SECTION, false);
	}

	public void setShareSectionRequested(boolean requested) {
		put(SHARE_SECTION, requested);
	}

	public boolean isInviteSectionRequested() {
		return prefs.getBoolean(INVITE_SECTION, false);
	}

	public void setInviteSectionRequested(boolean requested) {
		put(INVITE_SECTION, requested);
	}

	public void setShareSource(String source) {
		put(SHARE_SOURCE, source);
	}

	public String getShareSource() {
		// Empty string, not null, when nothing was stored.
		return prefs.getString(SHARE_SOURCE, "");
	}

	// Fax prompt

	public boolean isFaxPromptEnabled() {
		return prefs.getBoolean(FAX_PROMPT_ENABLED, true);
	}

	public boolean isFaxPromptHandled() {
		return prefs.getBoolean(FAX_PROMPT_HANDLED, false);
	}

	public void setFaxPromptChecked(boolean checked) {
		// Writes the same key that isFaxPromptHandled reads.
		put(FAX_PROMPT_HANDLED, checked);
	}

	/** The day the fax prompt was put off, or "" when it never was. */
	public String getFaxPromptDate() {
		return prefs.getString(FAX_PROMPT_DATE, "");
	}

	// Register, offers and review

	public boolean shouldShowRegister() {
		// Inverted read: true until markRegisterShown stores true, after which it stays false
		// because nothing here clears the key.
		return !prefs.getBoolean(REGISTER_SHOWN, false);
	}

	public void markRegisterShown() {
		put(REGISTER_SHOWN, true);
	}

	public boolean hasRegistered() {
		return prefs.getBoolean(REGISTERED, false);
	}

	public boolean isAppOfTheDayEnabled() {
		// Same inverted pattern as shouldShowRegister: enabled until markAppOfTheDayShown runs.
		return !prefs.getBoolean(APP_OF_THE_DAY_SHOWN, false);
	}

	public void markAppOfTheDayShown() {
		put(APP_OF_THE_DAY_SHOWN, true);
	}

	public void setReviewPromptTime(long time) {
		put(REVIEW_PROMPT_TIME, time);
	}

	public boolean isReviewDialogMuted() {
		return prefs.getBoolean(REVIEW_MUTED, false);
	}

	public void setReviewDialogMuted(boolean muted) {
		put(REVIEW_MUTED, muted);
	}

	// Install campaign

	public void setCampaignTracked(boolean tracked) {
		put(CAMPAIGN_TRACKED, tracked);
	}

	public void setUtmSource(String source) {
		put(UTM_SOURCE, source);
	}

	public void setUtmMedium(String medium) {
		put(UTM_MEDIUM, medium);
	}

	public void setUtmCampaign(String campaign) {
		put(UTM_CAMPAIGN, campaign);
	}

	// Account details, only logged with purchases

	public String getUserId() {
		// The user id, name, email and device id all read as empty strings when absent.
		return prefs.getString(USER_ID, "");
	}

	public String getUserName() {
		return prefs.getString(USER_NAME, "");
	}

	public String getUserEmail() {
		return prefs.getString(USER_EMAIL, "");
	}

	public String getAccountName() {
		// Another name for getUserEmail, over the same key.
		return getUserEmail();
	}

	public String getDeviceId() {
		return prefs.getString(DEVICE_ID, "");
	}
}
