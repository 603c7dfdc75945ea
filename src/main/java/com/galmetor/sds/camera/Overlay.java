/*
 * Draws framing guides and an optional level bubble over the camera preview, inside the rectangle
 * given by setPreviewRect or over the whole view before one is set. While the balancer is on and
 * sensors are active, accelerometer readings are smoothed into a tilt that moves the bubble. A
 * mode other than 1 or 2 draws no guide.
 */
package com.galmetor.sds.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;

/**
 * Guides over the preview: a 3x3 grid (mode 1) or corner marks (mode 2), and the balancer, a
 * bubble that sits in its ring when the phone lies level over the page.
 */
public class Overlay extends View implements SensorEventListener {

	private int mode;
	private boolean balancerEnabled;
	private Rect previewRect;
	private float tiltX, tiltY;
	private final SensorManager sensorManager;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Overlay(Context context) {
		super(context);
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
		invalidate();
	}

	public boolean isBalancerEnabled() {
		return balancerEnabled;
	}

	public void setBalancerEnabled(boolean enabled) {
		balancerEnabled = enabled;
		setSensorsActive(enabled);
		invalidate();
	}

	/** Listens to the accelerometer while active and the balancer is on. */
	public void setSensorsActive(boolean active) {
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Registers only when the caller wants sensors, the balancer is on and the device has an
		// accelerometer; every other case unregisters.
		if (active && balancerEnabled && accelerometer != null)
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		else
			sensorManager.unregisterListener(this);
	}

	public void setPreviewRect(Rect rect) {
		previewRect = rect;
		invalidate();
	}

	public void onSensorChanged(SensorEvent event) {
		// Each reading counts for a fifth of the new tilt, which damps shake. A jump from 0 to 9.8
		// reads 1.96 after one event.
		tiltX = tiltX * 0.8f + event.values[0] * 0.2f;
		tiltY = tiltY * 0.8f + event.values[1] * 0.2f;
		invalidate();
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect r = previewRect != null ? previewRect : new Rect(0, 0, getWidth(), getHeight());
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.WHITE);
		if (mode == 1) {
			for (int i = 1; i < 3; i++) {
				canvas.drawLine(r.left + r.width() * i / 3f, r.top, r.left + r.width() * i / 3f, r.bottom, paint);
				canvas.drawLine(r.left, r.top + r.height() * i / 3f, r.right, r.top + r.height() * i / 3f, paint);
			}
		} else if (mode == 2) {
			float length = Math.min(r.width(), r.height()) / 8f;
			for (int i = 0; i < 4; i++) {
				// i = 0 is top-left, 1 top-right, 2 bottom-right and 3 bottom-left. Each mark runs
				// inward from its corner along both edges.
				float x = i % 3 == 0 ? r.left : r.right, y = i < 2 ? r.top : r.bottom;
				canvas.drawLine(x, y, x + (i % 3 == 0 ? length : -length), y, paint);
				canvas.drawLine(x, y, x, y + (i < 2 ? length : -length), paint);
			}
		}
		if (balancerEnabled) {
			// a tilt of one g puts the bubble two ring radii away from the centre
			float radius = Math.min(r.width(), r.height()) / 12f;
			// A tilt of half a g on x gives dx = -radius, so the bubble sits one ring radius off
			// centre.
			float dx = -tiltX / SensorManager.GRAVITY_EARTH * 2 * radius, dy = tiltY / SensorManager.GRAVITY_EARTH * 2 * radius;
			canvas.drawCircle(r.centerX(), r.centerY(), radius, paint);
			paint.setStyle(Paint.Style.FILL);
			// Green when the bubble's centre lies within a quarter radius of the ring's centre,
			// red otherwise.
			paint.setColor(Math.hypot(dx, dy) < radius / 4 ? Color.GREEN : Color.RED);
			canvas.drawCircle(r.centerX() + dx, r.centerY() + dy, radius / 4, paint);
		}
	}
}
