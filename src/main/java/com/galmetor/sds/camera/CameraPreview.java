/*
 * Shows a camera's live preview on a surface and keeps its size, orientation and zoom in step with
 * that camera. The owner hands in an open camera with setCamera. The surface callbacks track
 * whether a surface exists, and each surfaceChanged calls refreshPreview, which picks a preview
 * size, restarts the preview and then tells the SurfaceCreatedListener the camera is ready.
 * onMeasure caps the height by the picture's shape and onLayout reports the laid-out rectangle.
 * Pinches become zoom requests to the ZoomChangedListener, and this class never sets the camera's
 * zoom itself.
 */
package com.galmetor.sds.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The camera's live picture, as tall as the picture size's shape allows on the portrait screen.
 * A pinch changes the zoom level (1 to the camera's maximum) through the ZoomChangedListener.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	public interface SurfaceCreatedListener {
		void onCameraReady();

		/**
		 * Receives the view's bounds, in its parent's coordinates, after each layout that changed
		 * them.
		 */
		void adjustPreviewRect(Rect r);
	}

	public interface ZoomChangedListener {
		/**
		 * Gets a zero-based index, one less than the rounded gesture level, while zoomLevel and
		 * maxZoom count from 1.
		 */
		void onZoomChanged(int zoom);

		void onZoomGesture();
	}

	private Camera camera;
	private boolean surfaceReady, previewRunning;
	/**
	 * zoomLevel changes only through setZoomLevel, so onScale keeps reporting until the owner
	 * stores the new level.
	 */
	private int zoomLevel = 1, maxZoom = 1;
	private float gestureZoom;
	private SurfaceCreatedListener surfaceListener;
	private ZoomChangedListener zoomListener;
	private final ScaleGestureDetector scaleDetector;

	public CameraPreview(Context context) {
		super(context);
		getHolder().addCallback(this);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				// Each pinch starts from the stored level, so a new gesture carries on from the
				// current zoom instead of jumping.
				gestureZoom = zoomLevel;
				if (zoomListener != null)
					zoomListener.onZoomGesture();
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// doubling the distance between the fingers sweeps the whole zoom range
				gestureZoom = Math.max(1, Math.min(maxZoom, gestureZoom + (detector.getScaleFactor() - 1) * maxZoom));
				// Example: with maxZoom 10, level 4 and a scale factor of 1.05, the level becomes
				// 4 + 0.05 × 10 = 4.5, which rounds to 5 and differs from 4, so the listener gets
				// index 4.
				if (zoomListener != null && Math.round(gestureZoom) != zoomLevel)
					zoomListener.onZoomChanged(Math.round(gestureZoom) - 1);
				return true;
			}
		});
	}

	/** The back camera's facts: Camera.open() opens the first camera facing back. */
	static Camera.CameraInfo backCameraInfo() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Stops at the first back-facing camera. With none, info holds the last camera read, and
		// with no cameras at all it stays a blank CameraInfo.
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
				break;
		}
		return info;
	}

	public void setCamera(Camera camera) {
		this.camera = camera;
		// A newly set camera has no preview running, so the flag is cleared for startPreview to
		// act. requestLayout runs because onMeasure depends on the camera's picture size.
		previewRunning = false;
		requestLayout();
	}

	public void setOnSurfaceCreatedListener(SurfaceCreatedListener listener) {
		surfaceListener = listener;
	}

	public void setOnZoomChangedListener(ZoomChangedListener listener) {
		zoomListener = listener;
	}

	public void setZoomLevel(int level) {
		zoomLevel = level;
	}

	public void setMaxZoom(int max) {
		maxZoom = max;
	}

	public boolean isPreviewRunning() {
		return previewRunning;
	}

	/** Starts the camera's preview on this surface once both are there. */
	public void startPreview() {
		// A missing camera or surface makes this a no-op, and surfaceChanged calls it again
		// through refreshPreview once the surface exists.
		if (camera == null || !surfaceReady || previewRunning)
			return;
		try {
			camera.setPreviewDisplay(getHolder());
		} catch (IOException e) {
			// When the display cannot be attached, previewRunning stays false, so a later call
			// retries.
			e.printStackTrace();
			return;
		}
		// Uses the back camera's sensor orientation unchanged, which fits a screen held in
		// portrait.
		camera.setDisplayOrientation(backCameraInfo().orientation);
		camera.startPreview();
		previewRunning = true;
	}

	public void stopPreview() {
		if (camera != null && previewRunning)
			camera.stopPreview();
		previewRunning = false;
	}

	/** Sets the preview size closest in shape (then largest) to the picture size, and restarts. */
	public void refreshPreview() {
		if (camera == null)
			return;
		stopPreview();
		Camera.Parameters parameters = camera.getParameters();
		Camera.Size picture = parameters.getPictureSize(), best = null;
		double ratio = (double) picture.width / picture.height, bestScore = Double.MAX_VALUE;
		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			// The shape difference times 1e9 outweighs any pixel count, so area only breaks ties
			// between equal shapes. For a 4000x3000 picture (1.333), 1440x1080 scores 0 - 1555200
			// and beats 1920x1080, which scores about 0.444e9 - 2073600.
			double score = Math.abs((double) size.width / size.height - ratio) * 1e9 - size.width * size.height;
			if (score < bestScore) {
				bestScore = score;
				best = size;
			}
		}
		parameters.setPreviewSize(best.width, best.height);
		camera.setParameters(parameters);
		requestLayout();
		startPreview();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);
		if (camera != null) {
			Camera.Size size = camera.getParameters().getPictureSize();
			// Long side over short side makes the height follow the picture's long side. A width
			// of 1080 and a 4000x3000 picture give 1080 × 4000 / 3000 = 1440, which is used unless
			// less height is offered.
			height = Math.min(height, width * Math.max(size.width, size.height) / Math.min(size.width, size.height));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Only changed layouts are reported, so the listener hears of the rectangle just when the
		// bounds move.
		if (changed && surfaceListener != null)
			surfaceListener.adjustPreviewRect(new Rect(left, top, right, bottom));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return scaleDetector.onTouchEvent(event);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		surfaceReady = true;
		// refreshPreview does nothing without a camera, and then only the flag is updated.
		refreshPreview();
		if (camera != null && surfaceListener != null)
			surfaceListener.onCameraReady();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stopping first keeps the camera from drawing to a surface that is going away.
		stopPreview();
		surfaceReady = false;
	}
}
