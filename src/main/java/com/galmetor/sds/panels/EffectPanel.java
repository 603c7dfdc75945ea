package com.galmetor.sds.panels;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * A strip of items shown in a RelativeLayout: side by side (mode 0) or one row
 * under the other (mode 1). Child i of the container is item i's row.
 */
public class EffectPanel {

	public interface OnEffectSelectedListener {
		void onEffectSelected(EffectPanel panel, int position, int itemId);
	}

	private final Context context;
	private final LinearLayout container;
	private OnEffectSelectedListener listener;

	public EffectPanel(Context context) {
		this(context, 0);
	}

	public EffectPanel(Context context, int mode) {
		this.context = context;
		container = new LinearLayout(context);
		container.setOrientation(mode == 1 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		container.setBackgroundColor(0xcc000000);
	}

	/** Adds the item's row; a selectable row reports its position and the item's id when clicked. */
	public void addItem(final EffectItem item) {
		final int position = container.getChildCount();
		View row = item.createRow(context);
		if (item.isSelectable())
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onEffectSelected(EffectPanel.this, position, item.getId());
				}
			});
		boolean sideBySide = container.getOrientation() == LinearLayout.HORIZONTAL;
		container.addView(row, new LinearLayout.LayoutParams(sideBySide ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, sideBySide ? 1 : 0));
	}

	public ViewGroup getContainer() {
		return container;
	}

	public void setOnEffectSelectedListener(OnEffectSelectedListener listener) {
		this.listener = listener;
	}

	public void show(RelativeLayout layout) {
		if (container.getParent() == null)
			layout.addView(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		container.setVisibility(View.VISIBLE);
	}

	public void hide() {
		container.setVisibility(View.GONE);
	}

	public boolean isShowing() {
		return container.getParent() != null && container.getVisibility() == View.VISIBLE;
	}
}
