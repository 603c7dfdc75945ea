/*
 * Stand-in for the sticky-header decoration library: leaves room above the first item of each
 * header group and draws that group's header there; the header of the top visible group sticks to
 * the top of the list until the next group's header pushes it up.
 */
package ca.barrenechea.widget.recyclerview.decoration;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

	private final StickyHeaderAdapter adapter;

	public StickyHeaderDecoration(StickyHeaderAdapter adapter) {
		this.adapter = adapter;
	}

	private boolean startsGroup(int position) {
		return position == 0 || adapter.getHeaderId(position) != adapter.getHeaderId(position - 1);
	}

	private int groupStart(int position) {
		while (!startsGroup(position))
			position--;
		return position;
	}

	/** The header view of the group that starts at position, measured and laid out. */
	@SuppressWarnings("unchecked")
	private View header(RecyclerView parent, int position) {
		RecyclerView.ViewHolder holder = adapter.onCreateHeaderViewHolder(parent);
		adapter.onBindHeaderViewHolder(holder, position);
		View view = holder.itemView;
		int width = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
		int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		ViewGroup.LayoutParams params = view.getLayoutParams();
		view.measure(ViewGroup.getChildMeasureSpec(width, parent.getPaddingLeft() + parent.getPaddingRight(),
				params == null ? ViewGroup.LayoutParams.MATCH_PARENT : params.width), height);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		return view;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildAdapterPosition(view);
		if (position != RecyclerView.NO_POSITION && startsGroup(position))
			outRect.top = header(parent, position).getMeasuredHeight();
	}

	@Override
	public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			int position = parent.getChildAdapterPosition(child);
			if (position == RecyclerView.NO_POSITION || (i > 0 && !startsGroup(position)))
				continue;
			View header = header(parent, groupStart(position));
			int top = Math.max(0, child.getTop() - header.getHeight());
			if (i == 0) {
				for (int j = 1; j < parent.getChildCount(); j++) {
					int next = parent.getChildAdapterPosition(parent.getChildAt(j));
					if (next != RecyclerView.NO_POSITION && startsGroup(next)) {
						top = Math.min(top, parent.getChildAt(j).getTop() - 2 * header.getHeight());
						break;
					}
				}
			}
			canvas.save();
			canvas.translate(parent.getPaddingLeft(), top);
			header.draw(canvas);
			canvas.restore();
		}
	}
}
