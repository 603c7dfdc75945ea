package com.galmetor.sds.pdf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galmetor.docufy.lite.R;
import com.galmetor.sds.backend.contentProvider.ProviderUris;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One row of the file table: a folder (type 0) or a document (type 1). As a folder it also works
 * on its children, whose parent is folderId; a helper with a null folderId stands for the root.
 * Names are unique among the items of one type in one folder.
 */
public class DocumentHelper {

	public static final int TYPE_FOLDER = 0;
	public static final int TYPE_DOCUMENT = 1;

	private final Context context;
	private Integer id;
	private Integer parentId;
	private Integer folderId;
	private int type = TYPE_FOLDER;
	private String name;
	private int position;
	private long creationDate;
	private boolean starred;
	private String folderPath;
	private String thumbnailPath;
	private String errorMessage;
	private List<DocumentHelper> children = new ArrayList<DocumentHelper>();

	public DocumentHelper(Context context) {
		this.context = context;
	}

	/**
	 * Fills target from the cursor's current row of file or vwfile. A folder's folderId is its own
	 * id, so its children can be listed and created through it.
	 */
	public void populate(Cursor cursor, DocumentHelper target) {
		target.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
		int parent = cursor.getColumnIndexOrThrow("parent_id");
		target.parentId = cursor.isNull(parent) ? null : cursor.getInt(parent);
		target.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
		target.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
		target.position = cursor.getInt(cursor.getColumnIndexOrThrow("position"));
		target.creationDate = cursor.getLong(cursor.getColumnIndexOrThrow("creation_date"));
		target.starred = cursor.getInt(cursor.getColumnIndexOrThrow("starred")) == 1;
		target.folderPath = cursor.getString(cursor.getColumnIndexOrThrow("folder_path"));
		int thumbnail = cursor.getColumnIndex("thumbnail_path");
		target.thumbnailPath = thumbnail == -1 ? null : cursor.getString(thumbnail);
		target.folderId = target.type == TYPE_FOLDER ? target.id : null;
	}

	/** The item with this id, or null when there is none. */
	public DocumentHelper getById(Integer id) {
		if (id == null)
			return null;
		Cursor cursor = context.getContentResolver().query(ProviderUris.vwfileUri, null, "_id=?",
				new String[]{String.valueOf(id)}, null);
		try {
			if (cursor == null || !cursor.moveToFirst())
				return null;
			DocumentHelper helper = new DocumentHelper(context);
			populate(cursor, helper);
			return helper;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/** Folders first, then documents, each by name. */
	public DocumentHelper[] getChildren() {
		Cursor cursor = context.getContentResolver().query(ProviderUris.vwfileUri, null, parentClause(folderId),
				parentArgs(folderId), "type ASC, name COLLATE NOCASE ASC");
		children = new ArrayList<DocumentHelper>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				DocumentHelper child = new DocumentHelper(context);
				populate(cursor, child);
				children.add(child);
			}
			cursor.close();
		}
		return children.toArray(new DocumentHelper[children.size()]);
	}

	public void removeChild(DocumentHelper child) {
		children.remove(child);
	}

	/**
	 * Creates a folder with this name inside this helper's folder and returns it. Returns null,
	 * with getErrorMessage set, when the name is empty or a folder of that name is already there.
	 */
	public DocumentHelper createSubFolder(String name) {
		errorMessage = checkName(context, folderId, TYPE_FOLDER, name, null);
		if (errorMessage != null)
			return null;
		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put("parent_id", folderId);
		values.put("type", TYPE_FOLDER);
		values.put("name", name.trim());
		values.put("creation_date", now);
		values.put("modification_date", now);
		return getById((int) insertedId(context.getContentResolver().insert(ProviderUris.fileUri, values)));
	}

	/** The first of "New Folder", "New Folder 2", ... that no folder here is called. */
	public String getSuggestedName() {
		String base = context.getString(R.string.default_folder_name);
		String name = base;
		for (int n = 2; checkName(context, folderId, TYPE_FOLDER, name, null) != null; n++)
			name = base + " " + n;
		return name;
	}

	/** Renames the item unless the new name is empty or taken by another item of its type here. */
	public boolean rename(String newName) {
		errorMessage = checkName(context, parentId, type, newName, id);
		if (errorMessage != null)
			return false;
		ContentValues values = new ContentValues();
		values.put("name", newName.trim());
		values.put("modification_date", System.currentTimeMillis());
		if (context.getContentResolver().update(itemUri(id), values, null, null) != 1)
			return false;
		name = newName.trim();
		return true;
	}

