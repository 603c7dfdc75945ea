/*
 * Holds the fixed content URIs and MIME type prefixes for this app's content provider. Each table
 * or view path is prefixed with the single authority string. SDSContentProvider registers the same
 * path names in its UriMatcher and builds its getType answers from the two type prefixes.
 */
package com.galmetor.sds.backend.contentProvider;

import android.content.ContentResolver;
import android.net.Uri;

public final class ProviderUris {
	
	public static final String AUTHORITY = "com.galmetor.docufy.lite.contentprovider";
	public static final Uri baseUri;
	public static final Uri fileUri;
	
	public static final Uri pageUri;
	public static final Uri pageAnnotationUri;
	
	public static final Uri vwfileUri;
	
	public static final Uri searchFilesViewUri;
	public static final Uri ocrSettingsUri;
	public static final Uri pdfSettingsUri;
	
	

	static {
		baseUri = Uri.parse("content://" + AUTHORITY + "/");
		
		fileUri = Uri.parse("content://" + AUTHORITY + "/file");
		
		pageUri = Uri.parse("content://" + AUTHORITY + "/page");
		pageAnnotationUri = Uri.parse("content://" + AUTHORITY + "/page_annotation");
		
		vwfileUri = Uri.parse("content://" + AUTHORITY + "/vwfile");
		
		searchFilesViewUri = Uri.parse("content://" + AUTHORITY + "/search_files_view");
		
		ocrSettingsUri = Uri.parse("content://" + AUTHORITY + "/ocr_settings");
		
		pdfSettingsUri = Uri.parse("content://" + AUTHORITY + "/pdf_settings");
	
	}
	/**
	 * This is a prefix that getType completes with a table name. For example, appending "file"
	 * yields "vnd.android.cursor.item/vnd.<authority>.file". The trailing dot is there so the name
	 * can be appended directly.
	 */
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd."
		    + AUTHORITY + ".";
		
	/**
	 * This is the collection counterpart of CONTENT_TYPE, built on "vnd.android.cursor.dir".
	 */
	public static final String CONTENT_TYPE_DIR = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd."
			+ AUTHORITY + ".";
	
	
}
