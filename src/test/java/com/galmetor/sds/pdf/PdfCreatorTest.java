/*
 * Exports a two-page document, "Lease", with PdfCreator and reads the result back with iText's
 * PdfReader and PdfTextExtractor. Before each test a fresh document gets a 400x300 and a 300x400
 * image. The tests cover the default A4 output saved as PDF/Lease.pdf in the document folder, with
 * the download link text on page 2 for a free user. They also cover premium output without that
 * text and the per-document settings (Letter size, titles, notes, annotations, owner password). An
 * unreadable image must fail every attempt and leave no file. A title containing '?' must still
 * open as application/pdf, and a one-page export is named after its page.
 */
package com.galmetor.sds.pdf;

import android.app.Application;
import android.content.Context;
import android.webkit.MimeTypeMap;

import com.galmetor.sds.AppPreferences;
import com.galmetor.sds.TestFiles;
import com.galmetor.sds.backend.contentProvider.ProviderUris;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.exceptions.BadPasswordException;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** PDFs of a whole document or of chosen pages, read back with iText. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfCreatorTest {

	private Application app;
	/**
	 * Rebuilt before each test, so every test starts from the same two images.
	 */
	private Document2 document;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		document = new Document2(null, app);
		document.setTitle("Lease");
		assertTrue(document.create(true));
		TestFiles.jpeg(new File(document.getFolderPath(), "Image_1.jpg"), 400, 300, null);
		TestFiles.jpeg(new File(document.getFolderPath(), "Image_2.jpg"), 300, 400, null);
		document.setChanged(true);
	}

	/**
	 * A null list exports every page. The fifth argument is false here; the question-mark test
	 * passes true and then expects an activity to be started. Creation must succeed before the
	 * output is opened.
	 */
	private PdfReader create(ArrayList<Long> pages) throws Exception {
		PdfCreator creator = new PdfCreator();
		assertTrue(creator.create(app, document.getId(), pages, null, false, null));
		return new PdfReader(creator.getOutputPath());
	}

	private String text(PdfReader reader, int page) throws Exception {
		// iText numbers pages from 1.
		return new PdfTextExtractor(reader).getTextFromPage(page);
	}

	@Test
	public void aFreeUsersDocumentGetsEveryPageAndTheWatermark() throws Exception {
		PdfReader reader = create(null);
		assertEquals(2, reader.getNumberOfPages());
		Rectangle size = reader.getPageSize(1);
		assertEquals(PageSize.A4.getWidth(), size.getWidth(), 0.5);
		assertEquals(PageSize.A4.getHeight(), size.getHeight(), 0.5);
		// Page 2 of a free user's export carries the download link text.
		assertTrue(text(reader, 2).contains("https://app.example/download"));
		// Titles are off by default, so the document title is not printed on page 1.
		assertFalse(text(reader, 1).contains("Lease"));
		// The output is PDF/<title>.pdf inside the document folder.
		assertTrue(new File(document.getFolderPath(), "PDF/Lease.pdf").exists());
	}

	@Test
	public void premiumPdfsHaveNoWatermark() throws Exception {
		new AppPreferences(app).setPremium();
		assertFalse(text(create(null), 1).contains("app.example"));
	}

	@Test
	public void settingsChooseSizeTitlesNotesAnnotationsAndPassword() throws Exception {
		Note first = document.getPages().get(0);
		// The first page's note, printed once NOTES is turned on below.
		first.setNote("Signed in May");
		android.content.ContentValues annotation = new android.content.ContentValues();
		annotation.put("page_id", first.getId());
		annotation.put("content", "Check this");
		annotation.put("x", 100f);
		annotation.put("y", 50f);
		// The annotation row goes in through the content provider, at x 100 and y 50 on the first
		// page.
		app.getContentResolver().insert(ProviderUris.pageAnnotationUri, annotation);
		int id = document.getId();
		PageSettings.setPageSize(id, "Letter", app);
		PageSettings.setOption(id, PageSettings.TITLES, true, app);
		PageSettings.setOption(id, PageSettings.NOTES, true, app);
		PageSettings.setOption(id, PageSettings.ANNOTATIONS, true, app);
		PageSettings.setPassword(id, "owner", app);

		try {
			// create() reads its output with no password, so an owner password makes it throw;
			// this shows the file is encrypted.
			create(null);
			fail("opened without a password");
		} catch (BadPasswordException expected) {
		}
		try {
			// The file must not open with this fixed string either; only the password set above
			// opens it.
			new PdfReader(new File(document.getFolderPath(), "PDF/Lease.pdf").getPath(), "SDS User".getBytes());
			fail("opened with a password of the app's own");
		} catch (BadPasswordException expected) {
		}
		PdfReader reader = new PdfReader(new File(document.getFolderPath(), "PDF/Lease.pdf").getPath(),
				"owner".getBytes());
		assertTrue(reader.isEncrypted());
		// The Letter setting replaces the default A4 width.
		assertEquals(PageSize.LETTER.getWidth(), reader.getPageSize(1).getWidth(), 0.5);
		String page = text(reader, 1);
		assertTrue(page.contains("Lease"));
		assertTrue(page.contains(first.getName()));
		assertTrue(page.contains("Signed in May"));
		PdfArray annotations = reader.getPageN(1).getAsArray(PdfName.ANNOTS);
		assertNotNull(annotations);
		// At least one annotation, so the check still holds if page 1 carries more than the one
		// inserted.
		assertTrue(annotations.size() >= 1);
	}

	@Test
	public void aPageWhoseImageCannotBeReadFailsTheExportEachTime() throws Exception {
		// Page 2's image file is overwritten with bytes that are not an image.
		java.nio.file.Files.write(new File(document.getFolderPath(), "Image_2.jpg").toPath(), "not a picture".getBytes());
		// Two passes show that a failed export leaves nothing behind that lets a second attempt
		// succeed or leaves a file.
		for (int attempt = 0; attempt < 2; attempt++) {
			assertFalse(new PdfCreator().create(app, document.getId(), null, null, false, null));
			assertFalse(new File(document.getFolderPath(), "PDF/Lease.pdf").exists());
		}
	}

	@Test
	public void aPdfOpensAsPdfWhenItsNameHasAQuestionMark() throws Exception {
		// Robolectric's MimeTypeMap starts with no mappings, so the pdf type is added for the
		// lookup in the export.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
		// In a URI a '?' begins the query part, so a type read from the name's extension could
		// miss "pdf".
		assertTrue(new DocumentHelper(app).getById(document.getId()).rename("Rent?"));
		// With the fifth argument true the export starts an activity for the PDF, whose intent
		// type is checked next.
		assertTrue(new PdfCreator().create(app, document.getId(), null, null, true, null));
		assertEquals("application/pdf", shadowOf(app).getNextStartedActivity().getType());
	}

	@Test
	public void selectedPagesAreNamedAfterThem() throws Exception {
		Note second = document.getPages().get(1);
		PdfCreator creator = new PdfCreator();
		// A single page id, as a Long, exports only that page.
		assertTrue(creator.create(app, document.getId(), new ArrayList<Long>(Arrays.asList((long) second.getId())),
				null, false, null));
		assertEquals("Lease - " + second.getName(), creator.getDocumentTitle());
		assertEquals(1, new PdfReader(creator.getOutputPath()).getNumberOfPages());
	}
}
