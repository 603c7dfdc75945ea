/*
 * Serves SQLite tables through content URIs under ProviderUris.AUTHORITY. A static UriMatcher
 * turns each URI into an integer code. Each CRUD method switches on that code to pick a table. A
 * bare table path acts on the whole table with the caller's selection. A "table/#" path also
 * limits the statement to the row whose _id is the last path segment. Successful deletes, inserts
 * and updates notify observers of the requested URI. onCreate must have created the database
 * helper before any other call. vwfile and search_files_view are reachable only through query and
 * getType.
 */
package com.galmetor.sds.backend.contentProvider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.galmetor.sds.backend.database.SdsDatabaseHelper;
import com.galmetor.sds.backend.database.SearchViewConstants;

import java.util.ArrayList;

public class SDSContentProvider extends ContentProvider {

	/**
	 * These are the match codes returned by uriMatcher.match. Each writable table has a bare-path
	 * code and a "path/#" item code. vwfile and the search view have only the bare form.
	 */
	private static final int F = 0;
	private static final int FS = 1;
	private static final int P = 2;
	private static final int PS = 3;
	private static final int PA = 4;
	private static final int PAS = 5;
	private static final int VWF = 6;
	private static final int SFV = 7;
	private static final int OCRS = 8;
	private static final int OCRSS = 9;
	private static final int PDFS = 10;
	private static final int PDFSS = 11;
	
	/**
	 * With NO_MATCH as the root, an unregistered URI matches as -1 and reaches each switch's
	 * default branch. "#" only accepts digits, so "file/abc" does not match FS.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(ProviderUris.AUTHORITY,
				"file", F);
		uriMatcher.addURI(ProviderUris.AUTHORITY,
				"file/#", FS);
		uriMatcher.addURI(ProviderUris.AUTHORITY,
				"page", P);
		uriMatcher.addURI(ProviderUris.AUTHORITY,
				"page/#", PS);
		uriMatcher.addURI(ProviderUris.AUTHORITY,
				"page_annotation", PA);
		uriMatcher.addURI(ProviderUris.AUTHORITY,
				"page_annotation/#", PAS);
		uriMatcher.addURI(ProviderUris.AUTHORITY,
				"vwfile", VWF);
		uriMatcher.addURI(ProviderUris.AUTHORITY,
				"search_files_view", SFV);
		uriMatcher.addURI(ProviderUris.AUTHORITY,
				"ocr_settings", OCRS);
		uriMatcher.addURI(ProviderUris.AUTHORITY,
				"ocr_settings/#", OCRSS);
		uriMatcher.addURI(ProviderUris.AUTHORITY,
				"pdf_settings", PDFS);
		uriMatcher.addURI(ProviderUris.AUTHORITY,
				"pdf_settings/#", PDFSS);
	}

	/**
	 * This is created in onCreate. Every method asks it for a database on each call rather than
	 * holding one open.
	 */
	private SdsDatabaseHelper dbHelper;

