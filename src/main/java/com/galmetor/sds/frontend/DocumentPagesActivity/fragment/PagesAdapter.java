/*
 * Binds page rows from the cursor that PagesListener hands in, through an order list that maps
 * each shown position to a cursor row, so drags reorder rows without touching the cursor.
 * Selection is kept in selectedPages, keyed by page id. toggle updates it, retitles the listener's
 * action mode, and either shows the floating action bar or ends the mode once nothing is selected.
 * setCursor rebuilds the identity order, so any drag not yet saved is dropped when a new cursor
 * arrives.
 */
package com.galmetor.sds.frontend.DocumentPagesActivity.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.galmetor.docufy.lite.R;
import com.galmetor.sds.SDSApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The rows of a document's pages, over the page loader's cursor. A tap opens the page, or in
 * action mode selects it; a long press starts action mode. In reorder mode the rows are dragged.
 */
public class PagesAdapter extends RecyclerView.Adapter<PagesAdapter.PageHolder> {

	/**
	 * Records the adapter position a page had when it was selected, so clearSelection can redraw
	 * that row.
	 */
	public static class SelectedPage {
		final int position;

		SelectedPage(int position) {
			this.position = position;
		}
	}

	static class PageHolder extends RecyclerView.ViewHolder {
		final ImageView thumbnail, menu;
		final TextView name;

		PageHolder(View view) {
			super(view);
			thumbnail = (ImageView) view.findViewById(R.id.pageThumbnail);
			menu = (ImageView) view.findViewById(R.id.pageMenu);
			name = (TextView) view.findViewById(R.id.pageName);
		}
	}

	private final PagesListener listener;
	/**
	 * Maps page id to selection; ids stay the same while rows move, but positions may not.
	 */
	private final HashMap<Integer, SelectedPage> selectedPages = new HashMap<Integer, SelectedPage>();
	/** Cursor row of each shown position; reordering moves these. */
	private final List<Integer> order = new ArrayList<Integer>();
	private Cursor cursor;
	private boolean reorderMode;

	public PagesAdapter(PagesListener listener, Cursor cursor) {
		this.listener = listener;
		setCursor(cursor);
	}

	public void setCursor(Cursor cursor) {
		this.cursor = cursor;
		order.clear();
		// Builds the identity mapping, where position i shows cursor row i; a null cursor gives an
		// empty list.
		for (int i = 0; cursor != null && i < cursor.getCount(); i++)
			order.add(i);
		notifyDataSetChanged();
	}

	public void clearPages() {
		setCursor(null);
	}

	public void clearSelection() {
		// Rows are marked for redraw before the map is emptied, so the later bind finds no entry
		// and paints them transparent.
		for (SelectedPage page : selectedPages.values())
			notifyItemChanged(page.position);
		selectedPages.clear();
	}

	/**
	 * Returns the live map rather than a copy, so callers see and can change the current
	 * selection.
	 */
	public HashMap<Integer, SelectedPage> getSelectedPages() {
		return selectedPages;
	}

	public void setReorderMode(boolean reorderMode) {
		this.reorderMode = reorderMode;
	}

	public void movePage(int from, int to) {
		// remove shifts later entries down before add inserts; for example, moving 2 to 0 in
		// [0,1,2] gives [2,0,1].
		order.add(to, order.remove(from));
		notifyItemMoved(from, to);
	}

	/** The page ids in the order shown. */
	public List<Integer> getPageIds() {
		List<Integer> ids = new ArrayList<Integer>();
		for (int row : order) {
			// Needs a cursor; the row of each shown position is visited to read its _id.
			cursor.moveToPosition(row);
			ids.add(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
		}
		return ids;
	}

	@Override
	public int getItemCount() {
		return order.size();
	}

	@Override
	public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new PageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.pages_list_row, parent, false));
	}

	@Override
	public void onBindViewHolder(final PageHolder holder, int position) {
		// Positions go through order, so a moved row still reads its own cursor row.
		cursor.moveToPosition(order.get(position));
		final int pageId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
		String imagePath = cursor.getString(cursor.getColumnIndexOrThrow("image_path"));
		holder.name.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
		// Selection is looked up by id, so the highlight follows the page after a move.
		holder.itemView.setBackgroundResource(selectedPages.containsKey(pageId) ? R.color.selected_card : R.color.transparent);
		if (imagePath != null)
			ImageLoader.getInstance().displayImage(Uri.fromFile(new File(imagePath)).toString(), holder.thumbnail, SDSApplication.displayOptions);
		else
			holder.thumbnail.setImageDrawable(null);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps do nothing while rows are being reordered.
				if (reorderMode)
					return;
				// In action mode a tap changes the selection; otherwise it opens the page at its
				// current adapter position.
				if (listener.isActionModeActive())
					toggle(pageId, holder);
				else
					listener.openPage(pageId, holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// In reorder mode long presses are left unconsumed.
				if (reorderMode)
					return false;
				// The first long press opens action mode before selecting, so toggle finds a mode
				// to retitle.
				if (!listener.isActionModeActive())
					listener.enterActionMode();
				toggle(pageId, holder);
				return true;
			}
		});
		holder.menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				PopupMenu popup = new PopupMenu(v.getContext(), v);
				popup.getMenu().add(R.string.copy_page);
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Only the id is stored for a later paste; the page itself is not changed.
						SDSApplication.setCopiedPageId(pageId);
						Toast.makeText(v.getContext(), R.string.page_copied, Toast.LENGTH_SHORT).show();
						return true;
					}
				});
				popup.show();
			}
		});
	}

	private void toggle(int pageId, PageHolder holder) {
		// remove returns null when the id was not selected, so one call both unselects and decides
		// whether to add.
		if (selectedPages.remove(pageId) == null)
			selectedPages.put(pageId, new SelectedPage(holder.getAdapterPosition()));
		notifyItemChanged(holder.getAdapterPosition());
		// For example, three selected pages give the title "3 " followed by the selection_mode
		// text.
		listener.getActionMode().setTitle(selectedPages.size() + " " + holder.itemView.getContext().getString(R.string.selection_mode));
		// Unselecting the last page ends action mode through the listener.
		if (selectedPages.isEmpty())
			listener.onDestroyActionMode(listener.getActionMode());
		else
			listener.showActionBar(selectedPages, holder.itemView.getTop(), holder.itemView.getHeight());
	}
}
