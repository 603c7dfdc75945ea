/*
 * Loads one document's page rows, ordered by sequence then _id, and reloads them when pages
 * change. The first query after creation or reset registers an observer on the page URI and its
 * descendants, so a change to any document's pages marks this loader changed. On reset it
 * unregisters the observer and closes the cursor it holds.
 */
package com.galmetor.sds.pdf;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.Loader;

import com.galmetor.sds.backend.contentProvider.ProviderUris;

/**
 * Loads a document's page rows in page order, and loads them again when pages change.
 */
public class PageLoader extends Loader<Cursor> {

	private final int documentId;
	private Cursor cursor;
	private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
		@Override
		public void onChange(boolean selfChange) {
			onContentChanged();
		}
	};

	public PageLoader(Document2 document, Context context) {
		super(context);
		documentId = document.getId();
	}

	@Override
	protected void onStartLoading() {
		if (cursor != null)
			deliverResult(cursor);
		if (takeContentChanged() || cursor == null)
			forceLoad();
	}

	@Override
	protected void onForceLoad() {
		Cursor pages = getContext().getContentResolver().query(ProviderUris.pageUri, null, "document_id=?",
				new String[]{String.valueOf(documentId)}, "sequence ASC, _id ASC");
		if (cursor == null)
			getContext().getContentResolver().registerContentObserver(ProviderUris.pageUri, true, observer);
		deliverResult(pages);
	}

	@Override
	public void deliverResult(Cursor data) {
		Cursor old = cursor;
		cursor = data;
		if (isStarted())
			super.deliverResult(data);
		// The replaced cursor is closed only after the new one is delivered, so the client never
		// holds a closed cursor; a cursor delivered again stays open.
		if (old != null && old != data && !old.isClosed())
			old.close();
	}

	@Override
	protected void onReset() {
		getContext().getContentResolver().unregisterContentObserver(observer);
		if (cursor != null && !cursor.isClosed())
			cursor.close();
		cursor = null;
	}
}
