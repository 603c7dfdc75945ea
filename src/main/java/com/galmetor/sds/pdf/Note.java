package com.galmetor.sds.pdf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.galmetor.sds.backend.contentProvider.ProviderUris;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A page of a document: its name, its note text and, for a scanned page, its image. Pages are
 * ordered by sequence, which for a scanned page is the number in its Image_<n>.jpg name.
 */
public class Note {

	private final Context context;
	private int id;
	private int documentId;
	private int sequence;
	private String name;
	private String text;
	private String imagePath;

	private Note(Context context) {
		this.context = context;
	}

	private static Note read(Cursor cursor, Context context) {
		Note note = new Note(context);
		note.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
		note.documentId = cursor.getInt(cursor.getColumnIndexOrThrow("document_id"));
		note.sequence = cursor.getInt(cursor.getColumnIndexOrThrow("sequence"));
		note.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
		note.text = cursor.getString(cursor.getColumnIndexOrThrow("note"));
		note.imagePath = cursor.getString(cursor.getColumnIndexOrThrow("image_path"));
		return note;
	}

	/** The page with this id, or null when there is none. */
	public static Note getById(int id, Context context) {
		Cursor cursor = context.getContentResolver().query(itemUri(id), null, null, null, null);
		try {
			return cursor != null && cursor.moveToFirst() ? read(cursor, context) : null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	static List<Note> forDocument(int documentId, Context context) {
		List<Note> pages = new ArrayList<Note>();
		Cursor cursor = context.getContentResolver().query(ProviderUris.pageUri, null, "document_id=?",
				new String[]{String.valueOf(documentId)}, "sequence ASC, _id ASC");
		if (cursor != null) {
			while (cursor.moveToNext())
				pages.add(read(cursor, context));
			cursor.close();
		}
		return pages;
	}

	/** Pages in all documents: the count that the free quota is measured against. */
	public static int getPageCount(Context context) {
		Cursor cursor = context.getContentResolver().query(ProviderUris.pageUri, new String[]{"_id"}, null, null, null);
		int count = cursor == null ? 0 : cursor.getCount();
		if (cursor != null)
			cursor.close();
		return count;
	}

	public static int getTotalCount(Context context) {
		return getPageCount(context);
	}

	/** Adds a page without an image at the end of the document and returns its id. */
	public static int create(int documentId, String name, Context context) {
		return insert(documentId, nextSequence(documentId, context), name, null, context);
	}

	private static int nextSequence(int documentId, Context context) {
		int sequence = 1;
		for (Note page : forDocument(documentId, context))
			sequence = Math.max(sequence, page.sequence + 1);
		return sequence;
	}

	/**
	 * Copies the page to the end of the document: its image as Image_<sequence>.jpg in the
	 * document's folder, its name, note and annotations. Returns the new page's id.
	 */
	public static int copy(int pageId, Document2 document, Context context) throws IOException {
		Note source = getById(pageId, context);
		int sequence = nextSequence(document.getId(), context);
		String imagePath = null;
		if (source.imagePath != null) {
			imagePath = document.getFolderPath() + File.separator + "Image_" + sequence + ".jpg";
			FileUtils.copyFile(new File(source.imagePath), new File(imagePath));
		}
		int id = insert(document.getId(), sequence, source.name, imagePath, context);
		Note copy = getById(id, context);
		copy.setNote(source.text);
		List<PageNote> annotations = PageNote.loadForNote(pageId, context);
		for (PageNote annotation : annotations)
			PageNote.add(id, annotation.getContent(), annotation.getX(), annotation.getY(), context);
		copy.update(id, annotations.size());
		return id;
	}

	/**
	 * Puts the pages in the order of pageIds by giving them, in that order, sequence numbers above
	 * the document's highest, so no page's sequence falls below the number of its Image_<n>.jpg.
	 */
	public static void reorder(List<Integer> pageIds, Context context) {
		if (pageIds.isEmpty())
			return;
		int documentId = getById(pageIds.get(0), context).documentId;
		int sequence = nextSequence(documentId, context);
		for (int pageId : pageIds) {
			ContentValues values = new ContentValues();
			values.put("sequence", sequence++);
			context.getContentResolver().update(itemUri(pageId), values, null, null);
		}
		Document2.touch(documentId, context);
	}

	static int insert(int documentId, int sequence, String name, String imagePath, Context context) {
		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put("document_id", documentId);
		values.put("sequence", sequence);
		values.put("name", name);
		values.put("image_path", imagePath);
		values.put("creation_date", now);
		values.put("modification_date", now);
		Uri inserted = context.getContentResolver().insert(ProviderUris.pageUri, values);
		Document2.touch(documentId, context);
		return (int) DocumentHelper.insertedId(inserted);
	}

	/** Deletes the page, its annotations, and its image with the image's copy in original/. */
	public static void delete(int pageId, int documentId, Context context) {
		Note page = getById(pageId, context);
		if (page == null)
			return;
		deleteRow(pageId, context);
		if (page.imagePath != null) {
			File image = new File(page.imagePath);
			new File(image.getParent(), "original" + File.separator + image.getName()).delete();
			image.delete();
		}
		Document2.touch(documentId, context);
	}

	static void deleteRow(int pageId, Context context) {
		context.getContentResolver().delete(ProviderUris.pageAnnotationUri, "page_id=?",
				new String[]{String.valueOf(pageId)});
		context.getContentResolver().delete(itemUri(pageId), null, null);
	}

	/** Writes the page's name and note. */
	public void save() {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("note", text);
		write(values);
	}

	public void setNote(String text) {
		this.text = text;
		ContentValues values = new ContentValues();
		values.put("note", text);
		write(values);
	}

	/** Records how many annotations the page has, after they were removed or added elsewhere. */
	public void update(int pageId, int annotationCount) {
		ContentValues values = new ContentValues();
		values.put("annotation_count", annotationCount);
		context.getContentResolver().update(itemUri(pageId), values, null, null);
		Document2.touch(documentId, context);
	}

	private void write(ContentValues values) {
		values.put("modification_date", System.currentTimeMillis());
		context.getContentResolver().update(itemUri(id), values, null, null);
		Document2.touch(documentId, context);
	}

	static Uri itemUri(int id) {
		return ContentUris.withAppendedId(ProviderUris.pageUri, id);
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSequence() {
		return sequence;
	}

	public String getText() {
		return text;
	}

	public String getImagePath() {
		return imagePath;
	}
}
