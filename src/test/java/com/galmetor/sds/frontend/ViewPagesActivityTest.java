/*
 * Drives the page viewer through one session. A three-page document is opened in the pages screen,
 * its second row is tapped, and the viewer is started from the intent that tap produced. The test
 * then pages with next and previous, renames the page in the rename dialog, types a note that is
 * saved on paging away, long-presses the image and taps its centre to add an annotation, and
 * shares the page as a PDF. Each step is checked against the screen and against the stored Note
 * and PageNote data. idle() follows every action because the viewer's work waits on the paused
 * executor.
 */
package com.galmetor.sds.frontend;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galmetor.docufy.lite.R;
import com.galmetor.sds.frontend.DocumentPagesActivity.DocumentPagesActivity;
import com.galmetor.sds.frontend.ViewPageActivity.ViewPagesActivity;
import com.galmetor.sds.frontend.ViewPageActivity.Viewer.DetailsPage;
import com.galmetor.sds.pdf.Document2;
import com.galmetor.sds.pdf.Note;
import com.galmetor.sds.pdf.PageNote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The page viewer, opened from a row of the pages screen. */
@RunWith(RobolectricTestRunner.class)
public class ViewPagesActivityTest extends PagesTestBase {

	/**
	 * Set by the test before text() or pageView() are called.
	 */
	private ViewPagesActivity viewer;

	private String text(int id) {
		return ((TextView) viewer.findViewById(id)).getText().toString();
	}

	/**
	 * Finds the attached DetailsPage fragment that shows the page with this id and returns its
	 * view, or null when no such page is attached. The cast assumes every fragment in the manager
	 * is a DetailsPage.
	 */
	private View pageView(int pageId) {
		for (Fragment page : viewer.getSupportFragmentManager().getFragments())
			if (((DetailsPage) page).getPageModel().getId() == pageId)
				return page.getView();
		return null;
	}

	@Test
	public void theViewerPagesThroughRenamesNotesAnnotatesAndShares() throws IOException {
		Document2 document = document("Report", 3);
		// start() has already drained the loading work, so the list rows exist when the next line
		// looks them up.
		DocumentPagesActivity pages = start(DocumentPagesActivity.class,
				new Intent(app, DocumentPagesActivity.class).putExtra("documentId", document.getId()));
		((RecyclerView) pages.findViewById(R.id.pagesRecyclerView)).findViewHolderForAdapterPosition(1).itemView.performClick();
		// Adapter position 1 is the second page, hence "Page 2 of 3".
		viewer = start(ViewPagesActivity.class, next(pages));
		assertEquals("Page 2 of 3", text(R.id.pageCount));
		assertEquals("Page 2", text(R.id.toolbarTitle));
		viewer.findViewById(R.id.nextBtn).performClick();
		idle();
		assertEquals("Page 3 of 3", text(R.id.pageCount));
		viewer.findViewById(R.id.previousBtn).performClick();
		idle();
		assertEquals("Page 2", text(R.id.toolbarTitle));

		shadowOf(viewer).clickMenuItem(R.id.page_action_rename);
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(android.R.id.custom).findFocus()).setText("Receipt");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Index 1 is the page the viewer shows, the second one.
		Note page = document.getPages().get(1);
		assertEquals("Receipt", Note.getById(page.getId(), app).getName());
		assertEquals("Receipt", text(R.id.toolbarTitle));
	
		((EditText) pageView(page.getId()).findViewById(R.id.pageNote)).setText("paid in May");
		// The typed note is stored only after the viewer moves to another page, so it is checked
		// after next.
		viewer.findViewById(R.id.nextBtn).performClick();
		idle();
		assertEquals("paid in May", Note.getById(page.getId(), app).getText());
		viewer.findViewById(R.id.previousBtn).performClick();
		idle();

		View image = pageView(page.getId()).findViewById(R.id.pageImage);
		// The long press comes first; the down and up at the image centre then open the dialog
		// whose text becomes the annotation.
		image.performLongClick();
		idle();
		touch(image, MotionEvent.ACTION_DOWN, image.getWidth() / 2f, image.getHeight() / 2f);
		touch(image, MotionEvent.ACTION_UP, image.getWidth() / 2f, image.getHeight() / 2f);
		idle();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(android.R.id.custom).findFocus()).setText("total");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		PageNote annotation = PageNote.loadForNote(page.getId(), app).get(0);
		assertEquals("total", annotation.getContent());
		// Page 2's image is 62 by 80 pixels (see document()), so its centre is (31, 40), give or
		// take 1.
		assertEquals(31, annotation.getX(), 1);
		assertEquals(40, annotation.getY(), 1);
		viewer.findViewById(R.id.action_add_annotation).performClick();
		idle();

		shadowOf(viewer).clickMenuItem(R.id.page_action_share_PDF);
		// The started intent carries the send intent under EXTRA_INTENT, as a chooser does.
		Intent send = next(viewer).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/pdf", send.getType());
		// The subject joins the document title and the new page name.
		assertEquals("Report - Receipt", send.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
