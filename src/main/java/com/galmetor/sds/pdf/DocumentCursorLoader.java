/*
 * Loads the My Scans rows in onForceLoad, either the items of the folder the host fragment reports
 * at that moment or the starred items of one type. Sorting by type ascending puts folders (type 0)
 * before documents. A content observer on the provider's base URI, registered with the first load,
 * makes the list reload when data changes. The loader owns each cursor it delivers and closes the
 * one it replaces.
 */
package com.galmetor.sds.pdf;

import android.content.Context;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.galmetor.sds.AppPreferences;
import com.galmetor.sds.backend.contentProvider.ProviderUris;
import com.galmetor.sds.frontend.MainActivity.adapter.MyScansFragment;

/**
 * Loads the rows My Scans shows: the current folder's folders, then its documents, or in the
 * starred view the starred items of the given type; each group in the chosen sort order. It loads
 * again when files or pages change.
 */
public class DocumentCursorLoader extends Loader<Cursor> {

	private final MyScansFragment host;
	private final boolean starred;
	private final int starredType;
	private Cursor cursor;
	/**
	 * The main-looper handler runs onContentChanged on the main thread, where a started loader
	 * reloads at once and a stopped one keeps a flag for onStartLoading.
	 */
	private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
		@Override
		public void onChange(boolean selfChange) {
			onContentChanged();
		}
	};

	public DocumentCursorLoader(MyScansFragment host, Context context, boolean starred, int starredType) {
		super(context);
		this.host = host;
		this.starred = starred;
		this.starredType = starredType;
	}

	@Override
	protected void onStartLoading() {
		// A restart shows the cached cursor at once and queries again only if content changed
		// meanwhile or nothing is cached.
		if (cursor != null)
			deliverResult(cursor);
		if (takeContentChanged() || cursor == null)
			forceLoad();
	}

	@Override
	protected void onForceLoad() {
		String order = "type ASC, " + new AppPreferences(getContext()).getSortOrder();
		Cursor files;
		if (starred) {
			files = getContext().getContentResolver().query(ProviderUris.vwfileUri, null, "starred=1 AND type=?",
					new String[]{String.valueOf(starredType)}, order);
		} else {
			Integer folderId = host.getCurrentFolderId();
			files = getContext().getContentResolver().query(ProviderUris.vwfileUri, null,
					DocumentHelper.parentClause(folderId), DocumentHelper.parentArgs(folderId), order);
		}
		// cursor is null only before the first delivery or after onReset, which unregisters, so
		// the observer is registered once per cycle.
		if (cursor == null)
			getContext().getContentResolver().registerContentObserver(ProviderUris.baseUri, true, observer);
		deliverResult(files);
	}

	@Override
	public void deliverResult(Cursor data) {
		Cursor old = cursor;
		cursor = data;
		// A stopped loader keeps the cursor for its next start instead of delivering it.
		if (isStarted())
			super.deliverResult(data);
		// The old cursor is closed only after the new one is handed over; the same cursor
		// delivered again by onStartLoading stays open.
		if (old != null && old != data)
			old.close();
	}

	@Override
	protected void onReset() {
		getContext().getContentResolver().unregisterContentObserver(observer);
		if (cursor != null)
			cursor.close();
		cursor = null;
	}
}
