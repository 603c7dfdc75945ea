package com.galmetor.sds.pdf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galmetor.docufy.lite.R;
import com.galmetor.sds.backend.contentProvider.ProviderUris;
import com.galmetor.sds.util.Analytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A document with its pages. Its page images live in its folder as Image_<n>.jpg; a refresh
 * turns each such image that is not a page yet into page n, and drops the pages whose image file
 * is gone.
 */
public class Document2 {

	private static final Pattern PAGE_IMAGE = Pattern.compile("Image_(\\d+)\\.jpg");

	private final Context context;
	private int id;
	private Integer parentId;
	private String title;
	private String folderPath;
	private long modificationDate;
	private boolean deleted;
	private String errorMessage;
	private List<Note> pages = new ArrayList<Note>();

	/** A new document in the folder parentId, or at the root when it is null. */
	public Document2(Integer parentId, Context context) {
		this(parentId, null, context);
	}

	/** A new document over a folder of page images. */
	public Document2(Integer parentId, String folderPath, Context context) {
		this.parentId = parentId;
		this.folderPath = folderPath;
		this.context = context;
	}

	/**
	 * Loads the document with its pages, refreshing the pages from its folder first when refresh is
	 * set. A document that no longer exists comes back with isDeleted() true and no pages.
	 */
	public static Document2 load(int id, Context context, boolean refresh) {
		Document2 document = new Document2(null, context);
		document.id = id;
		document.read();
		if (refresh && !document.deleted)
			document.refreshPages();
		return document;
	}

	private void read() {
		Cursor cursor = context.getContentResolver().query(DocumentHelper.itemUri(id), null, null, null, null);
		deleted = cursor == null || !cursor.moveToFirst();
		if (!deleted) {
			int parent = cursor.getColumnIndexOrThrow("parent_id");
			parentId = cursor.isNull(parent) ? null : cursor.getInt(parent);
			title = cursor.getString(cursor.getColumnIndexOrThrow("name"));
			folderPath = cursor.getString(cursor.getColumnIndexOrThrow("folder_path"));
			modificationDate = cursor.getLong(cursor.getColumnIndexOrThrow("modification_date"));
		}
		if (cursor != null)
			cursor.close();
		pages = deleted ? new ArrayList<Note>() : Note.forDocument(id, context);
	}

	/**
	 * Writes the document. Without a title it takes the suggested one; with createFolder and no
	 * folder yet, it gets a new folder under the base path. Images already in the folder become
	 * its pages. Returns false, with getErrorMessage set, for an empty or taken name.
	 */
	public boolean create(boolean createFolder) {
		if (title == null)
			title = getSuggestedTitle();
		errorMessage = DocumentHelper.checkName(context, parentId, DocumentHelper.TYPE_DOCUMENT, title, null);
		if (errorMessage != null)
			return false;
		if (folderPath == null && createFolder) {
			String path = Analytics.getBasePath() + System.currentTimeMillis();
			while (new File(path).exists())
				path += "_";
			if (!new File(path).mkdirs()) {
				errorMessage = context.getString(R.string.create_directory_failed);
				return false;
			}
			folderPath = path;
		}
		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put("parent_id", parentId);
		values.put("type", DocumentHelper.TYPE_DOCUMENT);
		values.put("name", title.trim());
		values.put("creation_date", now);
		values.put("modification_date", now);
		values.put("folder_path", folderPath);
		id = (int) DocumentHelper.insertedId(context.getContentResolver().insert(ProviderUris.fileUri, values));
		title = title.trim();
		modificationDate = now;
		refreshPages();
		return true;
	}

	/** The first of "Document 1", "Document 2", ... that no document in this folder is called. */
	public String getSuggestedTitle() {
		String base = context.getString(R.string.default_document_name) + " ";
		int n = 1;
		while (DocumentHelper.checkName(context, parentId, DocumentHelper.TYPE_DOCUMENT, base + n, null) != null)
			n++;
		return base + n;
	}

	private void refreshPages() {
		if (folderPath == null)
			return;
		boolean changed = false;
		Set<String> known = new HashSet<String>();
		for (Note page : Note.forDocument(id, context)) {
			if (page.getImagePath() == null)
				continue;
			if (new File(page.getImagePath()).exists()) {
				known.add(page.getImagePath());
			} else {
				Note.deleteRow(page.getId(), context);
				changed = true;
			}
		}
		File[] files = new File(folderPath).listFiles();
		if (files != null) {
			java.util.Arrays.sort(files);
			for (File file : files) {
				Matcher matcher = PAGE_IMAGE.matcher(file.getName());
				if (file.isFile() && matcher.matches() && !known.contains(file.getAbsolutePath())) {
					int sequence = Integer.parseInt(matcher.group(1));
					Note.insert(id, sequence, context.getString(R.string.default_page_name) + " " + sequence,
							file.getAbsolutePath(), context);
					changed = true;
				}
			}
		}
		if (changed)
			touch();
		pages = Note.forDocument(id, context);
	}

	/** Marks the document modified, so its PDF is made again, and takes in new page images. */
	public void setChanged(boolean changed) {
		if (changed) {
			touch();
			refreshPages();
		}
	}

	private void touch() {
		modificationDate = touch(id, context);
	}

	/** Sets the document's modification date to now, so that its PDF is older than it. */
	static long touch(int documentId, Context context) {
		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put("modification_date", now);
		context.getContentResolver().update(DocumentHelper.itemUri(documentId), values, null, null);
		return now;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
		if (id != 0) {
			ContentValues values = new ContentValues();
			values.put("folder_path", folderPath);
			context.getContentResolver().update(DocumentHelper.itemUri(id), values, null, null);
		}
	}

	public void setPageCount(int count) {
		ContentValues values = new ContentValues();
		values.put("page_count", count);
		context.getContentResolver().update(DocumentHelper.itemUri(id), values, null, null);
	}

	public void setStarred(boolean starred) {
		ContentValues values = new ContentValues();
		values.put("starred", starred ? 1 : 0);
		context.getContentResolver().update(DocumentHelper.itemUri(id), values, null, null);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return title;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public Date getModifiedDate() {
		return new Date(modificationDate);
	}

	public List<Note> getPages() {
		return pages;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
