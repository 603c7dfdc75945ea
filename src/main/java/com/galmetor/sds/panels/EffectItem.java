package com.galmetor.sds.panels;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An effect of an EffectPanel: its row holds the item's ImageView (child 0) above its label.
 */
public class EffectItem {

	private final int id;
	private final String label;
	private final ImageView image;
	private boolean selectable;

	public EffectItem(int id, String label, ImageView image) {
		this.id = id;
		this.label = label;
		this.image = image;
	}

	public int getId() {
		return id;
	}

	/** A selectable item's row reports its clicks to the panel's listener. */
	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public boolean isSelectable() {
		return selectable;
	}

	protected TextView createLabel(Context context) {
		TextView text = new TextView(context);
		text.setText(label);
		text.setTextColor(Color.WHITE);
		text.setGravity(Gravity.CENTER);
		text.setVisibility(label == null ? View.GONE : View.VISIBLE);
		return text;
	}

	protected LinearLayout createRow(Context context) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.VERTICAL);
		row.setGravity(Gravity.CENTER);
		row.addView(image);
		row.addView(createLabel(context));
		return row;
	}
}
