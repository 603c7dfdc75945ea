package com.galmetor.sds.utils;

import android.graphics.BitmapFactory;

/**
 * Picks the power-of-two subsampling that decodes an image close to, and not below, a target
 * size.
 */
public class ImageSizes {

	/**
	 * Uses the options' bounds when they are already read, otherwise reads them from the file.
	 * Returns 1 when the image is no larger than the target or cannot be read.
	 */
	public static int sampleSize(BitmapFactory.Options options, String imagePath, int targetWidth, int targetHeight) {
		int width = options.outWidth;
		int height = options.outHeight;
		if (width <= 0 || height <= 0) {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imagePath, bounds);
			width = bounds.outWidth;
			height = bounds.outHeight;
		}
		int sampleSize = 1;
		if (targetWidth > 0 && targetHeight > 0) {
			while (width / (sampleSize * 2) >= targetWidth && height / (sampleSize * 2) >= targetHeight) {
				sampleSize *= 2;
			}
		}
		return sampleSize;
	}

	public static void setSampleSize(BitmapFactory.Options options, String imagePath, float targetWidth, float targetHeight) {
		options.inSampleSize = sampleSize(options, imagePath, (int) targetWidth, (int) targetHeight);
	}
}