	@Override
	public boolean onCreate() {
		// Returning true reports a successful load. No database is opened here; it opens on the
		// first get*Database call.
		dbHelper = new SdsDatabaseHelper(getContext());
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// The writable database is fetched before the URI is checked, so even an unknown URI opens
		// the database before the exception is thrown.
		final SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		int rowsAffected = 0;
		switch (uriMatcher.match(uri)) {
		
		case F:
			rowsAffected = db.delete("file", selection,
					selectionArgs);
			break;
		case FS:
			String fileId = uri.getLastPathSegment();
			// With no selection, selectionArgs are discarded and null is passed, since the id
			// clause has no placeholders.
			if (TextUtils.isEmpty(selection)) {
				rowsAffected = db.delete("file",
						"_id=" + fileId, null);
			} else {
				rowsAffected = db.delete("file",
						"_id=" + fileId + " AND (" + selection + ")",
						selectionArgs);
			}
			break;
		case P:
			rowsAffected = db.delete("page", selection,
					selectionArgs);
			break;
		case PS:
			String pageId = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsAffected = db.delete("page",
						"_id=" + pageId, null);
			} else {
				rowsAffected = db.delete("page",
						"_id=" + pageId + " AND (" + selection + ")",
						selectionArgs);
			}
			break;
		case PA:
			rowsAffected = db.delete("page_annotation",
					selection, selectionArgs);
			break;
		case PAS:
			String annotationId = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsAffected = db.delete(
						"page_annotation",
						"_id=" + annotationId, null);
			} else {
				rowsAffected = db.delete("page_annotation",
						"_id=" + annotationId + " AND ("
								+ selection + ")", selectionArgs);
			}
			break;
		case OCRS:
			rowsAffected = db.delete("ocr_settings",
					selection, selectionArgs);
			break;
		case OCRSS:
			String ocrsId = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsAffected = db.delete("ocr_settings",
						"_id=" + ocrsId, null);
			} else {
				rowsAffected = db.delete("ocr_settings",
						"_id=" + ocrsId + " AND (" + selection + ")",
						selectionArgs);
			}
			break;
		case PDFS:
			rowsAffected = db.delete("pdf_settings",
					selection, selectionArgs);
			break;
		case PDFSS:
			String pdfSettingsId = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsAffected = db.delete("pdf_settings",
						"_id=" + pdfSettingsId, null);
			} else {
				rowsAffected = db.delete("pdf_settings",
						"_id=" + pdfSettingsId + " AND (" + selection + ")",
						selectionArgs);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// Observers are notified only when at least one row was removed. A delete that matches
		// nothing stays silent and returns 0.
		if (rowsAffected > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return rowsAffected;
	}

	@Override
	public String getType(Uri uri) {
		// This stays null for an unmatched URI, and null is what getType returns then.
		String path = null;
		switch (uriMatcher.match(uri)) {
		case F:
			// Bare table paths get the collection type and "/#" paths get the item type.
			path = ProviderUris.CONTENT_TYPE_DIR
					+ "file";
			break;
		case FS:
			path = ProviderUris.CONTENT_TYPE + "file";
			break;
		case P:
			path = ProviderUris.CONTENT_TYPE_DIR
					+ "page";
			break;
		case PS:
			path = ProviderUris.CONTENT_TYPE + "page";
			break;
		case PA:
			path = ProviderUris.CONTENT_TYPE_DIR
					+ "page_annotation";
			break;
		case PAS:
			path = ProviderUris.CONTENT_TYPE
					+ "page_annotation";
			break;
		// vwfile has no "/#" form, yet it is given the item type prefix.
		case VWF:
			path = ProviderUris.CONTENT_TYPE + "vwfile";
			break;
		case SFV:
			// The search view's type suffix is whatever name SearchViewConstants defines.
			path = ProviderUris.CONTENT_TYPE + SearchViewConstants.VIEW_NAME;
			break;
		case OCRS:
			path = ProviderUris.CONTENT_TYPE_DIR
					+ "ocr_settings";
			break;
		case OCRSS:
			path = ProviderUris.CONTENT_TYPE + "ocr_settings";
			break;
		case PDFS:
			path = ProviderUris.CONTENT_TYPE_DIR
					+ "pdf_settings";
			break;
		case PDFSS:
			path = ProviderUris.CONTENT_TYPE + "pdf_settings";
			break;
		default:
			break;
		}

		return path;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only bare table paths accept inserts. An item URI such as "page/5", or vwfile or the
		// search view, reaches default and throws.
		int match = uriMatcher.match(uri);
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		Uri uriToReturn = null;
		// SQLiteDatabase.insert returns -1 when the row could not be written. That sentinel drives
		// both the log-or-notify choice and the final return.
		long newId = 0;
		switch (match) {
		
		case F:
			// insert a new file
			newId = db.insert("file", null, values);
			if (newId == -1)
				Log.e("SDSDatabaseHelper",
						"Failed to insert data into file" + values);
			else
				getContext().getContentResolver().notifyChange(uri, null);

			// The result is a relative path plus the new row id, for example "file/42", or null when
			// the row could not be written. It does not start from ProviderUris.baseUri.
			uriToReturn = Uri.parse("file/" + newId);
			break;

		case P:
			// insert a new page
			newId = db.insert("page", null, values);
			// This follows the same pattern as the file case: log on -1, otherwise notify on the
			// collection URI.
			if (newId == -1)
				Log.e("SDSDatabaseHelper",
						"Failed to insert data into page" + values);
			else
				getContext().getContentResolver().notifyChange(uri, null);

			uriToReturn = Uri.parse("page/" + newId);
			break;

		case PA:
			// insert a new page annotation
			newId = db.insert("page_annotation", null, values);
			if (newId == -1)
				Log.e("SDSDatabaseHelper",
						"Failed to insert data into page_annotation" + values);
			else
				getContext().getContentResolver().notifyChange(uri, null);

			uriToReturn = Uri.parse("page_annotation/" + newId);
			break;
		case OCRS:
			// insert a new ocr settings
			newId = db.insert("ocr_settings", null, values);
			if (newId == -1)
				Log.e("SDSDatabaseHelper",
						"Failed to insert data into ocr_settings" + values);
			else
				getContext().getContentResolver().notifyChange(uri, null);

			uriToReturn = Uri.parse("ocr_settings/" + newId);
			break;
		case PDFS:
			// insert a new pdf settings
			newId = db.insert("pdf_settings", null, values);
			if (newId == -1)
				Log.e("SDSDatabaseHelper",
						"Failed to insert data into pdf_settings" + values);
			else
				getContext().getContentResolver().notifyChange(uri, null);

			uriToReturn = Uri.parse("pdf_settings/" + newId);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// The caller gets null on failure. Otherwise it gets the relative "table/id" URI built in
		// the matched case.
		return newId == -1 ? null : uriToReturn;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Using SQLiteQueryBuilder instead of query() method
		Cursor cursor = null;
		// The builder lets item cases add an _id restriction that SQLiteQueryBuilder ANDs with the
		// caller's selection.
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		switch (uriMatcher.match(uri)) {
		case F:
			queryBuilder.setTables("file");
			break;
		case FS:
			queryBuilder.setTables("file");
			// For "file/7" with selection "size>?", the statement's WHERE becomes "(_id=7) AND
			// (size>?)".
			queryBuilder.appendWhere("_id="
					+ uri.getLastPathSegment());
			break;
		case P:
			queryBuilder.setTables("page");
			break;
		case PS:
			queryBuilder.setTables("page");
			queryBuilder.appendWhere("_id="
					+ uri.getLastPathSegment());
			break;
		case PA:
			queryBuilder.setTables("page_annotation");
			break;
		case PAS:
			queryBuilder.setTables("page_annotation");
			queryBuilder.appendWhere("_id="
					+ uri.getLastPathSegment());
			break;
		case VWF:
			queryBuilder.setTables("vwfile");
			break;
		case SFV:
			queryBuilder.setTables(SearchViewConstants.VIEW_NAME);
			break;
		case OCRS:
			queryBuilder.setTables("ocr_settings");
			break;
		case OCRSS:
			queryBuilder.setTables("ocr_settings");
			queryBuilder.appendWhere("_id="
					+ uri.getLastPathSegment());
			break;
		case PDFS:
			queryBuilder.setTables("pdf_settings");
			break;
		case PDFSS:
			queryBuilder.setTables("pdf_settings");
			queryBuilder.appendWhere("_id="
					+ uri.getLastPathSegment());
			break;
		default:
			// Unlike the other methods, an unknown URI here yields a null cursor instead of an
			// exception.
			return cursor;
		}
		// Only reads happen here, so the readable database is requested, after the URI has been
		// validated.
		SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		// groupBy, having and limit are all null. Only projection, selection, its args and
		// sortOrder come from the caller.
		cursor = queryBuilder.query(db, projection, selection, selectionArgs,
				null, null, sortOrder, null);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int rowsAffected = 0;
		int match = uriMatcher.match(uri);
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		switch (match) {
		
		case F:
			rowsAffected = db.update("file", values,
					selection, selectionArgs);
			break;
		case FS:
			String fileId = uri.getLastPathSegment();
			// This follows the same id-plus-selection composition as delete. The lowercase "and"
			// is the same SQL operator.
			if (TextUtils.isEmpty(selection)) {
				rowsAffected = db.update("file", values,
						"_id=" + fileId, null);
			} else {
				rowsAffected = db.update(
						"file",
						values,
						"_id=" + fileId + " and (" + selection + ")",
						selectionArgs);
			}
			break;
		case P:
			rowsAffected = db.update("page", values,
					selection, selectionArgs);
			break;
		case PS:
			String pageId = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsAffected = db.update("page", values,
						"_id=" + pageId, null);
			} else {
				rowsAffected = db.update(
						"page",
						values,
						"_id=" + pageId + " and (" + selection + ")",
						selectionArgs);
			}
			break;
		case PA:
			rowsAffected = db.update("page_annotation",
					values, selection, selectionArgs);
			break;
		case PAS:
			String annotationId = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsAffected = db.update(
						"page_annotation", values,
						"_id=" + annotationId, null);
			} else {
				rowsAffected = db.update(
						"page_annotation",
						values,
						"_id=" + annotationId + " and ("
								+ selection + ")", selectionArgs);
			}
			break;
		case OCRS:
			rowsAffected = db.update("ocr_settings", values,
					selection, selectionArgs);
			break;
		case OCRSS:
			// The id comes from the trailing digits matched by "ocr_settings/#".
			String ocrSettingsId = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsAffected = db.update("ocr_settings", values,
						"_id=" + ocrSettingsId, null);
			} else {
				rowsAffected = db.update(
						"ocr_settings",
						values,
						"_id=" + ocrSettingsId + " and ("
								+ selection + ")", selectionArgs);
			}
			break;
		case PDFS:
			rowsAffected = db.update("pdf_settings", values,
					selection, selectionArgs);
			break;
		case PDFSS:
			String pdfSettingsId = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsAffected = db.update("pdf_settings", values,
						"_id=" + pdfSettingsId, null);
			} else {
				rowsAffected = db.update(
						"pdf_settings",
						values,
						"_id=" + pdfSettingsId + " and ("
								+ selection + ")", selectionArgs);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// Zero rows counts as a failure. It is logged, no change is announced, and 0 is returned.
		if (rowsAffected == 0)
			Log.e("SDSDatabaseHelper", "Failed to insert data into " + uri + values);
		else
			getContext().getContentResolver().notifyChange(uri, null);

		return rowsAffected;
	}
	
	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		// This defers to ContentProvider's default, which runs each operation in order through
		// this provider's insert, update and delete. No shared transaction is opened here.
		return super.applyBatch(operations);
	}

}
