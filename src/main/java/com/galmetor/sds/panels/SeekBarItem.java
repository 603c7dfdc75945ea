/*
 * A panel row for one adjustment: label, an optional icon at each end and a seek bar stretched
 * between them. No image is passed to EffectItem; the row is built horizontally here instead of
 * the image-over-label layout.
 */
package com.galmetor.sds.panels;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Space;

/**
 * A row of the adjustments panel: label (child 0), left image (1), seek bar or a Space
 * (2) and right image (3).
 */
public class SeekBarItem extends EffectItem {

	/**
	 * Either drawable may be null, which hides that icon.
	 */
	private final Drawable leftDrawable, rightDrawable;
	private final SeekBar seekBar;

	public SeekBarItem(int id, String label, Drawable leftDrawable, Drawable rightDrawable, SeekBar seekBar) {
		super(id, label, null);
		this.leftDrawable = leftDrawable;
		this.rightDrawable = rightDrawable;
		this.seekBar = seekBar;
	}

	@Override
	protected LinearLayout createRow(Context context) {
		LinearLayout row = new LinearLayout(context);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.addView(createLabel(context));
		row.addView(createImage(context, leftDrawable));
		// Width 0 with weight 1 gives the bar all width the label and icons leave; a Space holds
		// that gap when there is no bar, so the right icon stays at the end.
		row.addView(seekBar != null ? seekBar : new Space(context), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		row.addView(createImage(context, rightDrawable));
		return row;
	}

	private static ImageView createImage(Context context, Drawable drawable) {
		ImageView image = new ImageView(context);
		image.setImageDrawable(drawable);
		image.setVisibility(drawable == null ? View.GONE : View.VISIBLE);
		return image;
	}
}
