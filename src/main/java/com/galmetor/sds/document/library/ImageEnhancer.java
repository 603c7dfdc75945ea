package com.galmetor.sds.document.library;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * The page effects: 0 original, 1 lighten, 2 magic color, 3 gray, 4 black-white, 5 white-black.
 * Contrast and brightness run from -100 to 100 and details from 0 to 100; 0 leaves each as is.
 */
public class ImageEnhancer {

	private static ImageEnhancer instance;

	public static synchronized ImageEnhancer getInstance() {
		if (instance == null)
			instance = new ImageEnhancer();
		return instance;
	}

	public Bitmap applyEffect(Bitmap source, int effect, int contrast, int brightness, int details) {
		int width = source.getWidth(), height = source.getHeight();
		int[] pixels = new int[width * height];
		source.getPixels(pixels, 0, width, 0, 0, width, height);
		if (details > 0)
			sharpen(pixels, width, height, details / 50f);
		// contrast stretches around the middle grey (up to 3x), brightness shifts by up to 128
		int[] levels = new int[256];
		float factor = contrast >= 0 ? 1 + contrast / 50f : 1 + contrast / 100f;
		for (int v = 0; v < 256; v++)
			levels[v] = clamp((v - 128) * factor + 128 + brightness * 1.28f);
		if (effect >= 3) {
			int[] gray = new int[pixels.length];
			for (int i = 0; i < pixels.length; i++)
				gray[i] = luminance(pixels[i]);
			// black-white compares each pixel with its neighbourhood, so shadows do not turn black
			int[] mean = effect >= 4 ? boxMean(gray, width, height, Math.max(width, height) / 32 + 1) : null;
			for (int i = 0; i < pixels.length; i++) {
				int v = levels[mean == null ? gray[i] : clamp(128 + gray[i] - mean[i])];
				if (mean != null)
					v = (v < 112) == (effect == 4) ? 0 : 255;
				pixels[i] = 0xff000000 | v << 16 | v << 8 | v;
			}
		} else {
			int[][] curves = new int[3][256];
			for (int c = 0; c < 3; c++) {
				int low = 0, high = 255;
				if (effect == 2) {
					// magic color: stretch each channel from its 1st to its 99th percentile
					int[] histogram = new int[256];
					for (int pixel : pixels)
						histogram[pixel >> (16 - 8 * c) & 0xff]++;
					for (int sum = 0; (sum += histogram[low]) < pixels.length / 100; low++);
					for (int sum = 0; (sum += histogram[high]) < pixels.length / 100; high--);
					high = Math.max(high, low + 1);
				}
				for (int v = 0; v < 256; v++)
					curves[c][v] = effect == 1 ? clamp(255 * Math.pow(v / 255.0, 0.6)) : clamp(255f * (v - low) / (high - low));
			}
			for (int i = 0; i < pixels.length; i++) {
				int r = curves[0][pixels[i] >> 16 & 0xff], g = curves[1][pixels[i] >> 8 & 0xff], b = curves[2][pixels[i] & 0xff];
				if (effect == 2) {
					int y = (r * 299 + g * 587 + b * 114) / 1000;
					r = clamp(y + (r - y) * 1.3f);
					g = clamp(y + (g - y) * 1.3f);
					b = clamp(y + (b - y) * 1.3f);
				}
				pixels[i] = 0xff000000 | levels[r] << 16 | levels[g] << 8 | levels[b];
			}
		}
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, width, 0, 0, width, height);
		return result;
	}

	/** The bitmap turned clockwise by degrees; the same bitmap when degrees is a multiple of 360. */
	public Bitmap rotate(Bitmap bitmap, int degrees) {
		if (degrees % 360 == 0)
			return bitmap;
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	static int luminance(int pixel) {
		return ((pixel >> 16 & 0xff) * 299 + (pixel >> 8 & 0xff) * 587 + (pixel & 0xff) * 114) / 1000;
	}

	private static int clamp(double v) {
		return (int) Math.max(0, Math.min(255, Math.round(v)));
	}

	/** Unsharp mask: each channel moves away from its 3x3 average by amount times the difference. */
	private static void sharpen(int[] pixels, int width, int height, float amount) {
		int[] source = pixels.clone();
		for (int y = 1; y < height - 1; y++)
			for (int x = 1; x < width - 1; x++) {
				int i = y * width + x, pixel = 0xff000000;
				for (int shift = 0; shift <= 16; shift += 8) {
					int sum = 0;
					for (int dy = -width; dy <= width; dy += width)
						for (int dx = -1; dx <= 1; dx++)
							sum += source[i + dy + dx] >> shift & 0xff;
					int v = source[i] >> shift & 0xff;
					pixel |= clamp(v + amount * (v - sum / 9f)) << shift;
				}
				pixels[i] = pixel;
			}
	}

	/** The mean of each value's (2 radius + 1) square, cut at the edges, from an integral image. */
	private static int[] boxMean(int[] values, int width, int height, int radius) {
		long[] integral = new long[(width + 1) * (height + 1)];
		for (int y = 0; y < height; y++)
			for (int x = 0, row = 0; x < width; x++) {
				row += values[y * width + x];
				integral[(y + 1) * (width + 1) + x + 1] = integral[y * (width + 1) + x + 1] + row;
			}
		int[] mean = new int[values.length];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				int x0 = Math.max(0, x - radius), x1 = Math.min(width, x + radius + 1);
				int y0 = Math.max(0, y - radius), y1 = Math.min(height, y + radius + 1);
				long sum = integral[y1 * (width + 1) + x1] - integral[y0 * (width + 1) + x1]
						- integral[y1 * (width + 1) + x0] + integral[y0 * (width + 1) + x0];
				mean[y * width + x] = (int) (sum / ((x1 - x0) * (y1 - y0)));
			}
		return mean;
	}
}
