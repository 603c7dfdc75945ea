/*
 * Lists one document's PDF settings: page size and password as text rows, then four yes/no rows.
 * Tapping a text row dismisses this dialog and shows the matching settings dialog for the same
 * document. Tapping a yes/no row flips that setting, stores it and rebuilds the rows. The rows are
 * re-read from stored settings each time, so the list shows what is stored.
 */
package com.galmetor.sds.dialogs.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.galmetor.docufy.lite.R;
import com.galmetor.sds.pdf.PageSettings;

import java.util.ArrayList;

/**
 * The PDF settings of one document as a list: page size and password open their own dialogs,
 * which bring this list back when they close; the yes/no settings switch when tapped.
 */
@SuppressLint("ValidFragment")
public class MessageDialog extends DialogFragment {

	/**
	 * OPTIONS, OPTION_NAMES and OPTION_DETAILS must stay parallel and in the order of
	 * optionValues. List position p, from 2 on, uses index p - 2.
	 */
	private static final String[] OPTIONS = {PageSettings.MARGINS, PageSettings.TITLES, PageSettings.NOTES,
			PageSettings.ANNOTATIONS};
	private static final int[] OPTION_NAMES = {R.string.PDFSetting_Margins, R.string.PDFSetting_Titles,
			R.string.PDFSetting_Notes, R.string.PDFSetting_Annotations};
	private static final int[] OPTION_DETAILS = {R.string.PDFSetting_MarginsDetails,
			R.string.PDFSetting_TitlesDetails, R.string.PDFSetting_NotesDetails,
			R.string.PDFSetting_AnnotationsDetails};

	/**
	 * Set by the one-argument constructor and saved in the instance state, so it survives
	 * recreation through the empty constructor.
	 */
	private int documentId;
	/**
	 * The same tag is used for both dialogs this list opens.
	 */
	private String tag = "SettingDilaog";

	public MessageDialog() {
	}

	public MessageDialog(int documentId) {
		this.documentId = documentId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			documentId = savedInstanceState.getInt("documentId");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("documentId", documentId);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The adapter gets no click listener here. Clicks are handled in onStart.
		final SettingListAdapter adapter = new SettingListAdapter(getActivity(), 0, items());
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.PDFSettingsTitle)
				.setAdapter(adapter, null)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Set here rather than through the builder, so that a tap on a checkbox row keeps the
		// list open.
		final AlertDialog dialog = (AlertDialog) getDialog();
		dialog.getListView().setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
				// Positions follow the order of rows in items: 0 is page size, 1 is password, and
				// the rest are checkboxes.
				if (position == 0) {
					dismiss();
					new PageSizeDialog(documentId).show(getFragmentManager(), tag);
				} else if (position == 1) {
					dismiss();
					new PdfPasswordDialog(documentId).show(getFragmentManager(), tag);
				} else {
					// Position 3, for example, reads index 1, the titles value, and stores its
					// opposite.
					boolean value = optionValues(current())[position - 2];
					PageSettings.setOption(documentId, OPTIONS[position - 2], !value, getActivity());
					// The adapter is refilled from storage rather than patched, so the list shows
					// the value just written.
					SettingListAdapter adapter = (SettingListAdapter) dialog.getListView().getAdapter();
					adapter.clear();
					adapter.addAll(items());
				}
			}
		});
	}

	/**
	 * Falls back to the default settings for the document when none are stored for it.
	 */
	private PageSettings current() {
		PageSettings settings = PageSettings.find(documentId, getActivity());
		return settings != null ? settings : PageSettings.getDefault(documentId, getActivity());
	}

	/** In the order of OPTIONS. */
	private static boolean[] optionValues(PageSettings settings) {
		return new boolean[]{settings.hasMargins(), settings.showTitle(), settings.showNotes(),
				settings.showAnnotations()};
	}

	/**
	 * Rows go in the order onItemClick expects: page size, then password, then one checkbox row
	 * per entry of OPTIONS.
	 */
	private ArrayList<SettingItem> items() {
		PageSettings settings = current();
		// A null or empty password both show as none.
		boolean hasPassword = settings.getPassword() != null && !settings.getPassword().equals("");
		ArrayList<SettingItem> items = new ArrayList<SettingItem>();
		items.add(new SettingItem(SettingListAdapter.TYPE_TEXT, getString(R.string.PDFSetting_PageSize),
				settings.getPageSizeName(), null));
		items.add(new SettingItem(SettingListAdapter.TYPE_TEXT, getString(R.string.PDFSetting_Password),
				getString(hasPassword ? R.string.PDFSetting_PasswordSet : R.string.PDFSetting_PasswordNone), null));
		boolean[] values = optionValues(settings);
		for (int i = 0; i < OPTIONS.length; i++)
			items.add(new SettingItem(SettingListAdapter.TYPE_CHECKBOX, getString(OPTION_NAMES[i]),
					getString(OPTION_DETAILS[i]), values[i]));
		return items;
	}
}
