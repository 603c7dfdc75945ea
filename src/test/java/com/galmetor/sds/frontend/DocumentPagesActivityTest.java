/*
 * Robolectric tests that open the pages screen for a document built by the inherited document
 * helper, drive it through its list, selection mode, toolbar menu and dialogs, and then check the
 * Note, Document2 and DocumentHelper records and the image and PDF files on disk. Intents the
 * screen starts are taken with next(activity) and answered with receiveResult, standing in for the
 * gallery, the image picker, the enhancer and share targets. The fields hold the current document,
 * activity and list, so open must run first, and reopening replaces all three. Helpers idle the
 * main looper after each action so dialogs and list updates exist before the checks.
 */
package com.galmetor.sds.frontend;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.models.Image;
import com.galmetor.docufy.lite.R;
import com.galmetor.sds.AppPreferences;
import com.galmetor.sds.TestFiles;
import com.galmetor.sds.dialog.GalleryImportDialog;
import com.galmetor.sds.dialogs.NameDialog;
import com.galmetor.sds.dialogs.SharingDialog;
import com.galmetor.sds.frontend.MainActivity.MainActivity;
import com.galmetor.sds.frontend.MainActivity.share.ShareAppFragment;
import com.galmetor.sds.dialogs.settings.MessageDialog;
import com.galmetor.sds.frontend.DocumentPagesActivity.DocumentPagesActivity;
import com.galmetor.sds.frontend.DocumentPagesActivity.fragment.PagesListener;
import com.galmetor.sds.frontend.EnhancerActivity.PageEnhancerActivity;
import com.galmetor.sds.pdf.Document2;
import com.galmetor.sds.pdf.DocumentHelper;
import com.galmetor.sds.pdf.Note;
import com.galmetor.sds.pdf.PageNote;
import com.galmetor.sds.util.Analytics;
import com.lowagie.text.pdf.PdfReader;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pages screen, started as My Scans starts it. */
@RunWith(RobolectricTestRunner.class)
public class DocumentPagesActivityTest extends PagesTestBase {

	private Document2 document;
	private DocumentPagesActivity activity;
	private RecyclerView pages;

	/**
	 * Replaces all three fields; later helpers look rows up by adapter position, and only bound
	 * rows have a view holder.
	 */
	private void open(String name, int pageCount) throws IOException {
		document = document(name, pageCount);
		activity = start(DocumentPagesActivity.class, new Intent(app, DocumentPagesActivity.class).putExtra("documentId", document.getId()));
		pages = (RecyclerView) activity.findViewById(R.id.pagesRecyclerView);
	}

