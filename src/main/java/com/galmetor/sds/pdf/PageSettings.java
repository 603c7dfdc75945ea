package com.galmetor.sds.pdf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galmetor.sds.backend.contentProvider.ProviderUris;

/**
 * A document's PDF settings, one pdf_settings row. Documents without a row use the defaults: A4,
 * no password, margins, and no titles, notes or annotations.
 */
public class PageSettings {

	public static final String MARGINS = "margins";
	public static final String TITLES = "titles";
	public static final String NOTES = "notes";
	public static final String ANNOTATIONS = "annotations";

	private String pageSize = "A4";
	private String password;
	private boolean margins = true;
	private boolean titles;
	private boolean notes;
	private boolean annotations;

	/** The document's stored settings, or null when it has none. */
	public static PageSettings find(int documentId, Context context) {
		Cursor cursor = context.getContentResolver().query(ProviderUris.pdfSettingsUri, null, "document_id=?",
				new String[]{String.valueOf(documentId)}, null);
		try {
			if (cursor == null || !cursor.moveToFirst())
				return null;
			PageSettings settings = new PageSettings();
			settings.pageSize = cursor.getString(cursor.getColumnIndexOrThrow("page_size"));
			settings.password = cursor.getString(cursor.getColumnIndexOrThrow("password"));
			settings.margins = cursor.getInt(cursor.getColumnIndexOrThrow(MARGINS)) == 1;
			settings.titles = cursor.getInt(cursor.getColumnIndexOrThrow(TITLES)) == 1;
			settings.notes = cursor.getInt(cursor.getColumnIndexOrThrow(NOTES)) == 1;
			settings.annotations = cursor.getInt(cursor.getColumnIndexOrThrow(ANNOTATIONS)) == 1;
			return settings;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/** The defaults, not stored. */
	public static PageSettings getDefault(int documentId, Context context) {
		return new PageSettings();
	}

	public static void setPageSize(int documentId, String pageSize, Context context) {
		ContentValues values = new ContentValues();
		values.put("page_size", pageSize);
		store(documentId, values, context);
	}

	/** A null or empty password leaves the PDF unencrypted. */
	public static void setPassword(int documentId, String password, Context context) {
		ContentValues values = new ContentValues();
		values.put("password", password);
		store(documentId, values, context);
	}

	/** Sets one of the yes/no settings: MARGINS, TITLES, NOTES or ANNOTATIONS. */
	public static void setOption(int documentId, String option, boolean value, Context context) {
		ContentValues values = new ContentValues();
		values.put(option, value ? 1 : 0);
		store(documentId, values, context);
	}

	/** Updates the document's row, or adds one with the defaults and these values. */
	private static void store(int documentId, ContentValues values, Context context) {
		String[] args = new String[]{String.valueOf(documentId)};
		if (context.getContentResolver().update(ProviderUris.pdfSettingsUri, values, "document_id=?", args) == 0) {
			values.put("document_id", documentId);
			context.getContentResolver().insert(ProviderUris.pdfSettingsUri, values);
		}
		Document2.touch(documentId, context);
	}

	public String getPageSizeName() {
		return pageSize;
	}

	public String getPassword() {
		return password;
	}

	public boolean hasMargins() {
		return margins;
	}

	public boolean showTitle() {
		return titles;
	}

	public boolean showNotes() {
		return notes;
	}

	public boolean showAnnotations() {
		return annotations;
	}
}
