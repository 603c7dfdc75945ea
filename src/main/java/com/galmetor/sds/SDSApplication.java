package com.galmetor.sds;

import android.app.Application;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets up the image loader and holds the state that screens share while the app runs: the
 * clipboard of cut file ids and the id of the copied page.
 */
public class SDSApplication extends Application {

	public static String packageName;
	public static DisplayImageOptions displayOptions;

	private static Object[] clipboard;
	private static boolean cutMode;
	private static int copiedPageId = -1;

	@Override
	public void onCreate() {
		super.onCreate();
		packageName = getPackageName();
		displayOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.considerExifParams(true)
				.build();
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
					.defaultDisplayImageOptions(displayOptions)
					.build());
		}
	}

	public static void setClipboard(Object[] ids) {
		clipboard = ids;
	}

	public static Object[] getClipboard() {
		return clipboard;
	}

	public static boolean hasClipboard() {
		return clipboard != null && clipboard.length > 0;
	}

	public static void clearClipboard() {
		clipboard = null;
	}

	public static void setCutMode(boolean cut) {
		cutMode = cut;
	}

	public static int getCopiedPageId() {
		return copiedPageId;
	}

	public static void setCopiedPageId(int pageId) {
		copiedPageId = pageId;
	}
}
