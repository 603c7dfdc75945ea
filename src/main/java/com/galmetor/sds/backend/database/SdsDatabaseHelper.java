package com.galmetor.sds.backend.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The scanner's database. A row of file is a folder (type 0) or a document (type 1); parent_id is
 * null at the root. A document's pages live in page and their annotations in page_annotation;
 * pdf_settings and ocr_settings hold one row per document. vwfile adds each document's first page
 * image as its thumbnail, and search_files_view lists the documents alone.
 */
public class SdsDatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "sds.db";
	private static final int DATABASE_VERSION = 1;

	public SdsDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE file ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "parent_id INTEGER, "
				+ "type INTEGER NOT NULL DEFAULT 1, "
				+ "name TEXT NOT NULL, "
				+ "position INTEGER NOT NULL DEFAULT 0, "
				+ "creation_date INTEGER NOT NULL, "
				+ "modification_date INTEGER NOT NULL, "
				+ "starred INTEGER NOT NULL DEFAULT 0, "
				+ "folder_path TEXT, "
				+ "page_count INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE TABLE page ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "document_id INTEGER NOT NULL, "
				+ "sequence INTEGER NOT NULL, "
				+ "name TEXT, "
				+ "note TEXT NOT NULL DEFAULT '', "
				+ "image_path TEXT, "
				+ "annotation_count INTEGER NOT NULL DEFAULT 0, "
				+ "creation_date INTEGER NOT NULL, "
				+ "modification_date INTEGER NOT NULL)");
		db.execSQL("CREATE TABLE page_annotation ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "page_id INTEGER NOT NULL, "
				+ "content TEXT, "
				+ "x REAL NOT NULL, "
				+ "y REAL NOT NULL)");
		db.execSQL("CREATE TABLE ocr_settings ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "document_id INTEGER NOT NULL, "
				+ "language TEXT)");
		db.execSQL("CREATE TABLE pdf_settings ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "document_id INTEGER NOT NULL UNIQUE, "
				+ "page_size TEXT NOT NULL DEFAULT 'A4', "
				+ "password TEXT, "
				+ "margins INTEGER NOT NULL DEFAULT 1, "
				+ "titles INTEGER NOT NULL DEFAULT 0, "
				+ "notes INTEGER NOT NULL DEFAULT 0, "
				+ "annotations INTEGER NOT NULL DEFAULT 0)");

		// A document's page count follows its page rows, whoever writes them.
		db.execSQL("CREATE TRIGGER page_added AFTER INSERT ON page BEGIN "
				+ "UPDATE file SET page_count = (SELECT COUNT(*) FROM page WHERE document_id = NEW.document_id) "
				+ "WHERE _id = NEW.document_id; END");
		db.execSQL("CREATE TRIGGER page_removed AFTER DELETE ON page BEGIN "
				+ "UPDATE file SET page_count = (SELECT COUNT(*) FROM page WHERE document_id = OLD.document_id) "
				+ "WHERE _id = OLD.document_id; END");

		db.execSQL("CREATE VIEW vwfile AS SELECT file.*, "
				+ "(SELECT image_path FROM page WHERE page.document_id = file._id AND image_path IS NOT NULL "
				+ "ORDER BY sequence LIMIT 1) AS thumbnail_path FROM file");
		db.execSQL("CREATE VIEW " + SearchViewConstants.VIEW_NAME + " AS SELECT * FROM vwfile WHERE type = 1");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 is the only schema so far.
	}
}
