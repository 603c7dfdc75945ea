package com.galmetor.sds.camera;

import android.view.OrientationEventListener;

/**
 * Follows how the phone is held, in quarter turns, so that pictures come out upright and the
 * controls turn to stay readable.
 */
public class OrientationListener extends OrientationEventListener {

	private final CameraActivity activity;
	private int rotation = -1;

	public OrientationListener(CameraActivity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	public void onOrientationChanged(int orientation) {
		if (orientation == ORIENTATION_UNKNOWN)
			return;
		int snapped = (orientation + 45) / 90 % 4 * 90;
		if (snapped == rotation)
			return;
		rotation = snapped;
		activity.applyRotation((CameraPreview.backCameraInfo().orientation + snapped) % 360);
		activity.rotateControls(snapped <= 180 ? -snapped : 360 - snapped);
	}
}
