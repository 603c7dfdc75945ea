/*
 * Robolectric tests for the dialog fragments that edit a document's stored PDF page settings: the
 * list of options and the password entry. setUp creates a blank FragmentActivity and a new
 * document whose id both dialogs receive. PageSettings.find gives null until a dialog first writes
 * settings for that id. The helpers show a fragment or click a list row and then idle the main
 * looper, so fragment transactions and click handlers finish before each check.
 */
package com.galmetor.sds.dialogs.settings;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.galmetor.docufy.lite.R;
import com.galmetor.sds.pdf.Document2;
import com.galmetor.sds.pdf.PageSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The per-document PDF settings, as the pages screen's menu opens them. */
@RunWith(RobolectricTestRunner.class)
public class PdfSettingsDialogsTest {

	private FragmentActivity activity;
	private int documentId;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Document2 document = new Document2(null, activity);
		// create(true) stores the document so that getId returns the id the dialogs and
		// PageSettings.find use.
		document.create(true);
		documentId = document.getId();
	}

	/**
	 * show() commits the fragment asynchronously; after idling, the newest dialog is the one the
	 * fragment built.
	 */
	private AlertDialog show(android.support.v4.app.DialogFragment dialog) {
		dialog.show(activity.getSupportFragmentManager(), "settings");
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void tap(ListView list, int position) {
		// performItemClick needs a row view, so one is built from the adapter, and the position
		// doubles as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theListSwitchesOptionsAndOpensThePageSizeChoice() {
		// No settings row exists for a new document until a dialog writes one.
		assertNull(PageSettings.find(documentId, activity));
		AlertDialog list = show(new MessageDialog(documentId));
		assertEquals(6, list.getListView().getAdapter().getCount());
		// The first tap creates the stored settings; the checks below pin the whole state after
		// tapping position 4.
		tap(list.getListView(), 4);
		PageSettings stored = PageSettings.find(documentId, activity);
		assertTrue(stored.showNotes() && stored.hasMargins() && stored.getPassword() == null);
		assertFalse(stored.showTitle() || stored.showAnnotations());
		// Tapping position 2 turns margins off in the stored settings.
		tap(list.getListView(), 2);
		assertFalse(PageSettings.find(documentId, activity).hasMargins());

		// Position 0 opens a second dialog, the page-size choice, with index 1 checked for a new
		// document.
		tap(list.getListView(), 0);
		AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(1, sizes.getListView().getCheckedItemPosition());
		// Picking index 5 stores the size name Letter.
		tap(sizes.getListView(), 5);
		assertEquals("Letter", PageSettings.find(documentId, activity).getPageSizeName());
		// The options dialog stays open under the tag as the code spells it, so the tag must match
		// exactly.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("SettingDilaog"));
	}

	@Test
	public void aPasswordIsStoredOnlyWhenBothEntriesMatch() {
		AlertDialog dialog = show(new PdfPasswordDialog(documentId));
		EditText first = (EditText) dialog.findViewById(R.id.txtPDFNewPassword);
		EditText second = (EditText) dialog.findViewById(R.id.txtPDFReEnterPassword);

		// With both fields empty, a toast asks for a password.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(activity.getString(R.string.EnterPassword), ShadowToast.getTextOfLatestToast());
		first.setText("one");
		second.setText("two");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(activity.getString(R.string.PasswordMisMatch), ShadowToast.getTextOfLatestToast());
		// Neither rejected entry stores anything, and the dialog stays open for another try.
		assertNull(PageSettings.find(documentId, activity));
		assertTrue(dialog.isShowing());

		second.setText("one");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the dismissal run before the dialog is checked as closed.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("one", PageSettings.find(documentId, activity).getPassword());
		assertFalse(dialog.isShowing());
	}
}
