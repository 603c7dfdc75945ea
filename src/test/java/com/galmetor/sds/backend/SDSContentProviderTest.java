/*
 * Exercises the app's content provider through the application's ContentResolver under
 * Robolectric. It covers insert, query, update and delete on each table's directory and item URIs,
 * how a selection combines with an item id, the read-only file views and their derived columns,
 * MIME types, and the answers to unknown or malformed URIs.
 */
package com.galmetor.sds.backend;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.galmetor.sds.backend.contentProvider.ProviderUris;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Other apps reach the scans through the provider declared in the manifest. */
@RunWith(RobolectricTestRunner.class)
public class SDSContentProviderTest {

	private ContentResolver resolver;

	@Before
	public void setUp() {
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	/**
	 * Inserts a file row with both dates set to 1 and returns the new id. The id is parsed from
	 * the returned URI after checking that its first segment is file; a null parent is stored as
	 * no parent.
	 */
	private long insertFile(String name, int type, Long parent) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("type", type);
		values.put("parent_id", parent);
		values.put("creation_date", 1L);
		values.put("modification_date", 1L);
		Uri inserted = resolver.insert(ProviderUris.fileUri, values);
		assertEquals("file", inserted.getPathSegments().get(0));
		return Long.parseLong(inserted.getLastPathSegment());
	}

	/**
	 * Counts the matching rows and closes the cursor. It is only used on known URIs, since a null
	 * cursor would fail here.
	 */
	private int count(Uri uri, String selection, String... args) {
		Cursor cursor = resolver.query(uri, null, selection, args, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void everyTableTakesInsertQueryUpdateAndDeleteOnItsItemUri() {
		long document = insertFile("Invoice", 1, null);
		ContentValues page = new ContentValues();
		page.put("document_id", document);
		page.put("sequence", 1);
		page.put("creation_date", 1L);
		page.put("modification_date", 1L);
		ContentValues annotation = new ContentValues();
		annotation.put("page_id", 1);
		annotation.put("x", 1f);
		annotation.put("y", 2f);
		ContentValues ocr = new ContentValues();
		ocr.put("document_id", document);
		ContentValues pdf = new ContentValues();
		pdf.put("document_id", document);

		Uri[] tables = {ProviderUris.pageUri, ProviderUris.pageAnnotationUri, ProviderUris.ocrSettingsUri,
				ProviderUris.pdfSettingsUri, ProviderUris.fileUri};
		// Rows pair with tables by index. The file table's null row reuses the document inserted
		// above, so its pass deletes that document last.
		ContentValues[] rows = {page, annotation, ocr, pdf, null};
		for (int i = 0; i < tables.length; i++) {
			long id = rows[i] == null ? document : Long.parseLong(resolver.insert(tables[i], rows[i]).getLastPathSegment());
			Uri item = ContentUris.withAppendedId(tables[i], id);
			assertEquals(1, count(item, null));
			assertEquals(1, count(tables[i], "_id=?", String.valueOf(id)));
			ContentValues change = new ContentValues();
			// Setting _id to its own value changes nothing, yet the row still counts as one
			// matched row, both through the item URI and through a selection.
			change.put("_id", id);
			assertEquals(1, resolver.update(item, change, null, null));
			assertEquals(1, resolver.update(tables[i], change, "_id=?", new String[]{String.valueOf(id)}));
			assertEquals(1, resolver.delete(item, null, null));
			assertEquals(0, count(item, null));
			// A second delete by selection finds nothing, which shows that the item delete removed
			// the row.
			assertEquals(0, resolver.delete(tables[i], "_id=?", new String[]{String.valueOf(id)}));
		}
	}

	@Test
	public void aSelectionOnAnItemUriOnlyNarrowsIt() {
		long folder = insertFile("Bills", 0, null);
		long document = insertFile("Invoice", 1, null);
		Uri item = ContentUris.withAppendedId(ProviderUris.fileUri, document);
		ContentValues change = new ContentValues();
		change.put("name", "Renamed");
		// On the table this selection would match both rows. On the item URI it is combined with
		// the id, so only the document is renamed and later deleted, while the folder keeps its
		// name and survives.
		assertEquals(1, resolver.update(item, change, "type=? OR name=?", new String[]{"1", "Bills"}));
		assertEquals(1, count(ProviderUris.fileUri, "name=?", "Bills"));
		assertEquals(1, resolver.delete(item, "type=? OR name=?", new String[]{"1", "Bills"}));
		assertEquals(1, count(ContentUris.withAppendedId(ProviderUris.fileUri, folder), null));
	}

	@Test
	public void viewsShowThumbnailsAndOnlyDocumentsAreSearched() {
		long folder = insertFile("Bills", 0, null);
		long document = insertFile("Bill one", 1, folder);
		ContentValues page = new ContentValues();
		page.put("document_id", document);
		page.put("sequence", 1);
		page.put("image_path", "/scans/1/Image_1.jpg");
		page.put("creation_date", 1L);
		page.put("modification_date", 1L);
		resolver.insert(ProviderUris.pageUri, page);

		// The view reports the page's image as the document's thumbnail_path and counts its one
		// page.
		Cursor cursor = resolver.query(ProviderUris.vwfileUri, null, "_id=?", new String[]{String.valueOf(document)}, null);
		assertTrue(cursor.moveToFirst());
		assertEquals("/scans/1/Image_1.jpg", cursor.getString(cursor.getColumnIndex("thumbnail_path")));
		assertEquals(1, cursor.getInt(cursor.getColumnIndex("page_count")));
		cursor.close();
		assertEquals(2, count(ProviderUris.vwfileUri, null));
		assertEquals(1, count(ProviderUris.searchFilesViewUri, "name LIKE ?", "%bill%"));
		// Only the folder's name contains Bills, so the count of 0 shows that the search view
		// leaves folders out.
		assertEquals(0, count(ProviderUris.searchFilesViewUri, "name LIKE ?", "%Bills%"));

		try {
			resolver.insert(ProviderUris.vwfileUri, new ContentValues());
			fail("views are read only");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void typesAndUnknownUris() {
		String prefix = "vnd.android.cursor.";
		// Types take the form vnd.android.cursor.dir or item, then vnd.<authority>.<table>. The
		// search view reports an item type even without an id.
		assertEquals(prefix + "dir/vnd." + ProviderUris.AUTHORITY + ".page", resolver.getType(ProviderUris.pageUri));
		assertEquals(prefix + "item/vnd." + ProviderUris.AUTHORITY + ".page",
				resolver.getType(ContentUris.withAppendedId(ProviderUris.pageUri, 3)));
		assertEquals(prefix + "item/vnd." + ProviderUris.AUTHORITY + ".search_files_view",
				resolver.getType(ProviderUris.searchFilesViewUri));
		// A path the provider does not know gives a null type and a null cursor, but delete
		// throws.
		Uri unknown = Uri.withAppendedPath(ProviderUris.baseUri, "nothing");
		assertNull(resolver.getType(unknown));
		assertNull(resolver.query(unknown, null, null, null, null));
		try {
			resolver.delete(unknown, null, null);
			fail("unknown uri deleted");
		} catch (IllegalArgumentException expected) {
		}
		try {
			// An item segment that is not a number is rejected rather than read as an id.
			resolver.update(Uri.withAppendedPath(ProviderUris.pageUri, "x"), new ContentValues(), null, null);
			fail("non-numeric id accepted");
		} catch (IllegalArgumentException expected) {
		}
	}
}
