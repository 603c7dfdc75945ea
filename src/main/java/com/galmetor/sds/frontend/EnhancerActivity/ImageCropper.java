package com.galmetor.sds.frontend.EnhancerActivity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galmetor.sds.document.library.ImageEnhancer;

/**
 * Shows the page image fitted to the view with the crop quadrilateral over it; while
 * PageEnhancerActivity.editing is set, its four corners show handles and can be dragged. Crop
 * points are in the pixels of the image shown.
 */
public class ImageCropper extends View {

	public static class CropPoint {
		public float x, y;

		public CropPoint(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}

	/** A valid crop covers at least this share of the image. */
	private static final float MIN_CROP_SHARE = 1 / 64f;

	private PageEnhancerActivity activity;
	private Bitmap image;
	private CropPoint[] points, otherPoints;
	private int angle, cropMode, dragged = -1;
	private boolean borderEnabled;
	private final float handleRadius = 12 * getResources().getDisplayMetrics().density;
	private final Matrix matrix = new Matrix(), inverse = new Matrix();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	public ImageCropper(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStrokeWidth(handleRadius / 4);
	}

	public void setActivity(PageEnhancerActivity activity) {
		this.activity = activity;
	}

	/**
	 * Makes the bitmap the image shown. Without display it is first turned by rotation (the
	 * image's own orientation); with display it is taken as it is and redrawn.
	 */
	public Bitmap prepareImage(Bitmap bitmap, int rotation, boolean display) {
		image = display ? bitmap : ImageEnhancer.getInstance().rotate(bitmap, rotation);
		angle = 0;
		postInvalidate();
		return image;
	}

	/** Shows the bitmap turned by angle, the turn the user has given the image since it was prepared. */
	public void showImage(Bitmap bitmap, int angle) {
		image = ImageEnhancer.getInstance().rotate(bitmap, angle);
		this.angle = angle;
		invalidate();
	}

	public int getRotationAngle() {
		return angle;
	}

	public Bitmap getLastImage() {
		return image;
	}

	/** Turns the image and its crop a quarter: left for direction 0, right otherwise. */
	public void setImageRotation(int direction) {
		if (image == null)
			return;
		int degrees = direction == 0 ? 270 : 90, width = image.getWidth(), height = image.getHeight();
		for (CropPoint[] corners : new CropPoint[][] {points, otherPoints})
			for (int i = 0; corners != null && i < 4; i++) {
				float x = corners[i].x;
				corners[i].x = degrees == 270 ? corners[i].y : height - corners[i].y;
				corners[i].y = degrees == 270 ? width - x : x;
			}
		image = ImageEnhancer.getInstance().rotate(image, degrees);
		angle = (angle + degrees) % 360;
		invalidate();
	}

	/** Takes a copy of the corners; the uncrop button shows unless they already span the image. */
	public void setCropRectangle(CropPoint[] corners) {
		points = new CropPoint[4];
		for (int i = 0; i < 4; i++)
			points[i] = new CropPoint(corners[i].x, corners[i].y);
		otherPoints = null;
		cropMode = 0;
		if (activity != null && image != null) {
			boolean whole = true;
			CropPoint[] all = wholeImage();
			for (int i = 0; i < 4; i++)
				whole &= Math.abs(all[i].x - points[i].x) < 1 && Math.abs(all[i].y - points[i].y) < 1;
			activity.setUnCropVisible(!whole);
		}
		invalidate();
	}

	public CropPoint[] getCropRectangle() {
		return points;
	}

	/** Mode 1 crops the whole image, mode 0 goes back to the corners held before. */
	public void setCropMode(int mode) {
		if (mode == cropMode || image == null)
			return;
		CropPoint[] kept = points;
		points = mode == 1 || otherPoints == null ? wholeImage() : otherPoints;
		otherPoints = kept;
		cropMode = mode;
		invalidate();
	}

	public void setBorderEnabled(boolean enabled) {
		borderEnabled = enabled;
		postInvalidate();
	}

	/** A convex quadrilateral that covers at least MIN_CROP_SHARE of the image. */
	public boolean hasValidCrop() {
		if (points == null || image == null)
			return false;
		float area = 0, sign = 0;
		for (int i = 0; i < 4; i++) {
			CropPoint a = points[i], b = points[(i + 1) % 4], c = points[(i + 2) % 4];
			float turn = (b.x - a.x) * (c.y - b.y) - (b.y - a.y) * (c.x - b.x);
			if (turn == 0 || turn * sign < 0)
				return false;
			sign = turn;
			area += a.x * b.y - b.x * a.y;
		}
		return Math.abs(area) / 2 >= MIN_CROP_SHARE * image.getWidth() * image.getHeight();
	}

	public void reset() {
		points = null;
		otherPoints = null;
		cropMode = 0;
		angle = 0;
		dragged = -1;
	}

	public void clearImage() {
		image = null;
		reset();
		invalidate();
	}

	public void release() {
		if (image != null && !image.isRecycled())
			image.recycle();
		image = null;
	}

	private CropPoint[] wholeImage() {
		int width = image.getWidth(), height = image.getHeight();
		return new CropPoint[] {new CropPoint(0, 0), new CropPoint(width, 0), new CropPoint(width, height), new CropPoint(0, height)};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (image == null || image.isRecycled())
			return;
		float scale = Math.min((float) getWidth() / image.getWidth(), (float) getHeight() / image.getHeight());
		matrix.setScale(scale, scale);
		matrix.postTranslate((getWidth() - image.getWidth() * scale) / 2, (getHeight() - image.getHeight() * scale) / 2);
		canvas.drawBitmap(image, matrix, paint);
		if (!borderEnabled || points == null)
			return;
		float[] corners = new float[8];
		for (int i = 0; i < 4; i++) {
			corners[2 * i] = points[i].x;
			corners[2 * i + 1] = points[i].y;
		}
		matrix.mapPoints(corners);
		Path path = new Path();
		path.moveTo(corners[0], corners[1]);
		for (int i = 2; i < 8; i += 2)
			path.lineTo(corners[i], corners[i + 1]);
		path.close();
		paint.setColor(Color.rgb(255, 143, 0));
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(path, paint);
		paint.setStyle(Paint.Style.FILL);
		for (int i = 0; PageEnhancerActivity.editing && i < 8; i += 2)
			canvas.drawCircle(corners[i], corners[i + 1], handleRadius, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!borderEnabled || points == null || image == null || !PageEnhancerActivity.editing)
			return false;
		float[] touch = {event.getX(), event.getY()};
		matrix.invert(inverse);
		inverse.mapPoints(touch);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			float reach = inverse.mapRadius(handleRadius * 3);
			dragged = -1;
			for (int i = 0; i < 4; i++) {
				float distance = (float) Math.hypot(points[i].x - touch[0], points[i].y - touch[1]);
				if (distance < reach) {
					reach = distance;
					dragged = i;
				}
			}
			return dragged >= 0;
		case MotionEvent.ACTION_MOVE:
			if (dragged >= 0) {
				points[dragged].x = Math.max(0, Math.min(image.getWidth(), touch[0]));
				points[dragged].y = Math.max(0, Math.min(image.getHeight(), touch[1]));
				invalidate();
			}
			return true;
		default:
			dragged = -1;
			return true;
		}
	}
}
