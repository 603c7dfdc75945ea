package com.galmetor.sds.document.library;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.galmetor.sds.frontend.EnhancerActivity.ImageCropper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Finds a page as the largest bright region of the picture and takes the four corners of that
 * region's outline; cuts a page out of a picture with a perspective warp.
 */
public class DocumentDetector {

	/** Detection runs on a copy whose longer side is at most this many pixels. */
	private static final int DETECTION_SIZE = 480;
	/** A page must cover at least this share of the picture. */
	private static final float MIN_PAGE_SHARE = 0.05f;

	private static DocumentDetector instance;

	public static synchronized DocumentDetector getInstance() {
		if (instance == null)
			instance = new DocumentDetector();
		return instance;
	}

	/** Corners x0,y0..x3,y3 (top-left, top-right, bottom-right, bottom-left) in the bitmap's pixels. */
	public double[] detectCorners(Bitmap bitmap) {
		double[][] corners = {{0, 0}, {bitmap.getWidth(), 0}, {bitmap.getWidth(), bitmap.getHeight()}, {0, bitmap.getHeight()}};
		double scaleX = 1, scaleY = 1;
		float scale = Math.min(1f, (float) DETECTION_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		int width = Math.max(1, Math.round(bitmap.getWidth() * scale)), height = Math.max(1, Math.round(bitmap.getHeight() * scale));
		Bitmap small = Bitmap.createScaledBitmap(bitmap, width, height, true);
		int[] gray = new int[width * height];
		small.getPixels(gray, 0, width, 0, 0, width, height);
		if (small != bitmap)
			small.recycle();
		int[] histogram = new int[256];
		for (int i = 0; i < gray.length; i++)
			histogram[gray[i] = ImageEnhancer.luminance(gray[i])]++;
		List<double[]> outline = largestRegion(gray, width, height, otsu(histogram, gray.length));
		if (!outline.isEmpty()) {
			double[][] quad = corners(hull(outline));
			if (Math.abs(cross(quad[0], quad[1], quad[2]) + cross(quad[2], quad[3], quad[0])) / 2 >= MIN_PAGE_SHARE * width * height) {
				corners = order(quad);
				scaleX = (double) bitmap.getWidth() / width;
				scaleY = (double) bitmap.getHeight() / height;
			}
		}
		double[] result = new double[8];
		for (int i = 0; i < 4; i++) {
			result[2 * i] = corners[i][0] * scaleX;
			result[2 * i + 1] = corners[i][1] * scaleY;
		}
		return result;
	}

	/** Warps the quadrilateral to an upright rectangle as large as its longer sides and writes it as a JPEG. */
	public void cropToFile(Bitmap bitmap, ImageCropper.CropPoint[] points, String path) {
		double[][] quad = new double[4][];
		for (int i = 0; i < 4; i++)
			quad[i] = new double[] {points[i].x, points[i].y};
		quad = order(quad);
		int width = (int) Math.round(Math.max(Math.hypot(quad[1][0] - quad[0][0], quad[1][1] - quad[0][1]), Math.hypot(quad[2][0] - quad[3][0], quad[2][1] - quad[3][1])));
		int height = (int) Math.round(Math.max(Math.hypot(quad[3][0] - quad[0][0], quad[3][1] - quad[0][1]), Math.hypot(quad[2][0] - quad[1][0], quad[2][1] - quad[1][1])));
		float[] source = new float[8];
		for (int i = 0; i < 8; i++)
			source[i] = (float) quad[i / 2][i % 2];
		Matrix matrix = new Matrix();
		matrix.setPolyToPoly(source, 0, new float[] {0, 0, width, 0, width, height, 0, height}, 0, 4);
		Bitmap page = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
		new Canvas(page).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
		try {
			FileOutputStream out = new FileOutputStream(path);
			page.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		page.recycle();
	}

	/** The threshold that best splits the histogram into dark and bright (Otsu). */
	private static int otsu(int[] histogram, int total) {
		long sumAll = 0, sumDark = 0;
		for (int v = 0; v < 256; v++)
			sumAll += (long) v * histogram[v];
		int dark = 0, threshold = 0;
		double best = -1;
		for (int v = 0; v < 256; v++) {
			dark += histogram[v];
			sumDark += (long) v * histogram[v];
			if (dark == 0 || dark == total)
				continue;
			double difference = (double) sumDark / dark - (double) (sumAll - sumDark) / (total - dark);
			double between = (double) dark * (total - dark) * difference * difference;
			if (between > best) {
				best = between;
				threshold = v;
			}
		}
		return threshold;
	}

	/** The pixel-edge outline (row ends) of the largest 4-connected region brighter than threshold. */
	private static List<double[]> largestRegion(int[] gray, int width, int height, int threshold) {
		int[] region = new int[gray.length], stack = new int[gray.length];
		int regions = 0, largest = 0, largestSize = 0;
		for (int start = 0; start < gray.length; start++) {
			if (gray[start] <= threshold || region[start] != 0)
				continue;
			int size = 0, top = 0;
			region[start] = ++regions;
			stack[top++] = start;
			while (top > 0) {
				int i = stack[--top], x = i % width;
				size++;
				int[] neighbours = {x > 0 ? i - 1 : -1, x < width - 1 ? i + 1 : -1, i - width, i + width};
				for (int n : neighbours)
					if (n >= 0 && n < gray.length && region[n] == 0 && gray[n] > threshold) {
						region[n] = regions;
						stack[top++] = n;
					}
			}
			if (size > largestSize) {
				largestSize = size;
				largest = regions;
			}
		}
		List<double[]> outline = new ArrayList<double[]>();
		for (int y = 0; y < height && largest > 0; y++) {
			int left = -1, right = -1;
			for (int x = 0; x < width; x++)
				if (region[y * width + x] == largest) {
					if (left < 0)
						left = x;
					right = x;
				}
			if (left >= 0)
				outline.addAll(Arrays.asList(new double[] {left, y}, new double[] {left, y + 1}, new double[] {right + 1, y}, new double[] {right + 1, y + 1}));
		}
		return outline;
	}

	/** The four corners of a convex outline of at least four points, in order around it. */
	private static double[][] corners(List<double[]> hull) {
		List<double[]> kept = new ArrayList<double[]>(hull);
		// drop the point that cuts off the least area until four remain
		while (kept.size() > 4) {
			int weakest = 0;
			double least = Double.MAX_VALUE;
			for (int i = 0; i < kept.size(); i++) {
				double area = Math.abs(cross(kept.get((i + kept.size() - 1) % kept.size()), kept.get(i), kept.get((i + 1) % kept.size())));
				if (area < least) {
					least = area;
					weakest = i;
				}
			}
			kept.remove(weakest);
		}
		double[][] quad = kept.toArray(new double[4][]);
		// noise can blunt a corner: each one moves to the outline point farthest out from its neighbours' line
		for (int i = 0; i < 4; i++) {
			double[] before = quad[(i + 3) % 4], after = quad[(i + 1) % 4];
			double side = Math.signum(cross(before, after, quad[i]));
			for (double[] point : hull)
				if (cross(before, after, point) * side > cross(before, after, quad[i]) * side)
					quad[i] = point;
		}
		return quad;
	}

	/** Convex hull (monotone chain), in order around the outline. */
	private static List<double[]> hull(List<double[]> points) {
		double[][] sorted = points.toArray(new double[points.size()][]);
		Arrays.sort(sorted, new Comparator<double[]>() {
			public int compare(double[] a, double[] b) {
				return a[0] != b[0] ? Double.compare(a[0], b[0]) : Double.compare(a[1], b[1]);
			}
		});
		double[][] hull = new double[2 * sorted.length][];
		int k = 0;
		for (int i = 0; i < sorted.length; i++) {
			while (k >= 2 && cross(hull[k - 2], hull[k - 1], sorted[i]) <= 0)
				k--;
			hull[k++] = sorted[i];
		}
		for (int i = sorted.length - 2, lower = k + 1; i >= 0; i--) {
			while (k >= lower && cross(hull[k - 2], hull[k - 1], sorted[i]) <= 0)
				k--;
			hull[k++] = sorted[i];
		}
		return new ArrayList<double[]>(Arrays.asList(hull).subList(0, Math.max(0, k - 1)));
	}

	private static double cross(double[] o, double[] a, double[] b) {
		return (a[0] - o[0]) * (b[1] - o[1]) - (a[1] - o[1]) * (b[0] - o[0]);
	}

	/** The four points clockwise on screen, starting with the top-left one. */
	private static double[][] order(double[][] quad) {
		final double cx = (quad[0][0] + quad[1][0] + quad[2][0] + quad[3][0]) / 4, cy = (quad[0][1] + quad[1][1] + quad[2][1] + quad[3][1]) / 4;
		double[][] sorted = quad.clone();
		Arrays.sort(sorted, new Comparator<double[]>() {
			public int compare(double[] a, double[] b) {
				return Double.compare(Math.atan2(a[1] - cy, a[0] - cx), Math.atan2(b[1] - cy, b[0] - cx));
			}
		});
		int first = 0;
		for (int i = 1; i < 4; i++)
			if (sorted[i][0] + sorted[i][1] < sorted[first][0] + sorted[first][1])
				first = i;
		double[][] ordered = new double[4][];
		for (int i = 0; i < 4; i++)
			ordered[i] = sorted[(first + i) % 4];
		return ordered;
	}
}