	/**
	 * Moves the item from oldParentId to newParentId with the given position, type and name. It
	 * changes nothing when the item is no longer in oldParentId.
	 */
	public boolean update(Integer newParentId, Integer oldParentId, int position, int type, String name) {
		ContentValues values = new ContentValues();
		values.put("parent_id", newParentId);
		values.put("position", position);
		values.put("type", type);
		values.put("name", name);
		values.put("modification_date", System.currentTimeMillis());
		boolean moved = context.getContentResolver().update(itemUri(id), values, parentClause(oldParentId),
				parentArgs(oldParentId)) == 1;
		if (moved) {
			this.parentId = newParentId;
			this.position = position;
			this.type = type;
			this.name = name;
		}
		return moved;
	}

	public void setStarred(boolean starred) {
		ContentValues values = new ContentValues();
		values.put("starred", starred ? 1 : 0);
		context.getContentResolver().update(itemUri(id), values, null, null);
		this.starred = starred;
	}

	/** The starred documents. */
	public static Cursor getDocumentCursor(Context context) {
		return context.getContentResolver().query(ProviderUris.vwfileUri, null, "type=? AND starred=1",
				new String[]{String.valueOf(TYPE_DOCUMENT)}, null);
	}

	/**
	 * Deletes the item, and for a folder everything inside it: the rows of its documents' pages,
	 * annotations and settings and, unless keepFiles, the documents' folders on disk.
	 */
	public static void delete(int id, boolean keepFiles, Context context) {
		ContentResolver resolver = context.getContentResolver();
		DocumentHelper item = new DocumentHelper(context).getById(id);
		if (item == null)
			return;
		if (item.type == TYPE_FOLDER) {
			for (DocumentHelper child : item.getChildren())
				delete(child.id, keepFiles, context);
		} else {
			String[] documentArgs = new String[]{String.valueOf(id)};
			resolver.delete(ProviderUris.pageAnnotationUri,
					"page_id IN (SELECT _id FROM page WHERE document_id=?)", documentArgs);
			resolver.delete(ProviderUris.pageUri, "document_id=?", documentArgs);
			resolver.delete(ProviderUris.pdfSettingsUri, "document_id=?", documentArgs);
			resolver.delete(ProviderUris.ocrSettingsUri, "document_id=?", documentArgs);
			if (!keepFiles && item.folderPath != null)
				deleteRecursive(new File(item.folderPath));
		}
		resolver.delete(itemUri(id), null, null);
	}

	public static void deleteRecursive(File file) {
		File[] files = file.listFiles();
		if (files != null)
			for (File child : files)
				deleteRecursive(child);
		file.delete();
	}

	/** Deletes a document that has no pages, and its folder too when removeFolder is set. */
	public static void handleEmptyDocument(int id, boolean removeFolder, Context context) {
		if (Document2.load(id, context, false).getPages().size() == 0)
			delete(id, !removeFolder, context);
	}

	/**
	 * The message for a name that cannot be used by an item of this type in this folder, or null
	 * when it can. excludeId is the item being renamed.
	 */
	static String checkName(Context context, Integer parentId, int type, String name, Integer excludeId) {
		if (name == null || name.trim().equals(""))
			return context.getString(R.string.EmptyDocumentName);
		String selection = "type=? AND name=? AND " + parentClause(parentId);
		List<String> args = new ArrayList<String>();
		args.add(String.valueOf(type));
		args.add(name.trim());
		if (parentId != null)
			args.add(String.valueOf(parentId));
		if (excludeId != null) {
			selection += " AND _id<>?";
			args.add(String.valueOf(excludeId));
		}
		Cursor cursor = context.getContentResolver().query(ProviderUris.fileUri, new String[]{"_id"}, selection,
				args.toArray(new String[args.size()]), null);
		boolean taken = cursor != null && cursor.getCount() > 0;
		if (cursor != null)
			cursor.close();
		return taken ? context.getString(R.string.NameExists) : null;
	}

	static String parentClause(Integer parentId) {
		return parentId == null ? "parent_id IS NULL" : "parent_id=?";
	}

	static String[] parentArgs(Integer parentId) {
		return parentId == null ? null : new String[]{String.valueOf(parentId)};
	}

	static android.net.Uri itemUri(int id) {
		return ContentUris.withAppendedId(ProviderUris.fileUri, id);
	}

	/** SDSContentProvider answers an insert with "table/id", or with null when the row was not written. */
	static long insertedId(android.net.Uri inserted) {
		return inserted == null ? -1 : Long.parseLong(inserted.getLastPathSegment());
	}

	public void setParentId(Integer parentId) {
		this.parentId = parentId;
	}

	public Integer getParentId() {
		return parentId;
	}

	public void setFolderId(Integer folderId) {
		this.folderId = folderId;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public int getPosition() {
		return position;
	}

	public Date getCreatedDate() {
		return new Date(creationDate);
	}

	public String getThumbnailPath() {
		return thumbnailPath;
	}

	public boolean isStarred() {
		return starred;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
