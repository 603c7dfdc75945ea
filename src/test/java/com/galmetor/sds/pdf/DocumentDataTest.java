/*
 * Works on the storage model directly, with no screens. DocumentHelper gives the tree of folders
 * and documents, with a null parent as the top level. Document2 and Note give documents and their
 * pages, and PageSettings holds per-document options. One test builds a folder tree, moves a
 * document and deletes the folder, then checks that inner folders, documents, files, settings and
 * the page count all go with it. The other checks how image files in a document folder become
 * numbered pages, where a text note is placed in sequence, and that the provider's page_count
 * column tracks deletions.
 */
package com.galmetor.sds.pdf;

import android.app.Application;
import android.database.Cursor;

import com.galmetor.sds.TestFiles;
import com.galmetor.sds.backend.contentProvider.ProviderUris;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Folders, documents and pages as the screens create and change them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentDataTest {

	private Application app;
	private DocumentHelper root;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		root = new DocumentHelper(app);
		// A null parent makes getChildren list the top-level entries.
		root.setParentId(null);
	}

	private Document2 document(Integer folderId, String title) {
		Document2 document = new Document2(folderId, app);
		document.setTitle(title);
		// Every helper-made document must be created, or the test stops here.
		assertTrue(document.create(true));
		return document;
	}

	@Test
	public void foldersMoveAndAreDeletedWithEverythingInside() throws Exception {
		DocumentHelper folder = root.createSubFolder("Work");
		DocumentHelper inner = folder.createSubFolder("Old");
		Document2 kept = document(folder.getId(), "Contract");
		Document2 gone = document(inner.getId(), "Letter");
		TestFiles.jpeg(new File(gone.getFolderPath(), "Image_1.jpg"), 60, 80, null);
		// Reloading with true picks up the image just written into the folder.
		assertEquals(1, Document2.load(gone.getId(), app, true).getPages().size());
		// Gives the deleted document a settings row, so the cascade can be checked to remove it.
		PageSettings.setPageSize(gone.getId(), "Letter", app);

		DocumentHelper moving = root.getById(kept.getId());
		assertTrue(moving.update(null, folder.getId(), moving.getPosition(), moving.getType(), moving.getName()));
		// The same move, with inner's id in place of null, is refused.
		assertFalse(moving.update(inner.getId(), folder.getId(), 0, 1, "Contract"));
		// After the move the top level holds two entries: the Work folder and Contract.
		assertEquals(2, root.getChildren().length);

		DocumentHelper.delete(folder.getId(), false, app);
		// Only Contract stays at the top level; Work, Old and Letter are gone.
		assertEquals(1, root.getChildren().length);
		assertNull(root.getById(inner.getId()));
		assertTrue(Document2.load(gone.getId(), app, false).isDeleted());
		assertFalse(new File(gone.getFolderPath()).exists());
		assertNull(PageSettings.find(gone.getId(), app));
		// Letter's single image was the only page, so the count drops to zero.
		assertEquals(0, Note.getPageCount(app));
	}

	@Test
	public void pageImagesInTheFolderBecomePagesAndCountTowardsTheQuota() throws Exception {
		Document2 document = document(null, "Scan");
		File folder = new File(document.getFolderPath());
		// Image_2 is written before Image_1, yet page order follows the number in the name.
		TestFiles.jpeg(new File(folder, "Image_2.jpg"), 60, 80, null);
		TestFiles.jpeg(new File(folder, "Image_1.jpg"), 60, 80, null);
		TestFiles.jpeg(new File(folder, "Image_1_cropped.jpg"), 60, 80, null);
		document.setChanged(true);
		// Two pages, not three: the _cropped file does not add a page of its own.
		assertEquals(2, document.getPages().size());
		assertEquals(1, document.getPages().get(0).getSequence());
		assertEquals(2, Note.getPageCount(app));

		int text = Note.create(document.getId(), "Summary", app);
		// The text note comes after the two image pages, as sequence 3.
		assertEquals(3, Note.getById(text, app).getSequence());
		Note second = document.getPages().get(1);
		// Deleting the page also deletes its image file.
		Note.delete(second.getId(), document.getId(), app);
		assertFalse(new File(folder, "Image_2.jpg").exists());
		// This file is removed outside the model; reloading with true rereads the folder, which
		// leaves one page.
		new File(folder, "Image_1.jpg").delete();
		assertEquals(1, Document2.load(document.getId(), app, true).getPages().size());
		Cursor cursor = app.getContentResolver().query(ProviderUris.fileUri, null, "_id=?",
				new String[]{String.valueOf(document.getId())}, null);
		cursor.moveToFirst();
		// The file row's page_count column matches the reloaded page count.
		assertEquals(1, cursor.getInt(cursor.getColumnIndex("page_count")));
		cursor.close();
	}
}
