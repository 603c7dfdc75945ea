package com.galmetor.sds.backend.database;

/**
 * Name of the view that search reads: one row per document, with the columns of vwfile.
 */
public final class SearchViewConstants {

	public static final String VIEW_NAME = "search_files_view";

	private SearchViewConstants() {
	}
}
