package com.galmetor.sds.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.android.vending.billing.IInAppBillingService;
import com.galmetor.sds.backend.service.InAppPurchaseTask;
import com.galmetor.sds.dialogs.FaxDialogFragment;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Usage events, timings and purchases are written to the log only; nothing is sent anywhere. The
 * class also holds the app's storage paths and a few checks that screens share.
 */
public class Analytics {

	private static final String TAG = "Analytics";
	public static final String FAX_PACKAGE = "com.galmetor.android.fax";
	public static final String FAX_ACTION = "com.galmetor.android.fax.action.SEND_FAX";
	/** Folder under external storage that holds one sub-folder per document. */
	public static final String APP_FOLDER = "Scans";

	public static void trackEvent(Context context, String category, String action, long value) {
		Log.d(TAG, "event " + category + " / " + action + " / " + value);
	}

	public static void trackTiming(String category, long millis, String name, String label) {
		Log.d(TAG, "timing " + category + " / " + name + " / " + label + ": " + millis + " ms");
	}

	public static void logPurchase(String buyer, String productId) {
		Log.d(TAG, "purchase " + productId + " by " + buyer);
	}

	public static void trackPurchase(String buyer, String productId) {
		logPurchase(buyer, productId);
	}

	/** The folder that holds the documents' folders, ending with a separator. */
	public static String getBasePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + APP_FOLDER + File.separator;
	}

	/** Where shared copies of page images are put, beside the documents' folders. */
	public static String getCacheDirectory() {
		return getBasePath() + ".temp";
	}

	/** Whole days from a date written as AppPreferences.DATE_FORMAT until today; 0 for no date. */
	public static long daysSince(String date) {
		try {
			Date then = new SimpleDateFormat(com.galmetor.sds.AppPreferences.DATE_FORMAT, Locale.US).parse(date);
			return TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - then.getTime());
		} catch (ParseException e) {
			return 0;
		}
	}

	/** Formats with the given pattern, or the locale's medium date when the pattern is empty. */
	public static String formatDate(Date date, String pattern) {
		DateFormat format = pattern == null || pattern.equals("") ? DateFormat.getDateInstance(DateFormat.MEDIUM)
				: new SimpleDateFormat(pattern, Locale.getDefault());
		return format.format(date);
	}

	/**
	 * True when an installed app takes the fax action. Otherwise the prompt to install one is
	 * shown and false is returned.
	 */
	public static boolean isFaxAvailable(Activity activity) {
		Intent faxIntent = new Intent(FAX_ACTION);
		faxIntent.setType("application/*");
		if (!activity.getPackageManager().queryIntentActivities(faxIntent, 0).isEmpty())
			return true;
		if (activity.getFragmentManager().findFragmentByTag("FaxDialog") == null)
			new FaxDialogFragment().show(activity.getFragmentManager(), "FaxDialog");
		return false;
	}

	public static void collapseSearch(SearchView searchView, Activity activity) {
		searchView.setQuery("", false);
		searchView.setIconified(true);
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
	}

	/** An offer needs the store, so only a connected device is eligible. */
	public static boolean isEligibleForOffer(Activity activity) {
		return NetworkChecker.isNetworkAvailable(activity);
	}

	public static boolean isWithinPeriod(Context context, long start, long end) {
		long now = Calendar.getInstance().getTimeInMillis();
		return now >= start && now <= end;
	}

	/** The register dialog's payment link buys through the connected billing service. */
	public static void onBillingServiceConnected(IInAppBillingService service, Activity activity) {
		new InAppPurchaseTask(service, activity).execute();
	}
}
