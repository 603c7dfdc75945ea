/*
 * Turns a SeekBar upright by swapping width and height when measuring and sizing, rotating the
 * canvas before drawing, and mapping touch height to progress with the maximum at the top. Each
 * show or touch cancels any pending hide and, with auto-hide on, posts a new one after the stored
 * delay.
 */
package com.galmetor.sds.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright, its maximum at the top; with auto-hide it hides itself a while
 * after it was last shown or touched.
 */
public class VerticalSeekBar extends SeekBar {

	private boolean autoHide;
	private int hideDelay;
	private final Runnable hider = new Runnable() {
		public void run() {
			setVisibility(INVISIBLE);
		}
	};

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAutoHide(boolean autoHide, int delay) {
		this.autoHide = autoHide;
		hideDelay = delay;
		removeCallbacks(hider);
		if (autoHide)
			postDelayed(hider, delay);
	}

	public void show() {
		setVisibility(VISIBLE);
		setAutoHide(autoHide, hideDelay);
	}

	public void setProgressAndThumb(int progress) {
		setProgress(progress);
		// Reruns sizing with the current size so the swapped layout places the thumb at the new
		// progress.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
		show();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		// Touch y maps from max at the top to 0 at the bottom: max 100, height 400, y 100 gives
		// 100 - 25 = 75.
		setProgressAndThumb(getMax() - Math.round(getMax() * event.getY() / getHeight()));
		return true;
	}
}
