package com.galmetor.sds;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * A RecyclerView adapter over the rows of a cursor; each row's id is its _id column.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

	private Cursor cursor;

	public CursorRecyclerAdapter(Context context, Cursor cursor) {
		this.cursor = cursor;
	}

	public abstract void bindDocumentViewHolder(VH holder, Cursor cursor);

	@Override
	public void onBindViewHolder(VH holder, int position) {
		cursor.moveToPosition(position);
		bindDocumentViewHolder(holder, cursor);
	}

	@Override
	public int getItemCount() {
		return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
	}

	@Override
	public long getItemId(int position) {
		cursor.moveToPosition(position);
		return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
	}

	/** Shows the new cursor's rows and returns the old cursor, not closed. */
	public Cursor swapCursor(Cursor newCursor) {
		Cursor old = cursor;
		cursor = newCursor;
		notifyDataSetChanged();
		return old;
	}
}
