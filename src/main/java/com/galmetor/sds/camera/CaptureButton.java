/*
 * Draws the shutter button's image and, in batch mode, the caller's sequence text centred near its
 * bottom edge. Each setter triggers a redraw.
 */
package com.galmetor.sds.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * The shutter button; in batch mode it shows the number of pictures taken so far.
 */
public class CaptureButton extends ImageButton {

	private boolean batchModeEnabled;
	private String sequence = "";
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CaptureButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.WHITE);
		paint.setFakeBoldText(true);
		paint.setTextAlign(Paint.Align.CENTER);
		// Sized at 16 scaled pixels, so the text follows the user's font size setting.
		paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
	}

	public boolean isBatchModeEnabled() {
		return batchModeEnabled;
	}

	public void setBatchModeEnabled(boolean enabled) {
		batchModeEnabled = enabled;
		invalidate();
	}

	public void setSequence(String sequence) {
		this.sequence = sequence;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// drawText places the baseline, so the text sits half its size above the bottom edge and
		// is centred across the button.
		if (batchModeEnabled)
			canvas.drawText(sequence, getWidth() / 2f, getHeight() - paint.getTextSize() / 2, paint);
	}
}
