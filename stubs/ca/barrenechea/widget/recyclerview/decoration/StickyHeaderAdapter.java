/*
 * Stand-in for the sticky-header decoration library's adapter interface: an adapter names the
 * header of each position and makes and binds the header views.
 */
package ca.barrenechea.widget.recyclerview.decoration;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public interface StickyHeaderAdapter<T extends RecyclerView.ViewHolder> {

	/** Positions with the same id share one header. */
	long getHeaderId(int position);

	T onCreateHeaderViewHolder(ViewGroup parent);

	void onBindHeaderViewHolder(T holder, int position);
}
