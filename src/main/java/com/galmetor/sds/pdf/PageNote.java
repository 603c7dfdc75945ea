package com.galmetor.sds.pdf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galmetor.sds.backend.contentProvider.ProviderUris;

import java.util.ArrayList;
import java.util.List;

/**
 * An annotation on a page: its text at x, y in the pixels of the page's original image.
 */
public class PageNote {

	private int id;
	private String content;
	private float x;
	private float y;

	/** The annotations of a page, oldest first. */
	public static List<PageNote> loadForNote(int pageId, Context context) {
		List<PageNote> annotations = new ArrayList<PageNote>();
		Cursor cursor = context.getContentResolver().query(ProviderUris.pageAnnotationUri, null, "page_id=?",
				new String[]{String.valueOf(pageId)}, "_id ASC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				PageNote annotation = new PageNote();
				annotation.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
				annotation.content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
				annotation.x = cursor.getFloat(cursor.getColumnIndexOrThrow("x"));
				annotation.y = cursor.getFloat(cursor.getColumnIndexOrThrow("y"));
				annotations.add(annotation);
			}
			cursor.close();
		}
		return annotations;
	}

	/** Adds an annotation at x, y in the pixels of the page's original image. */
	public static void add(int pageId, String content, float x, float y, Context context) {
		ContentValues values = new ContentValues();
		values.put("page_id", pageId);
		values.put("content", content);
		values.put("x", x);
		values.put("y", y);
		context.getContentResolver().insert(ProviderUris.pageAnnotationUri, values);
	}

	/** Deletes the annotation if it belongs to the page. */
	public static void delete(int pageId, int annotationId, Context context) {
		context.getContentResolver().delete(ContentUris.withAppendedId(ProviderUris.pageAnnotationUri, annotationId),
				"page_id=?", new String[]{String.valueOf(pageId)});
	}

	public int getId() {
		return id;
	}

	public String getContent() {
		return content;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
}
