/*
 * Robolectric tests that work the My Scans section the way a user does: floating buttons, card
 * popups, toolbar menu, action mode and the drawer's starred view. setUp builds MainActivity,
 * takes the MyScansFragment shown under "CURRENT_FRAGMENT" and clears recorded dialogs so
 * getLatestDialog only sees dialogs the test opens. Most tests seed folders, documents and pages
 * straight through DocumentHelper, Document2 and Note, then call reloadDocuments so the list
 * reflects them. The list is read by laying the RecyclerView out at a fixed size and collecting
 * each child's name text. Dialogs are answered by pressing their positive button.
 */
package com.galmetor.sds.frontend.MainActivity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galmetor.docufy.lite.R;
import com.galmetor.sds.TestFiles;
import com.galmetor.sds.dialog.GalleryImportDialog;
import com.galmetor.sds.dialogs.ImportDialog;
import com.galmetor.sds.dialogs.QuotaDialog;
import com.galmetor.sds.frontend.DocumentPagesActivity.DocumentPagesActivity;
import com.galmetor.sds.frontend.EnhancerActivity.PageEnhancerActivity;
import com.galmetor.sds.frontend.MainActivity.adapter.MyScansFragment;
import com.galmetor.sds.frontend.MainActivity.adapter.search.SearchMenuHelper;
import com.galmetor.sds.pdf.Document2;
import com.galmetor.sds.pdf.DocumentHelper;
import com.galmetor.sds.pdf.Note;
import com.galmetor.sds.camera.CameraActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My Scans as the user works it: the floating menu, the cards, the toolbar and the action bar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyScansTest {

	/**
	 * Activity built fresh for each test in setUp.
	 */
	private MainActivity main;
	/**
	 * The My Scans fragment; tests call it to reload and to query view and action-mode state.
	 */
	private MyScansFragment scans;

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(MoreExecutors.directExecutor());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		scans = (MyScansFragment) main.getFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
		// Dialogs created while the activity started are forgotten, so the next getLatestDialog is
		// the one a test opens.
		ShadowDialog.reset();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	private void click(int id) {
		main.findViewById(id).performClick();
		idle();
	}

	/** Answers the name dialog with a name, and returns the toast it gave, if any. */
	private String enterName(String name) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Toasts are cleared first, so a null return means the name was accepted without
		// complaint.
		ShadowToast.reset();
		EditText field = findEditText(dialog.getWindow().getDecorView());
		// A null name leaves the dialog's suggested name in place.
		if (name != null)
			field.setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Depth-first search of the view tree that returns the first EditText it meets, or null if
	 * there is none.
	 */
	private static EditText findEditText(View view) {
		if (view instanceof EditText)
			return (EditText) view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	private List<String> names() {
		RecyclerView list = (RecyclerView) main.findViewById(R.id.myScansRecyclerView);
		// A RecyclerView only creates item views after measure and layout. At 1080 by 10000 px
		// every item in these short lists gets a child.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 10000);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
		return names;
	}

	private View card(String name) {
		RecyclerView list = (RecyclerView) main.findViewById(R.id.myScansRecyclerView);
		// Called for its layout side effect, so the children exist before the search below.
		names();
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString().equals(name))
				return list.getChildAt(i);
		// Fails the test at once when no card carries the name.
		throw new AssertionError(name + " not listed");
	}

	private void popup(String name, int item) {
		card(name).findViewById(R.id.moreIcon).performClick();
		ShadowPopupMenu popup = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
		// The shadow popup has no real menu clicks, so the item is passed straight to the listener
		// the card registered.
		popup.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(item));
		idle();
	}

	private void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void foldersAndDocumentsAreCreatedWithSuggestedNamesAndCheckedNames() {
		assertTrue(main.findViewById(R.id.emptyLayout).isShown());
		// Two rounds give the suggested names New Folder, New Folder 2, Document 1 and Document 2.
		// The list then shows folders ahead of documents.
		for (int i = 0; i < 2; i++) {
			click(R.id.addFolderButton);
			assertNull(enterName(null));
			click(R.id.addDocumentButton);
			assertNull(enterName(null));
		}
		assertEquals(java.util.Arrays.asList("New Folder", "New Folder 2", "Document 1", "Document 2"), names());

		click(R.id.addFolderButton);
		// Duplicate names and whitespace-only names are each refused with a toast and add nothing,
		// which the final count of 4 confirms.
		assertEquals(main.getString(R.string.NameExists), enterName("New Folder"));
		click(R.id.addFolderButton);
		assertEquals(main.getString(R.string.EmptyDocumentName), enterName(" "));
		click(R.id.addDocumentButton);
		assertEquals(main.getString(R.string.NameExists), enterName("Document 1"));
		click(R.id.addDocumentButton);
		assertEquals(main.getString(R.string.EmptyDocumentName), enterName(" "));
		assertEquals(4, names().size());
	}

	@Test
	public void foldersOpenAndCloseAndTheListSortsAndSwitchesView() {
		DocumentHelper root = new DocumentHelper(main);
		DocumentHelper bills = root.createSubFolder("Bills");
		// A document created inside Bills with no title gets the default name Document 1.
		new Document2(bills.getId(), main).create(true);
		Document2 a = new Document2(null, main);
		a.setTitle("Alpha");
		a.create(true);
		Document2 z = new Document2(null, main);
		z.setTitle("Zulu");
		z.create(true);
		// Items created outside the UI only appear after an explicit reload.
		scans.reloadDocuments();
		idle();
		// Folders come first, then documents in ascending title order.
		assertEquals(java.util.Arrays.asList("Bills", "Alpha", "Zulu"), names());

		card("Bills").findViewById(R.id.cardView).performClick();
		idle();
		assertEquals(java.util.Arrays.asList("Document 1"), names());
		assertEquals("Bills", ((TextView) main.findViewById(R.id.toolbarTitle)).getText().toString());
		main.onBackPressed();
		idle();
		assertEquals(3, names().size());

		shadowOf(main).clickMenuItem(R.id.action_sort);
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		idle();
		assertEquals(java.util.Arrays.asList("Bills", "Zulu", "Alpha"), names());

		assertTrue(scans.isListView());
		// The view toggle leaves list mode, and the cards then hide their thumbnails.
		shadowOf(main).clickMenuItem(R.id.action_view);
		assertFalse(scans.isListView());
		assertFalse(card("Zulu").findViewById(R.id.thumbnailImage).isShown());
	}

	@Test
	public void itemsAreRenamedDeletedAndCutIntoOtherFolders() {
		DocumentHelper root = new DocumentHelper(main);
		DocumentHelper work = root.createSubFolder("Work");
		root.createSubFolder("Old");
		Document2 report = new Document2(null, main);
		report.setTitle("Report");
		report.create(true);
		Document2 twin = new Document2(work.getId(), main);
		twin.setTitle("Report");
		// The same title is allowed again inside a different folder.
		assertTrue(twin.create(true));
		scans.reloadDocuments();
		idle();

		popup("Old", R.id.renameFolder);
		// Renaming Old to an existing folder name is refused. The second attempt renames it to
		// Archive.
		assertEquals(main.getString(R.string.NameExists), enterName("Work"));
		popup("Old", R.id.renameFolder);
		enterName("Archive");
		assertTrue(names().contains("Archive"));

		popup("Work", R.id.cutFolder);
		// Cancelling the cut and resuming the fragment leaves no paste action visible in the
		// toolbar.
		click(R.id.cancelCopyCut);
		scans.onResume();
		assertFalse(((android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_paste).isVisible());
		popup("Work", R.id.cutFolder);
		// Work is cut and then opened, so the paste target is the folder being moved. The
		// resulting toast names Work.
		card("Work").findViewById(R.id.cardView).performClick();
		idle();
		click(R.id.acceptCopyCut);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Work"));
		main.onBackPressed();
		idle();

		// A long press starts action mode. Cutting a document from its popup ends it again.
		card("Archive").findViewById(R.id.cardView).performLongClick();
		idle();
		popup("Report", R.id.cutDocument);
		assertFalse(scans.isActionModeActive());
		card("Work").findViewById(R.id.cardView).performClick();
		idle();
		click(R.id.acceptCopyCut);
		// MoveMessage has the placeholders ? and !, replaced with the document name and the folder
		// name.
		assertEquals(main.getString(R.string.MoveMessage).replace("?", "Report").replace("!", "Work"),
				ShadowToast.getTextOfLatestToast());
		main.onBackPressed();
		idle();

		// Report is cut into Archive. After the paste the list shows Archive's content, which is
		// Report alone.
		popup("Report", R.id.cutDocument);
		card("Archive").findViewById(R.id.cardView).performClick();
		idle();
		click(R.id.acceptCopyCut);
		assertEquals(java.util.Arrays.asList("Report"), names());
		main.onBackPressed();
		idle();

		// Deleting Archive after confirming removes it from the list. The document inside is
		// marked deleted, and a load that includes deleted items still finds it.
		popup("Archive", R.id.deleteFolder);
		confirm();
		assertEquals(java.util.Arrays.asList("Work"), names());
		assertTrue(Document2.load(report.getId(), main, false).isDeleted());
	}

	@Test
	public void documentsAreStarredAndTheStarredViewListsThem() {
		Document2 lease = new Document2(null, main);
		lease.setTitle("Lease");
		lease.create(true);
		Document2 other = new Document2(null, main);
		other.create(true);
		scans.reloadDocuments();
		idle();

		// The long press opens action mode, whose favorite action stars the selected document.
		card("Lease").findViewById(R.id.cardView).performLongClick();
		idle();
		click(R.id.actionMode_favorite);
		assertTrue(new DocumentHelper(main).getById(lease.getId()).isStarred());

		android.support.design.widget.NavigationView drawer = (android.support.design.widget.NavigationView) main.findViewById(R.id.navigation_view);
		// The starred entry in the drawer is visible once a document is starred. Opening it lists
		// only the starred Lease.
		assertTrue(drawer.getMenu().findItem(R.id.drawer_favorite).isVisible());
		drawer.getMenu().performIdentifierAction(R.id.drawer_favorite, 0);
		idle();
		assertEquals(java.util.Arrays.asList("Lease"), names());
	}

	@Test
	public void searchOpensTheDocumentFoundByItsName() {
		Document2 lease = new Document2(null, main);
		lease.setTitle("Flat lease");
		lease.create(true);
		new Document2(null, main).create(true);
		// Submitting the query opens DocumentPagesActivity for the one document whose name
		// contains "lease", passing its id as documentId.
		SearchMenuHelper.getSearchView().setQuery("lease", true);
		idle();
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(DocumentPagesActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(lease.getId(), opened.getIntExtra("documentId", 0));
	}

	@Test
	public void aGalleryImageBecomesANewDocument() throws Exception {
		// A small 120 by 160 JPEG in the cache directory serves as the picked gallery image.
		File picked = TestFiles.jpeg(new File(main.getCacheDir(), "picked.jpg"), 120, 160, null);
		click(R.id.galleryButton);
		ImportDialog importDialog = (ImportDialog) main.getSupportFragmentManager().findFragmentByTag("ImportDialog");
		assertNotNull(importDialog);
		((AlertDialog) importDialog.getDialog()).getListView().performItemClick(null, 0, 0);
		idle();
		Intent pick = shadowOf(main).getNextStartedActivity();
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		idle();
		// Copying the picked image is shown by a dialog fragment tagged add_image_from_gallery.
		// After that the enhancer starts.
		GalleryImportDialog copying = (GalleryImportDialog) main.getFragmentManager().findFragmentByTag("add_image_from_gallery");
		assertNotNull(copying);
		idle();
		Intent enhance = shadowOf(main).getNextStartedActivity();
		assertEquals(PageEnhancerActivity.class.getName(), enhance.getComponent().getClassName());
		// An OK result from the enhancer stores one page, which gives one listed document.
		shadowOf(main).receiveResult(enhance, Activity.RESULT_OK, new Intent());
		idle();
		assertEquals(1, Note.getPageCount(main));
		assertEquals(1, names().size());
	}

	@Test
	public void aFreeUserAtTheQuotaGetsTheQuotaDialog() throws Exception {
		Document2 full = new Document2(null, main);
		full.create(true);
		// With twenty pages already stored, the camera button shows the QuotaDialog and starts no
		// activity.
		for (int i = 1; i <= 20; i++)
			Note.create(full.getId(), "Page " + i, main);
		click(R.id.cameraButton);
		assertNotNull(main.getFragmentManager().findFragmentByTag("page_quota"));
		assertTrue(main.getFragmentManager().findFragmentByTag("page_quota") instanceof QuotaDialog);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void aCaptureRequestFromAnotherAppReturnsThePageImages() throws Exception {
		// The CAPTURE_DOCUMENT action starts the camera right away, passing the folder its images
		// go into as FolderName.
		main = Robolectric.buildActivity(MainActivity.class, new Intent("com.galmetor.sds.CAPTURE_DOCUMENT")).setup().get();
		idle();
		Intent camera = shadowOf(main).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
		String folder = camera.getStringExtra("FolderName");
		// The test writes the image the camera would have left in that folder.
		TestFiles.jpeg(new File(folder, "Image_1.jpg"), 120, 160, null);
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent());
		idle();
		Intent enhance = shadowOf(main).getNextStartedActivity();
		shadowOf(main).receiveResult(enhance, Activity.RESULT_OK, new Intent());
		idle();
		assertTrue(main.isFinishing());
		// After the enhancer returns OK, the activity finishes and returns the absolute paths of
		// the page images in the "data" extra.
		String[] paths = shadowOf(main).getResultIntent().getStringArrayExtra("data");
		assertEquals(1, paths.length);
		assertEquals(new File(folder, "Image_1.jpg").getAbsolutePath(), paths[0]);
	}
}
