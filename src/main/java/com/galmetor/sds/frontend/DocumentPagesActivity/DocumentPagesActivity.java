/*
 * Hosts the page list of one document: the PagesListener fragment lives in pagesContainer, and the
 * activity gives it a clickable toolbar title, a home exit with a slide animation and a
 * drag-to-reorder mode. Reordering works on the PagesAdapter behind pagesRecyclerView. When the
 * action mode closes, the adapter's shown order is written back through Note.reorder, and the
 * fragment then reloads.
 */
package com.galmetor.sds.frontend.DocumentPagesActivity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.galmetor.docufy.lite.R;
import com.galmetor.sds.frontend.DocumentPagesActivity.fragment.PagesAdapter;
import com.galmetor.sds.frontend.DocumentPagesActivity.fragment.PagesListener;
import com.galmetor.sds.pdf.Note;

/**
 * The pages of one document (extra "documentId"), shown by PagesListener under a toolbar whose
 * title renames the document.
 */
public class DocumentPagesActivity extends AppCompatActivity {

	private TextView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_document_pages);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		// The default title is hidden so that toolbarTitle, which the fragment fills through
		// setDocumentTitle, is the only title shown.
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		titleView = (TextView) findViewById(R.id.toolbarTitle);
		// Tapping the title asks the fragment in pagesContainer to rename the document; the cast
		// assumes that fragment is a PagesListener.
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((PagesListener) getSupportFragmentManager().findFragmentById(R.id.pagesContainer)).renameDocument();
			}
		});
		// Only on a fresh start; after recreation the fragment manager restores the existing
		// fragment, and adding another would stack a second one.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(R.id.pagesContainer, new PagesListener()).commit();
	}

	public void setDocumentTitle(String title) {
		titleView.setText(title);
	}

	public void onHomePressed() {
		finish();
		// Called after finish so the exit uses the app's own slide animation.
		overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
	}

	/** The user drags the pages into a new order; when the mode ends, the pages keep it. */
	public void startReorderMode() {
		final RecyclerView pagesView = (RecyclerView) findViewById(R.id.pagesRecyclerView);
		final PagesAdapter adapter = (PagesAdapter) pagesView.getAdapter();
		// Only up and down drags are enabled and the swipe directions are 0, so rows cannot be
		// swiped away.
		final ItemTouchHelper dragHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
				// Each step of a drag moves one entry in the adapter's order list; for example,
				// dragging row 0 onto row 1 turns order [0,1,2] into [1,0,2].
				adapter.movePage(from.getAdapterPosition(), to.getAdapterPosition());
				return true;
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
			}
		});
		dragHelper.attachToRecyclerView(pagesView);
		// Makes the adapter ignore taps and long presses while rows are dragged.
		adapter.setReorderMode(true);
		startSupportActionMode(new ActionMode.Callback() {
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				mode.setTitle(R.string.reorder_hint);
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// The menu is not changed, so no refresh is reported.
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// Drags are stopped before the new order is read and saved.
				dragHelper.attachToRecyclerView(null);
				adapter.setReorderMode(false);
				// The ids are read in shown order and saved, then the fragment reloads so the list
				// comes from storage rather than from the adapter's local order.
				Note.reorder(adapter.getPageIds(), DocumentPagesActivity.this);
				((PagesListener) getSupportFragmentManager().findFragmentById(R.id.pagesContainer)).reloadDocument();
			}
		});
	}
}