	private String rowName(int position) {
		return ((TextView) pages.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.pageName)).getText().toString();
	}

	private void longPress(int position) {
		pages.findViewHolderForAdapterPosition(position).itemView.performLongClick();
		idle();
	}

	/**
	 * Takes the focused view inside the dialog's custom area as the name field, confirms, and
	 * returns the dialog so the caller can check whether it stayed open.
	 */
	private AlertDialog enterName(String name) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(android.R.id.custom).findFocus()).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return dialog;
	}

	@Test
	public void pagesAreListedAndRenamedWithTheDocument() throws IOException {
		open("Report", 3);
		assertEquals(3, pages.getAdapter().getItemCount());
		// Pages are named by their 1-based position, so the row at position 1 shows Page 2.
		assertEquals("Page 2", rowName(1));
		assertEquals("Report", ((TextView) activity.findViewById(R.id.toolbarTitle)).getText().toString());

		longPress(1);
		activity.findViewById(R.id.actionMode_rename).performClick();
		idle();
		enterName("Cover");
		// The new name is stored on the page's Note and the list row is refreshed to show it.
		assertEquals("Cover", Note.getById(document.getPages().get(1).getId(), app).getName());
		assertEquals("Cover", rowName(1));

		activity.findViewById(R.id.toolbarTitle).performClick();
		idle();
		// The document-name dialog closes on a blank name, unlike the page-name dialog later in
		// this class, which stays open.
		assertFalse(enterName(" ").isShowing());
		activity.findViewById(R.id.toolbarTitle).performClick();
		idle();
		enterName("Annual report");
		assertEquals("Annual report", new DocumentHelper(app).getById(document.getId()).getName());
		assertEquals("Annual report", ((TextView) activity.findViewById(R.id.toolbarTitle)).getText().toString());
	}

	@Test
	public void untickingTheLastPageEndsTheSelectionAndSelectedPagesAreDeleted() throws IOException {
		open("Report", 2);
		List<Note> notes = document.getPages();
		// A long press starts selection with row 0 ticked; clicking the same row unticks it, and
		// with nothing left ticked the selection mode ends.
		longPress(0);
		pages.findViewHolderForAdapterPosition(0).itemView.performClick();
		idle();
		assertFalse(((PagesListener) activity.getSupportFragmentManager().findFragmentById(R.id.pagesContainer)).isActionModeActive());

		// Rows 0 and 1 are ticked, deleted and confirmed in the dialog that follows.
		longPress(0);
		pages.findViewHolderForAdapterPosition(1).itemView.performClick();
		activity.findViewById(R.id.actionMode_delete).performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Both the page records and their image files are gone, while the document record stays
		// and the empty view shows.
		for (Note note : notes) {
			assertNull(Note.getById(note.getId(), app));
			assertFalse(new File(note.getImagePath()).exists());
		}
		assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyLayout).getVisibility());
		assertNotNull(new DocumentHelper(app).getById(document.getId()));
	}

	@Test
	public void reorderedPagesKeepTheirOrderAndImages() throws IOException {
		open("Report", 3);
		List<Note> before = document.getPages();
		shadowOf(activity).clickMenuItem(R.id.action_reorder);
		idle();
		View row = pages.findViewHolderForAdapterPosition(0).itemView;
		// The touch starts at the middle of the first row and is held for a second before moving,
		// so a drag can begin.
		float y = row.getHeight() / 2;
		touch(pages, MotionEvent.ACTION_DOWN, 40, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Ten moves of a quarter row each carry the touch 2.5 rows down, from the first row to the
		// third.
		for (int step = 1; step <= 10; step++) {
			touch(pages, MotionEvent.ACTION_MOVE, 40, y + step * row.getHeight() * 0.25f);
			idle();
		}
		touch(pages, MotionEvent.ACTION_UP, 40, y + 2.5f * row.getHeight());
		idle();
		// Closing the reorder mode commits the new order, which the reload from storage then
		// shows.
		activity.findViewById(R.id.action_mode_close_button).performClick();
		idle();

		List<Note> after = Document2.load(document.getId(), app, true).getPages();
		// The middle page moved up to the first position, and the dragged page keeps its id and
		// image file at the last position.
		assertEquals(before.get(1).getId(), after.get(0).getId());
		assertEquals(before.get(0).getId(), after.get(2).getId());
		assertEquals(before.get(0).getImagePath(), after.get(2).getImagePath());
		// Names follow the page, not its position, so the moved first page still reads Page 1.
		assertEquals("Page 1", rowName(2));

		// File sizes of the two pages that remain are kept to prove the import below does not
		// overwrite them.
		long[] sizes = {new File(after.get(0).getImagePath()).length(), new File(after.get(1).getImagePath()).length()};
		longPress(2);
		activity.findViewById(R.id.actionMode_delete).performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Delete the last row, then import one gallery image: the pick returns a content URI, and
		// the enhancer step then returns without data.
		File picked = TestFiles.jpeg(new File(app.getCacheDir(), "photo.jpg"), 50, 70, null);
		chooseImport(0);
		shadowOf(activity).receiveResult(next(activity), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery" + picked.getPath())));
		idle();
		shadowOf(activity).receiveResult(next(activity), Activity.RESULT_OK, null);
		idle();
		List<Note> added = Document2.load(document.getId(), app, false).getPages();
		assertEquals(3, added.size());
		for (int i = 0; i < 2; i++) {
			assertEquals(after.get(i).getImagePath(), added.get(i).getImagePath());
			assertEquals(sizes[i], new File(added.get(i).getImagePath()).length());
		}
		assertEquals(picked.length(), new File(added.get(2).getImagePath()).length());
		// The imported page gets a path different from the one still used by the remaining second
		// page.
		assertFalse(added.get(2).getImagePath().equals(before.get(2).getImagePath()));
	}

	@Test
	public void aCopiedPageIsPastedIntoAnotherDocument() throws IOException {
		open("Source", 1);
		Note page = document.getPages().get(0);
		page.setNote("see the total");
		// A page note at 10,20 is added so the paste can be checked to copy it along with the
		// image and text.
		PageNote.add(page.getId(), "sum", 10, 20, app);
		pages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.pageMenu).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Taps the first item of the row's popup menu, which this test uses to copy the page.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));

		open("Target", 1);
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		// In the second document the toolbar offers paste; the confirm dialog must be accepted
		// before the page is added.
		assertTrue(toolbar.getMenu().findItem(R.id.action_paste).isVisible());
		shadowOf(activity).clickMenuItem(R.id.action_paste);
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(2, pages.getAdapter().getItemCount());
		Note pasted = Document2.load(document.getId(), app, true).getPages().get(1);
		// The pasted image is copied into the target's own folder as the next file name,
		// Image_2.jpg, with the same length as the source.
		assertEquals(new File(document.getFolderPath(), "Image_2.jpg").getPath(), pasted.getImagePath());
		assertEquals(new File(page.getImagePath()).length(), new File(pasted.getImagePath()).length());
		assertEquals("Page 1", pasted.getName());
		assertEquals("see the total", pasted.getText());
		assertEquals(20f, PageNote.loadForNote(pasted.getId(), app).get(0).getY(), 0);
	}

	/**
	 * Opens the import choice dialog and taps one entry: position 0 leads to a single ACTION_PICK,
	 * position 1 to AlbumSelectActivity.
	 */
	private void chooseImport(int choice) {
		activity.findViewById(R.id.galleryButton).performClick();
		idle();
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		choices.performItemClick(choices.getAdapter().getView(choice, null, choices), choice, choice);
		idle();
	}

	@Test
	public void oneGalleryImageIsImportedThroughTheEnhancer() throws Exception {
		open("Report", 1);
		File picked = TestFiles.jpeg(new File(app.getCacheDir(), "photo.jpg"), 50, 70, null);
		chooseImport(0);
		Intent pick = next(activity);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Uri.parse puts gallery in the authority, so the URI's path equals the picked file's
		// absolute path.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery" + picked.getPath())));
		idle();
		Intent enhance = next(activity);
		assertEquals(PageEnhancerActivity.class.getName(), enhance.getComponent().getClassName());
		String copy = enhance.getStringArrayExtra("IMAGES")[0];
		// The picked image is copied into the document folder as Image_2.jpg before the enhancer
		// is started with that copy.
		assertEquals(new File(document.getFolderPath(), "Image_2.jpg").getPath(), copy);
		// The app's process ends while the enhancer is open, and the pages screen is rebuilt from its saved state.
		Bundle state = new Bundle();
		// The statics of GalleryImportDialog and the running flag of its ImportTask are cleared,
		// as a new process would have them, so the rebuilt screen can only resume the import from
		// the saved Bundle.
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
		for (String name : new String[]{"document", "imagePath", "destinationPath"})
			ReflectionHelpers.setStaticField(GalleryImportDialog.class, name, null);
		ReflectionHelpers.setStaticField(Class.forName(GalleryImportDialog.class.getName() + "$ImportTask"), "running", false);
		activity = Robolectric.buildActivity(DocumentPagesActivity.class, activity.getIntent()).setup(state).get();
		idle();
		pages = (RecyclerView) activity.findViewById(R.id.pagesRecyclerView);
		// The enhancer's result goes to the rebuilt activity with the original intent, and the
		// page is still added.
		shadowOf(activity).receiveResult(enhance, Activity.RESULT_OK, null);
		idle();
		assertEquals(2, pages.getAdapter().getItemCount());
		assertEquals(copy, Document2.load(document.getId(), app, false).getPages().get(1).getImagePath());
	}

	@Test
	public void severalPickedImagesBecomePages() throws IOException {
		open("Report", 1);
		ArrayList<Image> picked = new ArrayList<Image>();
		// All three files are JPEGs, yet only two reach the enhancer, so the picked list is
		// filtered by file name, and the upper-case .PNG is accepted.
		for (String name : new String[]{"a.jpg", "b.PNG", "notes.txt"})
			picked.add(new Image(TestFiles.jpeg(new File(app.getCacheDir(), name), 40, 60, null).getPath()));
		chooseImport(1);
		Intent pick = next(activity);
		assertEquals(AlbumSelectActivity.class.getName(), pick.getComponent().getClassName());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", picked));
		idle();
		Intent enhance = next(activity);
		assertEquals(2, enhance.getStringArrayExtra("IMAGES").length);
		shadowOf(activity).receiveResult(enhance, Activity.RESULT_OK, null);
		idle();
		assertEquals(3, pages.getAdapter().getItemCount());
		// The two new pages follow the existing one, so the second of them is stored as
		// Image_3.jpg.
		assertTrue(new File(document.getFolderPath(), "Image_3.jpg").exists());
	}

	/**
	 * Fills the export dialog's name and folder fields and confirms.
	 */
	private void export(String name, File folder) {
		NameDialog dialog = (NameDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.fileName)).setText(name);
		((EditText) dialog.findViewById(R.id.folderPath)).setText(folder.getPath());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void aPdfIsExportedWithANameIntoAFolderAndItsSettingsOpen() throws Exception {
		open("Report", 2);
		File folder = new File(app.getFilesDir(), "exports");
		folder.mkdirs();
		shadowOf(activity).clickMenuItem(R.id.action_exportPDF);
		idle();
		export("  ", folder);
		assertEquals(app.getString(R.string.EmptyDocumentName), ShadowToast.getTextOfLatestToast());
		// The slash is dropped from the name, giving Q1Report.pdf with one PDF page per document
		// page.
		export("Q1/Report", folder);
		File pdf = new File(folder, "Q1Report.pdf");
		assertEquals(2, new PdfReader(pdf.getPath()).getNumberOfPages());
		assertEquals(app.getString(R.string.pdf_saved), ShadowToast.getTextOfLatestToast());

		// An empty file with the same name makes the export ask first; the file stays empty until
		// the overwrite is confirmed.
		pdf.delete();
		pdf.createNewFile();
		shadowOf(activity).clickMenuItem(R.id.action_exportPDF);
		idle();
		export("Q1Report", folder);
		assertEquals(0, pdf.length());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(2, new PdfReader(pdf.getPath()).getNumberOfPages());

		shadowOf(activity).clickMenuItem(R.id.action_pdf_settings);
		idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("PDFSettingDilaog") instanceof MessageDialog);
	}

	@Test
	public void aWeekOnASavedPdfAsksForARecommendationAndShareOpensTheShareSection() throws Exception {
		// The stored time is seven days back, 7 x 24 x 3600 x 1000 = 604,800,000 ms, in the
		// preferences date format.
		String weekAgo = new java.text.SimpleDateFormat(AppPreferences.DATE_FORMAT, java.util.Locale.US)
				.format(new java.util.Date(System.currentTimeMillis() - 7 * 24 * 3600 * 1000L));
		app.getSharedPreferences(AppPreferences.PREFS_NAME, 0).edit().putString("recommend_time", weekAgo).commit();
		open("Report", 1);
		File folder = new File(app.getFilesDir(), "exports");
		folder.mkdirs();
		shadowOf(activity).clickMenuItem(R.id.action_exportPDF);
		idle();
		export("Report", folder);
		assertTrue(activity.getFragmentManager().findFragmentByTag("RecommendUsDialog") instanceof SharingDialog);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
		MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
		assertTrue(main.getFragmentManager().findFragmentByTag("CURRENT_FRAGMENT") instanceof ShareAppFragment);
	}

	/**
	 * Expects a chooser as the next started intent and returns the intent wrapped inside it.
	 */
	private Intent shared() {
		Intent chooser = next(activity);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void theDocumentIsSharedAsPdfAndPagesAsImages() throws IOException {
		open("Report", 2);
		shadowOf(activity).clickMenuItem(R.id.action_share);
		idle();
		Intent send = shared();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The document is sent as one stream with the document name as subject, and the file
		// behind the URI is not empty.
		assertEquals("Report", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

		longPress(0);
		pages.findViewHolderForAdapterPosition(1).itemView.performClick();
		activity.findViewById(R.id.actionMode_share).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.actionMode_share_image));
		idle();
		send = shared();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> images = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, images.size());
		// The two image URIs have no fixed order, so either may be the temporary copy named after
		// Page 1.
		assertTrue(images.get(0).getPath().endsWith("/.temp/Page 1.jpg") || images.get(1).getPath().endsWith("/.temp/Page 1.jpg"));
	}

	@Test
	public void aFaxIsSentOnlyThroughAnInstalledFaxApp() throws IOException {
		open("Report", 1);
		shadowOf(activity).clickMenuItem(R.id.action_send_fax);
		idle();
		// With no fax app installed, a dialog is shown and nothing is started.
		assertNotNull(activity.getFragmentManager().findFragmentByTag("FaxDialog"));
		assertNull(next(activity));

		ResolveInfo fax = new ResolveInfo();
		fax.activityInfo = new ActivityInfo();
		fax.activityInfo.packageName = Analytics.FAX_PACKAGE;
		fax.activityInfo.name = "Fax";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Analytics.FAX_ACTION).setType("application/*"), fax);
		shadowOf(activity).clickMenuItem(R.id.action_send_fax);
		idle();
		Intent send = shared();
		assertEquals(Analytics.FAX_ACTION, send.getAction());
		assertEquals(1, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
	}

	@Test
	public void aFreeUserAtTheQuotaGetsTheQuotaDialog() throws IOException {
		open("Report", 1);
		// Starting at 1 adds quota - 1 notes to the one existing page, so with a quota of 10 the
		// document holds 10.
		for (int i = 1; i < new AppPreferences(app).getPageQuota(); i++)
			Note.create(document.getId(), "Text " + i, app);
		activity.findViewById(R.id.galleryButton).performClick();
		idle();
		// At the quota, the quota dialog replaces the import dialog, and the camera button starts
		// no activity.
		assertNotNull(activity.getFragmentManager().findFragmentByTag("page_quota"));
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("ImportDialog"));
		activity.findViewById(R.id.cameraButton).performClick();
		idle();
		assertNull(next(activity));
	}

	@Test
	public void aBlankNameKeepsTheDialogAndACancelledDocumentRenameIsForgotten() throws IOException {
		open("Report", 1);
		activity.findViewById(R.id.toolbarTitle).performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		longPress(0);
		activity.findViewById(R.id.actionMode_rename).performClick();
		idle();
		// A blank page name keeps the dialog open and shows a toast; a valid name then closes it
		// and updates the row.
		assertTrue(enterName(" ").isShowing());
		assertEquals(app.getString(R.string.EmptyPageName), ShadowToast.getTextOfLatestToast());
		assertFalse(enterName("Cover").isShowing());
		assertEquals("Cover", rowName(0));
		assertEquals("Report", new DocumentHelper(app).getById(document.getId()).getName());
	}
}
