/*
 * Wires the toolbar's search item: setupSearch keeps the SearchView in a static field and attaches
 * a cursor adapter that shows the name column. On each text change it replaces the adapter's
 * cursor with a fresh query over searchFilesViewUri. Submitting and tapping a suggestion both go
 * through openSuggestion, which reads the _id at a row of the current suggestions cursor and hands
 * it to MyScansFragment.openDocument.
 */
package com.galmetor.sds.frontend.MainActivity.adapter.search;

import android.app.Activity;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.galmetor.docufy.lite.R;
import com.galmetor.sds.backend.contentProvider.ProviderUris;
import com.galmetor.sds.frontend.MainActivity.adapter.MyScansFragment;

/**
 * The toolbar's search: as the user types, the documents whose names contain the text show as
 * suggestions from search_files_view; picking one, or submitting, opens it.
 */
public class SearchMenuHelper {

    /**
     * Static, so it holds the view of the most recent menu; openSuggestion reads the adapter from
     * it, so setupSearch must run first.
     */
    private static SearchView searchView;

    public static SearchView getSearchView() {
        return searchView;
    }

    public static void setupSearch(Menu menu, final Activity activity, final MyScansFragment host) {
        MenuItem item = menu.findItem(R.id.action_search);
        searchView = (SearchView) item.getActionView();
        final SearchView view = searchView;
        final SimpleCursorAdapter suggestions = new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_1,
                null, new String[]{"name"}, new int[]{android.R.id.text1}, 0);
        view.setSuggestionsAdapter(suggestions);
        view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String text) {
                // Blank text gives no cursor; otherwise " inv " queries name LIKE '%inv%', sorted
                // without regard to case. changeCursor closes the previous cursor.
                suggestions.changeCursor(text.trim().length() == 0 ? null : activity.getContentResolver().query(
                        ProviderUris.searchFilesViewUri, new String[]{"_id", "name"}, "name LIKE ?",
                        new String[]{"%" + text.trim() + "%"}, "name COLLATE NOCASE ASC"));
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String text) {
                // Submitting reruns the query so the cursor matches the submitted text, then opens
                // its first row; with no match it returns false and the view handles the submit
                // itself.
                onQueryTextChange(text);
                return openSuggestion(host, 0);
            }
        });
        view.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // Moving focus over suggestions is left to the SearchView.
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                return openSuggestion(host, position);
            }
        });
    }

    private static boolean openSuggestion(MyScansFragment host, int position) {
        Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
        // Returns false when no query has run or the position is past the last row.
        if (cursor == null || !cursor.moveToPosition(position))
            return false;
        host.openDocument(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
        return true;
    }
}
