package com.galmetor.sds.utils;

import android.content.Context;
import android.media.ExifInterface;

import java.io.IOException;

public class ExifUtils {

	/**
	 * The clockwise rotation in degrees that the image's EXIF orientation asks for, or 0 when the
	 * file has none or cannot be read.
	 */
	public static int getRotation(Context context, String imagePath) {
		try {
			ExifInterface exif = new ExifInterface(imagePath);
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}
}
