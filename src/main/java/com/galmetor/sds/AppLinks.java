package com.galmetor.sds;

/**
 * Addresses the app opens in a browser or in the store.
 */
public class AppLinks {

	private static final String SITE = "https://app.example";

	public static String getPrivacyUrl() {
		return SITE + "/privacy";
	}

	public static String getRateAppLink() {
		return "market://details?id=" + SDSApplication.packageName;
	}

	public static String getSupportEmail() {
		return "support@app.example";
	}

	public static String getShareLink() {
		return "https://play.google.com/store/apps/details?id=" + SDSApplication.packageName;
	}
}
