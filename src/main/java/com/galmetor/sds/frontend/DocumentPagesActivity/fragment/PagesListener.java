/*
 * Shows the pages of one document in a list and lets the user add pages by camera or gallery, and
 * delete, rename, share or export selected pages as a PDF. onCreateView reads the document id from
 * the activity's intent, loads the Document2, and starts a loader whose cursor onLoadFinished
 * hands to PagesAdapter. If the cursor is empty, the empty layout is shown instead. Capture,
 * import and enhancement run as chained startActivityForResult calls handled in onActivityResult:
 * camera results (request 0) go to an enhancer or cropper with request 1, which may loop back into
 * another capture. The adapter drives selection through enterActionMode and showActionBar, and
 * onDestroyActionMode undoes both. The flags exportInProgress, renamingDocument,
 * renamingSinglePage and fromGallery carry state between a dialog or activity being opened and its
 * callback arriving here.
 */
package com.galmetor.sds.frontend.DocumentPagesActivity.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.darsh.multipleimageselect.models.Image;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.galmetor.docufy.lite.R;
import com.galmetor.sds.AppPreferences;
import com.galmetor.sds.SDSApplication;
import com.galmetor.sds.util.Analytics;
import com.galmetor.sds.dialog.GalleryImportDialog;
import com.galmetor.sds.dialog.PdfSaveDialog;
import com.galmetor.sds.dialog.ShareImagesDialog;
import com.galmetor.sds.dialogs.ImportDialog;
import com.galmetor.sds.dialogs.NameDialog;
import com.galmetor.sds.dialogs.NameInputDialog;
import com.galmetor.sds.dialogs.PastePagesDialog;
import com.galmetor.sds.dialogs.QuotaDialog;
import com.galmetor.sds.dialogs.SharingDialog;
import com.galmetor.sds.dialogs.settings.MessageDialog;
import com.galmetor.sds.pdf.Document2;
import com.galmetor.sds.pdf.DocumentHelper;
import com.galmetor.sds.pdf.Note;
import com.galmetor.sds.pdf.PageLoader;
import com.galmetor.sds.pdf.PdfCreator;
import com.galmetor.sds.camera.CameraActivity;
import com.galmetor.sds.frontend.AutoCropActivity;
import com.galmetor.sds.frontend.DocumentPagesActivity.DocumentPagesActivity;
import com.galmetor.sds.frontend.EnhancerActivity.PageEnhancerActivity;
import com.galmetor.sds.frontend.ViewPageActivity.ViewPagesActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class PagesListener extends Fragment implements DialogInterface.OnClickListener, LoaderManager.LoaderCallbacks, android.view.ActionMode.Callback, View.OnClickListener, NameInputDialog.Listener {


	/**
	 * Fragment tag for the page quota warning dialog, which both the gallery button and
	 * startCapture show.
	 */
	private final String pageQuotaTag = "page_quota";
	/**
	 * Share action passed to shareFile for plain PDF sharing; shareFile puts a single Uri in
	 * EXTRA_STREAM for it.
	 */
	private final String actionSend = "android.intent.action.SEND";
	private final String actionSendMultiple = "android.intent.action.SEND_MULTIPLE";
	/**
	 * Fax action; shareFile wraps the file Uri in an ArrayList for this action only.
	 */
	private final String actionSendFax = "com.galmetor.android.fax.action.SEND_FAX";
	private final String logTag = "Document Pages Fragment";
	private DocumentPagesActivity pagesActivity;
	private FloatingActionMenu floatingMenu;
	private FloatingActionButton cameraButton, galleryButton;
	private LinearLayout emptyLayout;
	private FrameLayout actionModeBar;
	private LinearLayout actionLayout, deleteButton, renameButton, shareButton, exportPdfButton, moreButton;
	private RecyclerView pagesRecyclerView;
	private LinearLayoutManager layoutManager;
	private PagesAdapter pagesAdapter;
	private RelativeLayout pagesLayout;
	private LoaderManager loaderManager;
	private ActionMode actionMode;
	private Document2 document;
	private MenuItem reorderItem, pasteItem;
	private Object[] selectedPageIds;
	/**
	 * renamePageId holds a page id when a page is renamed and the document id when renameDocument
	 * runs; onNameEntered picks the meaning from renamingDocument.
	 */
	private int renamePageId, documentId;
	private String pdfName;
	private String pdfPath;
	private NameDialog pdfExportDialog;
	/**
	 * Set while a PDF export is being built or its name dialog is open. The options-menu export
	 * does nothing while it is true, and cancel, negative click or savePdfDocument clear it.
	 */
	private boolean exportInProgress;
	/**
	 * The id of the page loader.
	 */
	private final int pagesLoaderId = 0;
	/**
	 * Request code for the camera permission; the storage request in onAttach uses 0, and
	 * onRequestPermissionsResult switches on both.
	 */
	private final int cameraPermissionRequest = 1;
	private String addImageFromGalleryTag = "add_image_from_gallery";
	private String pdfSettingsTag = "PDFSettingDilaog";
	private final String ocrHelpTag = "OCRHelpDialog";
	/**
	 * MediaStore id of the newest gallery image just before a system-camera capture; -1 means none
	 * was recorded, and then no gallery row is deleted after capture.
	 */
	private int pendingImageId = -1;
	private boolean renamingSinglePage = false;
	private boolean actionModeActive = false;
	private boolean renamingDocument = false;
	private AppPreferences appPreferences;
	/**
	 * True after the gallery button is tapped and false after startCapture. In onActivityResult
	 * case 1 it decides whether an enhancer result of 6 opens the camera again.
	 */
	private boolean fromGallery = false;

	/**
	 * Public no-argument constructor, which the framework needs to re-create the fragment after
	 * the process or configuration changes.
	 */
	public PagesListener() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
		// fragment.
		setHasOptionsMenu(true);

	}

	/**
	 * On API 23 and up, requests both storage permissions with request code 0 when read access is
	 * missing. A denial in onRequestPermissionsResult closes the activity.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (Build.VERSION.SDK_INT >= 23) {
			int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
			if (result == PackageManager.PERMISSION_DENIED) {
				requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
			}
		}

	}

	/**
	 * Re-reads the document on every resume because pages may have been edited in the viewer,
	 * enhancer or paste dialogs.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// The adapter is null only before onCreateView has run.
		if (pagesAdapter != null)
			pagesAdapter.notifyDataSetChanged();

		document = Document2.load(documentId, getActivity(), true);

		// The recommend dialog appears when the feature is on, a check was requested, and at least
		// 6 days have passed since the stored time. markRecommendUsShown records the showing.
		if (appPreferences.isRecommendUsEnabled() && appPreferences.shouldCheckRecommendUs())
			if (Analytics.daysSince(appPreferences.getRecommendUsTime()) >= 6) {
				new SharingDialog().show(getActivity().getFragmentManager(), "RecommendUsDialog");
				appPreferences.markRecommendUsShown();
			}

		// The check flag is cleared on every resume, whether or not the dialog appeared, so one
		// request leads to at most one check.
		appPreferences.setCheckRecommendUs(false);

	}

	/**
	 * Builds the view, wires all click handlers, loads the document and starts the pages loader.
	 * appPreferences is created here, so onResume and the click handlers depend on this having run
	 * first.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_document_pages, container, false);

		appPreferences = new AppPreferences(getActivity());

		emptyLayout = (LinearLayout) rootView.findViewById(R.id.emptyLayout);
		pagesLayout = (RelativeLayout) rootView.findViewById(R.id.pagesLayout);
		actionModeBar = (FrameLayout) rootView.findViewById(R.id.actionModeBar);
		actionLayout = (LinearLayout) rootView.findViewById(R.id.action_layout);
		// Starts the action bar hidden. Before layout its height is 0, so hideActionBar translates
		// it only by its bottom margin before marking it GONE.
		hideActionBar(actionLayout);
		deleteButton = (LinearLayout) rootView.findViewById(R.id.actionMode_delete);
		renameButton = (LinearLayout) rootView.findViewById(R.id.actionMode_rename);
		moreButton = (LinearLayout) rootView.findViewById(R.id.actionMode_more);
		shareButton = (LinearLayout) rootView.findViewById(R.id.actionMode_share);
		exportPdfButton = (LinearLayout) rootView.findViewById(R.id.actionMode_exportPDF);

		deleteButton.setOnClickListener(this);
		renameButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		exportPdfButton.setOnClickListener(this);

		pagesActivity = (DocumentPagesActivity) getActivity();
		floatingMenu = (FloatingActionMenu) rootView.findViewById(R.id.floatingMenuButton);
		floatingMenu.setClosedOnTouchOutside(true);
		floatingMenu.setIconAnimated(false);

		// Swaps the menu icon between close and camera according to whether the floating menu is
		// now open.
		floatingMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
			@Override
			public void onMenuToggle(boolean opened) {
				if (floatingMenu.isOpened()) {

					floatingMenu.getMenuIconView().setImageDrawable(getResources().getDrawable(R.drawable.floating_btn_close));

				} else {
					floatingMenu.getMenuIconView().setImageDrawable(getResources().getDrawable(R.drawable.camera_icon));
				}
			}
		});

		cameraButton = (FloatingActionButton) rootView.findViewById(R.id.cameraButton);
		galleryButton = (FloatingActionButton) rootView.findViewById(R.id.galleryButton);


		// On API 23 and up, a missing camera permission is requested first;
		// onRequestPermissionsResult then calls startCapture if it was granted.
		cameraButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				floatingMenu.close(true);
				if (Build.VERSION.SDK_INT >= 23) {
					int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
					if (result == PackageManager.PERMISSION_DENIED) {
						requestPermissions(new String[]{Manifest.permission.CAMERA}, cameraPermissionRequest);
					} else {
						startCapture();
					}
				} else {
					startCapture();
				}
			}
		});

		// Tapping the empty placeholder behaves exactly like the camera button, so an empty
		// document can be filled with one tap.
		emptyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				floatingMenu.close(true);
				if (Build.VERSION.SDK_INT >= 23) {
					int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
					if (result == PackageManager.PERMISSION_DENIED) {
						requestPermissions(new String[]{Manifest.permission.CAMERA}, cameraPermissionRequest);
					} else {
						startCapture();
					}
				} else {
					startCapture();
				}

			}
		});

		// fromGallery is set before the quota check. The import is allowed for premium or
		// subscribed users, or while the total note count across all documents is below the page
		// quota.
		galleryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fromGallery = true;
				boolean result = appPreferences.isPremium() || appPreferences.isSubscribed() || (Note.getTotalCount(getActivity()) < appPreferences.getPageQuota());
				if (result) {
					Analytics.trackEvent(getActivity(), "Add Image From Gallery", "Add Image From Gallery", new Long(1));
					ImportDialog importDialog = new ImportDialog();
					importDialog.setup(getActivity(), PagesListener.this);
					importDialog.show(getFragmentManager(), "ImportDialog");
				} else {
					new QuotaDialog(R.string.scan_quota_warning).show(getActivity().getFragmentManager(), pageQuotaTag);
				}

				floatingMenu.close(true);
			}
		});

		// Falls back to id 0 when the intent carries no documentId extra.
		documentId = getActivity().getIntent().getIntExtra("documentId", 0);
		document = Document2.load(documentId, getActivity(), true);
		pagesActivity.setDocumentTitle(document.getName());
		pagesActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		pagesActivity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.action_bar_back);

		pagesRecyclerView = (RecyclerView) rootView.findViewById(R.id.pagesRecyclerView);
		layoutManager = new LinearLayoutManager(getActivity());
		pagesRecyclerView.setLayoutManager(layoutManager);
		// The adapter starts with no cursor; showPages supplies one when the loader delivers rows.
		pagesAdapter = new PagesAdapter(this, null);
		pagesRecyclerView.setAdapter(pagesAdapter);

		loaderManager = getLoaderManager();
		// initLoader reuses an existing loader with this id, for example after rotation, instead
		// of building a new one.
		loaderManager.initLoader(pagesLoaderId, null, this);

		return rootView;
	}

	/**
	 * Reorder is visible only when the document has pages. Paste is visible only when
	 * SDSApplication holds a copied page id other than -1.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_document_pages, menu);

		reorderItem = menu.findItem(R.id.action_reorder);
		pasteItem = menu.findItem(R.id.action_paste);
		if (document.getPages().size() == 0) {
			reorderItem.setVisible(false);
		} else
			reorderItem.setVisible(true);

		if (SDSApplication.getCopiedPageId() == -1)
			pasteItem.setVisible(false);
		else
			pasteItem.setVisible(true);

	}

	/**
	 * Handles toolbar actions. Share, fax and export each build a PDF of the whole document in an
	 * AsyncTask, and the final return always delegates to the superclass result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:


				pagesActivity.onHomePressed();
				break;
			// The PDF is built in doInBackground. createPdf returns null, so the outcome travels
			// in the task's success field, which onPostExecute reads on the UI thread before
			// sharing or showing a failure toast.
			case R.id.action_share:
				Analytics.trackEvent(getActivity(), "Share PDF", "Share PDF", new Long(1));
				if (document.getPages().size() > 0) {
					final PdfCreator pdfCreator = new PdfCreator();
					new AsyncTask() {
						boolean success;
						ProgressDialog progressDialog;

						@Override
						protected Object doInBackground(Object[] params) {
							return createPdf((String[]) params);
						}

						@Override
						protected void onPostExecute(Object result) {
							showResult((String) result);
						}

						@Override
						protected void onPreExecute() {
							progressDialog = ProgressDialog.show(getActivity(), null, null);
							progressDialog.setContentView(R.layout.progress_dialog_fragment);
							final TextView warningView = (TextView) progressDialog.findViewById(R.id.txtWarning);
							warningView.setTextSize(15);
							warningView.setTextColor(getActivity().getResources().getColor(R.color.blue));
						}

						protected String createPdf(String... params) {
							success = pdfCreator.create(getActivity(), document.getId(), null, null, false, null);
							return null;
						}

						protected void showResult(String result) {
							// super.onPostExecute is called with the String result, because this
							// helper is invoked from the overridden onPostExecute.
							super.onPostExecute(result);
							progressDialog.dismiss();
							if (success) {
								shareFile(pdfCreator.getOutputPath(), actionSend);
							} else {
								Toast.makeText(getActivity(), getResources().getText(R.string.PDFFailed), Toast.LENGTH_SHORT).show();
							}
						}
					}.execute(new String[]{null, null});
				} else {
					Toast.makeText(getActivity(), getResources().getString(R.string.DocumentEmpty), Toast.LENGTH_SHORT).show();
				}

				break;
			case R.id.action_send_fax:
				// When Analytics.isFaxAvailable is false, the fax item does nothing at all.
				if (Analytics.isFaxAvailable(getActivity())) {
					document.getId();
					if (document.getPages().size() > 0) {
						final PdfCreator pdfCreator = new PdfCreator();
						new AsyncTask() {
							boolean success;
							ProgressDialog progressDialog;

							@Override
							protected Object doInBackground(Object[] params) {
								return createPdf((String[]) params);
							}

							@Override
							protected void onPostExecute(Object result) {
								showResult((String) result);
							}

							@Override
							protected void onPreExecute() {
								progressDialog = ProgressDialog.show(getActivity(), null, null);
								progressDialog.setContentView(R.layout.progress_dialog_fragment);
								final TextView warningView = (TextView) progressDialog.findViewById(R.id.txtWarning);
								warningView.setTextSize(15);
								warningView.setTextColor(getActivity().getResources().getColor(R.color.blue));
							}

							protected String createPdf(String... params) {
								success = pdfCreator.create(getActivity(), document.getId(), null, null, false, null);
								return null;
							}

							protected void showResult(String result) {
								super.onPostExecute(result);
								progressDialog.dismiss();
								if (success) {
									shareFile(pdfCreator.getOutputPath(), actionSendFax);
								} else {
									Toast.makeText(getActivity(), getResources().getText(R.string.PDFFailed), Toast.LENGTH_SHORT).show();
								}
							}
						}.execute(new String[]{null, null});
					} else {
						Toast.makeText(getActivity(), getResources().getString(R.string.DocumentEmpty), Toast.LENGTH_SHORT).show();
					}
				}
				break;
			// exportInProgress blocks a second export until the name dialog is saved, cancelled or
			// dismissed, or until creation fails.
			case R.id.action_exportPDF:
				Analytics.trackEvent(getActivity(), "Export PDF", "Export PDF", new Long(1));
				if (!exportInProgress) {
					document.getId();
					if (document.getPages().size() > 0) {
						exportInProgress = true;
						final PdfCreator pdfCreator = new PdfCreator();
						new AsyncTask() {
							ProgressDialog progressDialog;
							boolean success;

							@Override
							protected Object doInBackground(Object[] params) {
								return createPdf((String[]) params);
							}

							@Override
							protected void onPostExecute(Object result) {
								showResult((String) result);
							}

							@Override
							protected void onPreExecute() {
								progressDialog = ProgressDialog.show(getActivity(), null, null);
								progressDialog.setContentView(R.layout.progress_dialog_fragment);
								final TextView warningView = (TextView) progressDialog.findViewById(R.id.txtWarning);
								warningView.setTextSize(15);
								warningView.setTextColor(getActivity().getResources().getColor(R.color.blue));
							}

							protected String createPdf(String... params) {
								success = pdfCreator.create(getActivity(), document.getId(), null, null, false, null);
								return null;
							}

							protected void showResult(String result) {
								super.onPostExecute(result);
								progressDialog.dismiss();
								if (success) {
									// pdfPath is set after the dialog is shown. This still works
									// because the dialog's button callback runs later on the same
									// UI thread, by which time pdfPath is filled.
									pdfName = pdfCreator.getDocumentTitle();
									showExportDialog(null);
									pdfPath = pdfCreator.getOutputPath();
								} else {
									exportInProgress = false;
									Toast.makeText(getActivity(), getResources().getText(R.string.PDFFailed), Toast.LENGTH_SHORT).show();
								}
							}
						}.execute(new String[]{null, null});
					} else {
						Toast.makeText(getActivity(), getResources().getString(R.string.DocumentEmpty), Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case R.id.action_reorder:
				pagesActivity.startReorderMode();
				break;
			// The paste item is hidden as soon as the dialog opens, whatever the dialog later
			// does.
			case R.id.action_paste:
				PastePagesDialog pastePagesDialog = new PastePagesDialog(document, this);
				pastePagesDialog.show(getActivity().getFragmentManager(), "PASTEFRAGMENT");
				pasteItem.setVisible(false);
				break;
			case R.id.action_pdf_settings:

				MessageDialog pdfSettingsDialog = new MessageDialog(document.getId());
				pdfSettingsDialog.show(getFragmentManager(), pdfSettingsTag);
				break;
		}


		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds a send intent for one file and opens a chooser. The subject is the file name up to
	 * its first dot, so "Invoice.pdf" gives "Invoice".
	 */
	private void shareFile(String filePath, String shareAction) {

		Intent sendIntent = new Intent();
		sendIntent.setAction(shareAction);


		Uri uri = Uri.fromFile(new File(filePath));
		// For the fax action the stream extra holds an ArrayList containing one Uri; every other
		// action gets the bare Uri.
		if (shareAction.equals(actionSendFax)) {
			ArrayList<Uri> uriList = new ArrayList<>();
			uriList.add(uri);
			sendIntent.putExtra(Intent.EXTRA_STREAM, uriList);

		} else {
			sendIntent.putExtra(Intent.EXTRA_STREAM, uri);

		}
		sendIntent.setType("application/*");
		String subjectTxt = new File(filePath).getName();
		int dotIndex = subjectTxt.indexOf(".");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subjectTxt.substring(0, dotIndex));
		sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.email_signature));

		// The chooser result comes back to onActivityResult with request code 7. No case there
		// matches it, so only the trailing reorder-item check runs.
		startActivityForResult(Intent.createChooser(sendIntent, getResources().getText(R.string.send_pdf_to)), 7);

	}

	/**
	 * Asks before deleting the ids already stored in selectedPageIds. Only the positive button
	 * deletes and leaves action mode; "no" and cancel keep the selection.
	 */
	private void confirmDeletePages() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				deleteSelectedPages();
				onDestroyActionMode(actionMode);
			}
		});

		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

			}
		});
		builder.setTitle(R.string.DeleteDialogTitle);
		builder.setMessage(getActivity().getString(R.string.DeleteMessage));
		builder.show();
	}

	/**
	 * Deletes each stored page and evicts its image from the image loader caches, then reloads the
	 * pages. With no stored ids, the whole document is deleted instead and the activity is closed.
	 */
	private void deleteSelectedPages() {
		if (selectedPageIds != null && selectedPageIds.length != 0) {
			for (int i = 0; i < selectedPageIds.length; i++) {
				Integer deletedPageId = (Integer) selectedPageIds[i];
				// The note is fetched before deleting it so its image path is still known for
				// cache eviction.
				Note note = Note.getById(deletedPageId, getActivity());
				Note.delete(deletedPageId, documentId, getActivity());
				if (note.getImagePath() != null) {
					// Cache keys are the image's file Uri string, the same form used to build file
					// Uris elsewhere in this class.
					ImageLoader.getInstance().getMemoryCache().remove(Uri.fromFile(new File(note.getImagePath())).toString());
					ImageLoader.getInstance().getDiskCache().remove(Uri.fromFile(new File(note.getImagePath())).toString());
				}
			}
			// Both caches are then cleared entirely, so thumbnails for the remaining pages are
			// decoded again too.
			ImageLoader.getInstance().clearMemoryCache();
			ImageLoader.getInstance().clearDiskCache();
			loaderManager.restartLoader(pagesLoaderId, null, this);
			document = Document2.load(documentId, getActivity(), true);

		} else {
			document.setPageCount(0);

			DocumentHelper.delete(documentId, false, getActivity());
			getActivity().finish();
		}

		// The stored ids are cleared so a later delete cannot reuse a stale selection.
		selectedPageIds = null;
		if (document.getPages().size() > 0)
			reorderItem.setVisible(true);
		else reorderItem.setVisible(false);
	}

	/**
	 * Only pagesLoaderId gets a loader; any other id returns null. The PageLoader is built from
	 * whatever Document2 the document field holds when it is created or restarted.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		Loader<Cursor> loader = null;
		switch (id) {
			case pagesLoaderId:
				loader = new PageLoader(document, getActivity());
				break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		showPages(loader, (Cursor) data);
	}

	/**
	 * An empty cursor only switches to the empty layout; the adapter keeps whatever cursor it had
	 * before.
	 */
	public void showPages(Loader<Cursor> cursorLoader, Cursor cursor) {
		if (cursor.moveToFirst()) {
			pagesLayout.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
			pagesAdapter.setCursor(cursor);

		} else {
			pagesLayout.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {

	}

	/**
	 * The NameDialog gets this fragment as its click listener, so its buttons arrive in
	 * onClick(DialogInterface, int). Cancelling it, for example with Back, only clears
	 * exportInProgress.
	 */
	private void showExportDialog(String message) {
		pdfExportDialog = new NameDialog(getActivity(), this, 0, pdfName, message);
		pdfExportDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				exportInProgress = false;
			}
		});
		pdfExportDialog.show();
	}

	/**
	 * Slides the floating menu back to its resting position after it was moved off screen.
	 */
	public void showFloatingMenu() {
		floatingMenu.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
	}

	/**
	 * Opens the page viewer at the given page and list position for this document, with the
	 * enter/exit transition applied to the host activity.
	 */
	public void openPage(int selectedPageId, int selectedPagePosition) {
		Intent viewPagesIntent = new Intent(getActivity(), ViewPagesActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("documentId", documentId);
		bundle.putInt("PageId", selectedPageId);
		bundle.putInt("pagePosition", selectedPagePosition);
		viewPagesIntent.putExtras(bundle);
		startActivity(viewPagesIntent);

		getActivity().overridePendingTransition(R.anim.enter, R.anim.exit);
	}


	/**
	 * Starts a capture when the quota allows it, otherwise shows the quota dialog. The new image
	 * number is the last page's sequence plus one, or 1 when there are no pages; with sequences 1,
	 * 2, 5 the next file is Image_6.jpg.
	 */
	public void startCapture() {
		fromGallery = false;
		int imgSequence = 1;
		if (appPreferences.isPremium() || appPreferences.isSubscribed() || (Note.getTotalCount(getActivity()) < appPreferences.getPageQuota())) {
			int pageNumber = document.getPages().size();
			if (pageNumber > 0) {
				List<Note> lstNotes = document.getPages();
				imgSequence = lstNotes.get(pageNumber - 1).getSequence() + 1;
			}

			// Both camera paths use request code 0, so their results share the same branch of
			// onActivityResult.
			if (appPreferences.useSystemCamera()) {
				captureImageTo(document.getFolderPath() + "/Image_" + imgSequence + ".jpg");
			} else {
				Intent intent = new Intent(getActivity(), CameraActivity.class);
				Bundle bundle = new Bundle();
				Log.d(logTag, document.getFolderPath());
				bundle.putString("FolderName", document.getFolderPath());
				bundle.putString("ImageName", "");
				bundle.putInt("Sequence", imgSequence);
				intent.putExtras(bundle);
				startActivityForResult(intent, 0);
			}
		} else
			new QuotaDialog(R.string.scan_quota_warning).show(getActivity().getFragmentManager(), pageQuotaTag);
	}

	/**
	 * Returns the highest _ID in external MediaStore images, found as the first row of a
	 * descending sort, or 0 when there are no images.
	 */
	private int queryLastImageId() {

		int lastImageId = 0;
		String[] projection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
		Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media._ID + " DESC");

		if (cursor.moveToFirst()) {

			int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
			int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			lastImageId = cursor.getInt(idColumn);
			String lastImagePath = cursor.getString(dataColumn);

			Log.d(logTag, "getLastImageId::id " + lastImageId);
			Log.d(logTag, "getLastImageId::path " + lastImagePath);
		}
		cursor.close();

		return lastImageId;
	}

	/**
	 * Resolves a picked image Uri to a file-system path through the MediaStore DATA column,
	 * returning null when nothing can be resolved; the caller then falls back to uri.getPath().
	 */
	private String getPathFromUri(Uri uri) {
		String res = null;
		Cursor cursor = null;
		if (uri != null) {
			String[] projection = {MediaStore.Images.Media.DATA};
			// On API 19 and up, document-provider Uris whose authority contains "documents" carry
			// an id that must be looked up in MediaStore images by _ID. Other Uris are queried
			// directly.
			if (Build.VERSION.SDK_INT >= 19 && uri.getAuthority().contains("documents")) {
				String wholeID = DocumentsContract.getDocumentId(uri);

				// document ids look like "type:id"; use the part after the colon when present
				String[] splits = wholeID.split(":");
				if (splits.length >= 2) {
					String id = splits[1];

					cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media._ID + "=?", new String[]{id}, null);

				} else {
					String id = splits[0];

					cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media._ID + "=?", new String[]{id}, null);

				}

			} else {

				cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);

			}
			int column_index;
			// A null cursor, or a null DATA value on which toString is called, raises
			// NullPointerException. It is caught so the method returns null instead.
			try {
				column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if (cursor.moveToFirst()) {
					res = cursor.getString(column_index).toString();
				}

				cursor.close();
			} catch (NullPointerException e) {
				if (cursor != null)
					cursor.close();
			}
		}
		return res;
	}

	/**
	 * Restarting rather than initialising forces a fresh query so newly added or edited pages
	 * appear.
	 */
	public void refreshPages() {
		loaderManager.restartLoader(pagesLoaderId, null, this);
	}


	/**
	 * Hands the system camera a file Uri to write to. The newest gallery id is recorded first so
	 * the capture result can tell whether the camera app also added a gallery entry.
	 */
	private void captureImageTo(String path) {
		// remember the newest gallery image so a copy added by the camera app can be removed afterwards
		pendingImageId = queryLastImageId();
		Uri output = Uri.fromFile(new File(path));
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		startActivityForResult(intent, 0);
	}


	/**
	 * The target path is the dialog's folder path joined directly to the trimmed name with every
	 * slash removed. PdfSaveDialog receives the built PDF's path and this target, after which the
	 * export state is reset and the name dialog closed.
	 */
	private void savePdfDocument() {
		PdfSaveDialog pdfSaveDialog = new PdfSaveDialog(pdfPath, pdfExportDialog.getFolderPath() + pdfExportDialog.getFileName().trim().replace("/", ""));
		pdfSaveDialog.show(getActivity().getFragmentManager(), "pdf_fragment");
		pdfPath = null;
		exportInProgress = false;
		pdfExportDialog.dismiss();

	}

	/**
	 * Dispatches results by request code: 0 for camera capture, 1 for enhancer or cropper, 2 for a
	 * single gallery image, 3 for a reload, and 5 for multi-image picks. Afterwards the reorder
	 * item is shown if pages exist.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 0:
				// The cancel path assumes the folder's files, sorted oldest first, begin with one
				// file per existing image page. Anything beyond that count is treated as an
				// unsaved capture and deleted; with 3 image pages and 5 files, the 2 newest files
				// are removed.
				if (resultCode != Activity.RESULT_OK) {
					// capture cancelled: remove images written to the folder that were not added as pages
					File folder = new File(document.getFolderPath());
					File[] listOfImages = folder.listFiles();
					List<File> lstImages = new ArrayList<>();
					if (listOfImages != null) {
						for (int i = 0; i < listOfImages.length; i++) {
							if (!listOfImages[i].isDirectory())
								lstImages.add(listOfImages[i]);
						}
					}
					listOfImages = new File[lstImages.size()];
					lstImages.toArray(listOfImages);
					// Sorting by lastModified ascending puts existing page images first and new
					// captures last.
					Arrays.sort(listOfImages, new Comparator() {

						@Override
						public int compare(Object images, Object images2) {
							return compareByModified((File) images, (File) images2);
						}

						public int compareByModified(File picture1, File picture2) {
							Long modified1 = new Long(picture1.lastModified());
							Long modified2 = new Long(picture2.lastModified());
							return modified1.compareTo(modified2);
						}
					});

					int imageCount = 0;
					for (int i = 0; i < document.getPages().size(); i++) {
						if (document.getPages().get(i).getImagePath() != null) imageCount++;
					}

					if (listOfImages.length - imageCount > 0) {
						// This array is used only for the log line; the loop below deletes the
						// extra files.
						String[] imagesToEnhance = new String[listOfImages.length - imageCount];
						Log.d(logTag, "number of added images: " + imagesToEnhance.length);
						for (int i = imageCount; i < listOfImages.length; i++) {
							if (!listOfImages[i].isDirectory()) {
								File fileToDelete = new File(listOfImages[i].getPath());
								fileToDelete.delete();
							}
						}
					}
				} else {
					File folder = new File(document.getFolderPath());
					File[] listOfImages = folder.listFiles();
					List<File> lstImages = new ArrayList<>();
					for (int i = 0; i < listOfImages.length; i++) {
						if (!listOfImages[i].isDirectory())
							lstImages.add(listOfImages[i]);
					}
					// The same oldest-first sort as the cancel path, so that the newest files line
					// up after the existing page images.
					listOfImages = new File[lstImages.size()];
					lstImages.toArray(listOfImages);
					Arrays.sort(listOfImages, new Comparator() {

						@Override
						public int compare(Object images, Object images2) {
							return compareByModified((File) images, (File) images2);
						}

						public int compareByModified(File picture1, File picture2) {
							Long modified1 = new Long(picture1.lastModified());
							Long modified2 = new Long(picture2.lastModified());
							return modified1.compareTo(modified2);
						}
					});

					int imageCount = 0;
					for (int i = 0; i < document.getPages().size(); i++) {
						if (document.getPages().get(i).getImagePath() != null) imageCount++;
					}

					// images newer than the existing pages are the newly captured ones
					String[] imagesToEnhance = new String[listOfImages.length - imageCount];
					Log.d(logTag, "number of added images: " + imagesToEnhance.length);

					// With 2 image pages and 4 files, indexes 2 and 3 become imagesToEnhance[0]
					// and [1]. j advances only for files, so the array fills from the start.
					for (int i = imageCount, j = 0; i < listOfImages.length; i++) {
						if (!listOfImages[i].isDirectory()) {
							imagesToEnhance[j] = listOfImages[i].getPath();
							j++;
						}
					}
					boolean isBatchMode = false;
					// IS_BATCH_MODE is read from the capture result. The auto-cropper is used only
					// for batch captures from the built-in camera when auto crop is on.
					if (data != null && data.getExtras() != null) {
						Bundle bundle = data.getExtras();
						isBatchMode = bundle.getBoolean(
								"IS_BATCH_MODE", false);
					}
					if (isBatchMode && appPreferences.isAutoCropEnabled() && !appPreferences.useSystemCamera()) {
						Intent autoCropperIntent = new Intent(getActivity(), AutoCropActivity.class);
						autoCropperIntent.putExtra("IMAGES", imagesToEnhance);
						startActivityForResult(autoCropperIntent, requestCode + 1);
					} else {
						if (appPreferences.useSystemCamera()) {
							// If the newest MediaStore id differs from the one recorded before the
							// system capture, that newer row is deleted. This removes the gallery
							// entry the camera app added, while the page file in the document
							// folder stays.
							int newCreatedImageId = queryLastImageId();
							if (pendingImageId != -1 && newCreatedImageId != pendingImageId) {
								getActivity().getContentResolver().delete(
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										MediaStore.Images.Media._ID + "=?",
										new String[]{Long.toString(newCreatedImageId)});
							}
						}

						Intent enhanceIntent = new Intent(getActivity(), PageEnhancerActivity.class);
						enhanceIntent.putExtra("IMAGES", imagesToEnhance);
						enhanceIntent.putExtra("DOC_ID", documentId);
						enhanceIntent.putExtra("add from gallery", true);
						// Both follow-up activities use requestCode + 1, which is 1 here, so their
						// results arrive in case 1.
						startActivityForResult(enhanceIntent, requestCode + 1);
					}
				}
				break;
			case 1:
				// Marks the document changed and reloads whatever the enhancer produced.
				document.setChanged(true);
				loaderManager.restartLoader(pagesLoaderId, null, this);
				// A result code of 6 opens the camera again with the next sequence number, unless
				// the pages came from the gallery. This branch does not repeat the quota check
				// that startCapture makes.
				if (resultCode == 6) {
					// only prompt for another capture if the last added page was not picked from the gallery
					if (!fromGallery) {
						int imgSequence = 1;
						int pageNumber = document.getPages().size();
						if (pageNumber > 0) {
							List<Note> lstNotes = document.getPages();
							imgSequence = lstNotes.get(pageNumber - 1).getSequence() + 1;
						}

						if (appPreferences.useSystemCamera()) {
							captureImageTo(document.getFolderPath() + "/Image_" + imgSequence + ".jpg");
						} else {
							Intent cameraIntent = new Intent(getActivity(), CameraActivity.class);
							Bundle bundle = new Bundle();
							Log.d(logTag, document.getFolderPath());
							bundle.putString("FolderName", document.getFolderPath());
							bundle.putString("ImageName", "");
							bundle.putInt("Sequence", imgSequence);
							cameraIntent.putExtras(bundle);
							startActivityForResult(cameraIntent, 0);
						}
					}
					fromGallery = false;
				}
				break;
			case 2:
				if (resultCode == Activity.RESULT_OK) {

					// Prefers the MediaStore path and falls back to the Uri's own path when
					// resolution returns null.
					Uri imageUri = data.getData();
					String imageFilePath = imageUri.getPath();
					String path = getPathFromUri(imageUri);
					if (path != null)
						imageFilePath = path;
					Log.d("test", "imageFilePath value is " + imageFilePath);
					if (imageFilePath == null || imageFilePath.equals("")) {
						Toast.makeText(getActivity(), getResources().getString(R.string.ImageNotExists), Toast.LENGTH_LONG).show();
					} else {
						// inJustDecodeBounds reads only the header. When decoding fails, outWidth
						// and outHeight stay -1, which rejects files that are not images.
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(imageFilePath, options);
						if (options.outWidth != -1 && options.outHeight != -1) {
							// A document without a folder gets a new directory under the base
							// path, named with the current time in milliseconds.
							if (document.getFolderPath() == null) {
								String dir = Analytics.getBasePath() + System.currentTimeMillis();
								document.setFolderPath(dir);
								File newDirectory = new File(dir);
								newDirectory.mkdirs();
							}
							int imgSequence = 1;
							int pageNumber = document.getPages().size();
							if (pageNumber > 0) {
								List<Note> lstNotes = document.getPages();
								imgSequence = lstNotes.get(pageNumber - 1).getSequence() + 1;
							}

							// GalleryImportDialog receives the source path and the next
							// Image_<sequence>.jpg destination and performs the import.
							final String destinationPath = document.getFolderPath() + File.separator + "Image_" + imgSequence + ".jpg";
							new GalleryImportDialog(document, imageFilePath, destinationPath, this).show(getActivity().getFragmentManager(), addImageFromGalleryTag);


							// Unlike onResume, this check does not require the recommend-check
							// flag, only the feature being enabled and the 6-day gap.
							if (appPreferences.isRecommendUsEnabled() && Analytics.daysSince(appPreferences.getRecommendUsTime()) >= 6) {
								new SharingDialog().show(getActivity().getFragmentManager(), "RecommendUsDialog");
								appPreferences.markRecommendUsShown();
							}
						} else
							Toast.makeText(getActivity(), getResources().getString(R.string.ImagesOnly), Toast.LENGTH_LONG).show();
					}

				}

				break;
			case 3:
				if (resultCode == Activity.RESULT_OK) {
					// Clears the adapter before reattaching the loader. initLoader reuses the
					// existing loader, which delivers its data again to refill the list.
					pagesAdapter.clearPages();
					loaderManager.initLoader(pagesLoaderId, null, this);
					pagesAdapter.notifyDataSetChanged();
				}
				// The document is reloaded whatever the result code was.
				document = Document2.load(documentId, getActivity(), true);
				break;
			case 5:
				// images picked with the multiple image picker
				if (resultCode == Activity.RESULT_OK) {
					// The first copy gets the next free sequence number, and each following pick
					// takes the next one; with a last sequence of 4 and two picks, the files
					// become Image_5.jpg and Image_6.jpg.
					int imgSequence = 1;
					int pageNumber = document.getPages().size();
					if (pageNumber > 0) {
						List<Note> lstNotes = document.getPages();
						imgSequence = lstNotes.get(pageNumber - 1).getSequence() + 1;
					}
					ArrayList<Image> images = data.getParcelableArrayListExtra("images");
					ArrayList<String> filteredImages = new ArrayList<String>();
					for (int i = 0; i < images.size(); i++) {
						Log.d("image path : ", "" + images.get(i).path);
						// The format is whatever follows the last dot in the path, compared
						// case-insensitively against JPEG, PNG and JPG. Other picks are dropped.
						String[] nameParts = images.get(i).path.split("\\.");


						String fileFormat = nameParts[nameParts.length - 1];
						if (fileFormat.equalsIgnoreCase("JPEG") || fileFormat.equalsIgnoreCase("PNG") || fileFormat.equalsIgnoreCase("JPG")) {
							filteredImages.add(images.get(i).path);
						}
					}

					String[] imagesToEnhance = new String[filteredImages.size()];
					for (int i = 0; i < filteredImages.size(); i++) {
						// copy images to documents images directory
						File toImage = new File(document.getFolderPath() + "/Image_" + imgSequence + ".jpg");
						// An existing target file is not overwritten. Its slot in imagesToEnhance
						// stays null, but the sequence still advances.
						if (!toImage.exists())
							try {
								toImage.createNewFile();
								copyFile(new File(filteredImages.get(i)), toImage);
								imagesToEnhance[i] = toImage.getAbsolutePath();
							} catch (IOException e) {
								e.printStackTrace();
							}
						imgSequence += 1;
					}


					if (filteredImages.size() > 0) {

						Intent enhanceIntent = new Intent(getActivity(), PageEnhancerActivity.class);
						enhanceIntent.putExtra("IMAGES", imagesToEnhance);
						enhanceIntent.putExtra("add from gallery", true);
						// Request code 1 sends the enhancer result to case 1, where it is
						// reloaded. fromGallery, set by the gallery button, stops case 1 from
						// reopening the camera.
						startActivityForResult(enhanceIntent, 1);
					}

				}
				break;
		}

		// This only ever shows the reorder item; hiding it is left to onCreateOptionsMenu and
		// deleteSelectedPages.
		if (document.getPages().size() > 0)
			if (reorderItem != null)
				reorderItem.setVisible(true);

	}

	/**
	 * Copies the file in 1024-byte chunks until read returns -1, then closes both streams.
	 */
	private void copyFile(File sourceFile, File destFile) throws IOException {
		InputStream in = new FileInputStream(sourceFile);
		OutputStream out = new FileOutputStream(destFile);

		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	/**
	 * Request 0 is the storage request from onAttach. Any denied entry closes the activity with a
	 * toast. For the camera request, startCapture runs when grantResults[0] is not a denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 0: {
				boolean denied = false;
				for (int i = 0; i < grantResults.length; i++) {
					if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
						denied = true;
						break;
					}
				}
				if (denied) {
					getActivity().finish();
					Toast.makeText(getActivity(), getResources().getString(R.string.storage_permission_denied), Toast.LENGTH_LONG).show();
				}
				break;
			}
			case cameraPermissionRequest:
				boolean denied = false;
				for (int i = 0; i < grantResults.length; i++) {
					if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
						Toast.makeText(getActivity(), getResources().getString(R.string.camera_permission_denied), Toast.LENGTH_LONG).show();
						denied = true;
						break;
					}
				}
				if (!denied)
					startCapture();

		}
	}

	/**
	 * Creates a named page and opens it at position getItemCount(), the index it will take at the
	 * end of the list. The document is reloaded before restarting the loader so the new PageLoader
	 * sees the page.
	 */
	public void createPage(String name) {
		int pageId = Note.create(documentId, name, getActivity());
		document = Document2.load(documentId, getActivity(), true);
		openPage(pageId, pagesAdapter.getItemCount());
		loaderManager.restartLoader(pagesLoaderId, null, this);
	}

	/**
	 * Handles the PDF name dialog's buttons. A blank name only shows a toast. A name whose folder
	 * + "/" + name + ".pdf" file already exists asks before overwriting, and any other button
	 * abandons the export.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (pdfExportDialog != null) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				if (pdfExportDialog.getFileName().trim().equals("")) {
					Toast.makeText(getActivity(), getResources().getString(R.string.EmptyDocumentName), Toast.LENGTH_LONG).show();
				} else if (!new File(pdfExportDialog.getFolderPath() + "/" + pdfExportDialog.getFileName().trim().replace("/", "") + ".pdf").exists()) {
					savePdfDocument();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(android.R.string.dialog_alert_title);
					builder.setMessage(R.string.file_exists).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							savePdfDocument();
						}
					})
							.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Cancelling the overwrite prompt leaves the name dialog open
									// with exportInProgress still set, so the user can choose
									// another name.
									dialog.cancel();
								}
							});
					builder.create().show();
				}
			} else {
				pdfPath = null;
				exportInProgress = false;
				pdfExportDialog.dismiss();
			}
		}
	}

	/**
	 * Called when the name dialog closes, so a later name entry is not treated as a document
	 * rename.
	 */
	@Override
	public void onDialogDismissed() {
		renamingDocument = false;
	}

	/**
	 * The flags pick the meaning of the entered name. With renamingSinglePage, it names a new
	 * page. With renamingDocument, it renames the document whose id is in renamePageId. Otherwise
	 * it renames page renamePageId. Action mode ends in every case.
	 */
	@Override
	public void onNameEntered(DialogInterface dialog, EditText editText) {
		if (renamingSinglePage) {
			renamingSinglePage = false;
			createPage(editText.getText().toString());

		} else if (renamingDocument) {
			DocumentHelper docHelper = new DocumentHelper(getActivity()).getById(renamePageId);
			Log.d("MyScansFragment", "File Type: " + docHelper.getType());

			// On a successful rename the title is updated and the document reloaded; on failure
			// DocumentHelper's message is shown and the dialog dismissed.
			if (docHelper.rename(editText.getText().toString())) {
				pagesActivity.setDocumentTitle(editText.getText().toString());
				document = Document2.load(documentId, getActivity(), true);
			} else {
				String errorMessage = docHelper.getErrorMessage();
				Toast.makeText(pagesActivity, errorMessage, Toast.LENGTH_SHORT).show();
				dialog.dismiss();
			}
			renamingDocument = false;
		} else {
			// Blank or whitespace-only page names are refused with a toast; accepted names are
			// stored trimmed.
			if (!editText.getText().toString().trim().equals("")) {
				Note note = Note.getById(renamePageId, getActivity());
				note.setName(editText.getText().toString().trim());
				note.save();
				dialog.dismiss();
				pagesAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(getActivity(), getResources().getString(R.string.EmptyPageName), Toast.LENGTH_LONG).show();
			}
			renamingDocument = false;
		}
		onDestroyActionMode(actionMode);
	}

	/**
	 * Starts the framework action mode with this fragment as its callback and hides the floating
	 * button while pages are selected.
	 */
	public void enterActionMode() {
		actionModeBar.setVisibility(View.VISIBLE);
		actionMode = pagesActivity.startActionMode(this);
		actionModeActive = true;
		floatingMenu.hideMenuButton(true);
	}

	/**
	 * Shows the selection bar. Bottom padding of 100dp lets the last rows scroll clear of the bar.
	 * Rename is offered only when exactly one page is selected, while delete and more stay
	 * visible.
	 */
	public void showActionBar(HashMap<Integer, PagesAdapter.SelectedPage> selectedPages, int selectedTop, int selectedHeight) {
		float extraPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, pagesActivity.getResources().getDisplayMetrics());
		float rightMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, pagesActivity.getResources().getDisplayMetrics());
		float leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, pagesActivity.getResources().getDisplayMetrics());
		pagesRecyclerView.setPadding(0, 0, 0, (int) extraPadding);
		// Placement and animation run only on first display; later selection changes only update
		// the buttons.
		if (actionLayout.getVisibility() != View.VISIBLE) {
			actionModeBar.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) actionModeBar.getLayoutParams();
			// Aligns the bar's bottom with the selected item's bottom: with top 300, item height
			// 200 and bar height 150, the top margin is 350.
			int topPosition = selectedTop + selectedHeight - actionModeBar.getHeight();
			lp.setMargins((int) leftMargin, topPosition, (int) rightMargin, 0);
			actionModeBar.setLayoutParams(lp);

			actionLayout.setVisibility(View.VISIBLE);
			actionLayout.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
			// slide the bar from below the selected page down to the bottom of the pages layout
			TranslateAnimation animation = new TranslateAnimation(0, 0,
					0, (pagesLayout.getHeight() + actionModeBar.getHeight() + 30) - (selectedTop + selectedHeight + extraPadding));
			animation.setDuration(500);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				// TranslateAnimation moves only the drawing, not the layout. So on end the
				// animation is cleared and the top margin is set to the final spot, pagesLayout
				// height + 30 - padding, to keep the bar there.
				@Override
				public void onAnimationEnd(Animation animation) {
					actionModeBar.clearAnimation();
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) actionModeBar.getLayoutParams();
					lp.topMargin = (pagesLayout.getHeight() + 30) - (int) extraPadding;
					actionModeBar.setLayoutParams(lp);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			actionModeBar.startAnimation(animation);
		}
		if (selectedPages.size() == 1) {
			deleteButton.setVisibility(View.VISIBLE);
			renameButton.setVisibility(View.VISIBLE);
			moreButton.setVisibility(View.VISIBLE);
		} else {
			deleteButton.setVisibility(View.VISIBLE);
			renameButton.setVisibility(View.GONE);
			moreButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Slides the view down by its height plus its bottom margin and marks it GONE. The view's
	 * layout params must be FrameLayout params or the cast fails.
	 */
	public void hideActionBar(View layout) {
		int bottomMargin = ((FrameLayout.LayoutParams) layout.getLayoutParams()).bottomMargin;
		layout.animate().translationY(layout.getHeight() + bottomMargin).setInterpolator(new AccelerateInterpolator(2)).start();
		layout.setVisibility(View.GONE);
	}

	/**
	 * Returning true keeps the action mode alive; it adds no menu items because the fragment's own
	 * bar holds the actions.
	 */
	@Override
	public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
		return true;
	}

	@Override
	public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
		return true;
	}

	/**
	 * Called both by the framework and directly by this fragment. actionModeActive is cleared
	 * before finish(), so the framework's follow-up call to this method skips finishing again. The
	 * rest resets selection, padding, bar and floating button.
	 */
	@Override
	public void onDestroyActionMode(android.view.ActionMode mode) {
		pagesRecyclerView.setPadding(0, 0, 0, 0);
		if (actionModeActive) {
			actionModeActive = false;
			actionMode.finish();
		}
		actionMode = null;
		pagesAdapter.clearSelection();
		pagesAdapter.notifyDataSetChanged();
		hideActionBar(actionLayout);
		actionModeBar.setVisibility(View.GONE);
		showFloatingMenu();
		floatingMenu.showMenuButton(true);
	}

	public boolean isActionModeActive() {
		return actionModeActive;
	}

	public ActionMode getActionMode() {
		return actionMode;
	}


	/**
	 * Handles the selection bar buttons. Selected ids are the keys of the adapter's selection map,
	 * so their order follows the HashMap, except in the export branch, which rebuilds them in
	 * document order.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.actionMode_rename:
				HashMap<Integer, PagesAdapter.SelectedPage> pages = pagesAdapter.getSelectedPages();
				// Takes the first selected id. Rename is only visible with exactly one page
				// selected, so that is the page. Both rename flags are false here, so
				// onNameEntered renames this page.
				Object pageIds[] = pages.keySet().toArray();
				Note page = Note.getById((int) pageIds[0], getActivity());
				renamePageId = page.getId();
				String dialogTitle = getResources().getString(R.string.AddPageDialogTitle);
				NameInputDialog dialog = new NameInputDialog();
				dialog.setTitle(dialogTitle);
				dialog.setDefaultName(page.getName());
				dialog.setListener(this);
				dialog.show(getActivity().getFragmentManager(), "rename_page_fragment");
				break;
			case R.id.actionMode_delete:
				// The ids are stored before the confirmation dialog because the dialog's callback
				// runs later.
				selectedPageIds = pagesAdapter.getSelectedPages().keySet().toArray();
				confirmDeletePages();
				break;
			case R.id.actionMode_share:
				PopupMenu shareMenu = new PopupMenu(getActivity(), v);
				shareMenu.getMenuInflater().inflate(R.menu.share_options, shareMenu.getMenu());

				shareMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {

						switch (menuItem.getItemId()) {
							case R.id.actionMode_share_pdf:
								Analytics.trackEvent(getActivity(), "Share Custom PDF", "Share Custom PDF", new Long(1));
								Object[] objIds = pagesAdapter.getSelectedPages().keySet().toArray();
								ArrayList<Long> selectedPageIds = new ArrayList<>();
								for (int i = 0; i < objIds.length; i++) {
									selectedPageIds.add(Long.valueOf((Integer) objIds[i]));
								}

								PdfCreator pdfCreator = new PdfCreator();
								// This PDF is built synchronously on the UI thread, unlike the
								// AsyncTask used for whole-document sharing.
								if (pdfCreator.create(getActivity(), documentId, selectedPageIds, null, false, null)) {
									shareFile(pdfCreator.getOutputPath(), actionSend);
								} else {
									Toast.makeText(getActivity(), getResources().getText(R.string.PDFFailed), Toast.LENGTH_SHORT).show();
								}
								onDestroyActionMode(actionMode);
								break;
							case R.id.actionMode_share_image:
								Object[] selectedObjectIds = pagesAdapter.getSelectedPages().keySet().toArray();
								ArrayList<Integer> selectedIds = new ArrayList<Integer>();
								for (int i = 0; i < selectedObjectIds.length; i++) {
									selectedIds.add((Integer) selectedObjectIds[i]);
								}
								String[] imagePaths = new String[selectedIds.size()];
								String[] copiesOfImagePaths = new String[selectedIds.size()];
								int selectedImagesCount = 0;
								for (int i = 0; i < selectedIds.size(); i++) {
									Note selectedPage = Note.getById(selectedIds.get(i), getActivity());
									if (selectedPage.getImagePath() != null) {
										imagePaths[i] = selectedPage.getImagePath();
										// The copy path is the image's grandparent folder plus
										// "/.temp/" and the page name: "/a/b/Doc/Image_3.jpg" for
										// page "P" gives "/a/b/.temp/P". Pages without an image
										// leave null slots in both arrays.
										int pathIndex = imagePaths[i].substring(0, imagePaths[i].lastIndexOf("/")).lastIndexOf("/");
										copiesOfImagePaths[i] = imagePaths[i].substring(0, pathIndex) + "/.temp/" + selectedPage.getName();
										selectedImagesCount++;
									}
								}
								// The dialog opens only if at least one selected page has an
								// image; otherwise a toast asks the user to pick one.
								if (selectedImagesCount > 0) {
									ShareImagesDialog.clearCache();
									new ShareImagesDialog(imagePaths, copiesOfImagePaths, document.getName()).show(getActivity().getFragmentManager(), "paste_fragment");
								} else {
									Toast.makeText(getActivity(), getResources().getString(R.string.PickImage), Toast.LENGTH_SHORT).show();
								}
								onDestroyActionMode(actionMode);
								break;
						}

						return true;
					}
				});
				shareMenu.show();
				break;
			case R.id.actionMode_exportPDF:
				List<Note> documentNotes = document.getPages();
				Object[] objIds = pagesAdapter.getSelectedPages().keySet().toArray();
				ArrayList<Long> allSelectedPageIds = new ArrayList<>();
				for (int i = 0; i < objIds.length; i++) {
					allSelectedPageIds.add((long) ((Integer) objIds[i]).intValue());
				}
				// keep the selected pages in document order
				ArrayList<Long> selectedPageIds = new ArrayList<>();
				for (int i = 0; i < documentNotes.size(); i++) {
					if (allSelectedPageIds.contains((long) documentNotes.get(i).getId())) {
						selectedPageIds.add((long) (documentNotes.get(i).getId()));
					}
				}
				PdfCreator pdfCreator = new PdfCreator();
				// exportInProgress is set only after a successful build. savePdfDocument or the
				// dialog's cancel or negative click clears it again.
				if (pdfCreator.create(getActivity(), documentId, selectedPageIds, null, false, null)) {
					pdfName = pdfCreator.getDocumentTitle();
					showExportDialog(null);
					pdfPath = pdfCreator.getOutputPath();
					exportInProgress = true;
				} else {
					Toast.makeText(getActivity(), getResources().getText(R.string.PDFFailed), Toast.LENGTH_SHORT).show();
				}
				onDestroyActionMode(actionMode);
				break;
			case R.id.actionMode_more:
				PopupMenu popupMenu = new PopupMenu(getActivity(), v);
				popupMenu.getMenuInflater().inflate(R.menu.menu_pages_multiple_selection, popupMenu.getMenu());

				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						switch (menuItem.getItemId()) {
							case R.id.actionMode_sendFax:
								// When fax is unavailable nothing is sent, but action mode still
								// ends.
								if (Analytics.isFaxAvailable(getActivity())) {
									Analytics.trackEvent(getActivity(), "Share Custom PDF", "Share Custom PDF", new Long(1));
									Object[] objIds = pagesAdapter.getSelectedPages().keySet().toArray();
									ArrayList<Long> selectedPageIds = new ArrayList<>();
									for (int i = 0; i < objIds.length; i++) {
										selectedPageIds.add((long) ((Integer) objIds[i]).intValue());
									}

									PdfCreator pdfCreator = new PdfCreator();
									if (pdfCreator.create(getActivity(), documentId, selectedPageIds, null, false, null))
										shareFile(pdfCreator.getOutputPath(), actionSendFax);
									else
										Toast.makeText(getActivity(), getResources().getText(R.string.PDFFailed), Toast.LENGTH_SHORT).show();
								}
								onDestroyActionMode(actionMode);
								break;
							case R.id.actionMode_share_pdf:
								Analytics.trackEvent(getActivity(), "Share Custom PDF", "Share Custom PDF", new Long(1));
								Object[] objIds = pagesAdapter.getSelectedPages().keySet().toArray();
								ArrayList<Long> selectedPageIds = new ArrayList<>();
								for (int i = 0; i < objIds.length; i++) {
									selectedPageIds.add((long) ((Integer) objIds[i]).intValue());
								}

								PdfCreator pdfCreator = new PdfCreator();
								if (pdfCreator.create(getActivity(), documentId, selectedPageIds, null, false, null)) {
									shareFile(pdfCreator.getOutputPath(), actionSend);
								} else {
									Toast.makeText(getActivity(), getResources().getText(R.string.PDFFailed), Toast.LENGTH_SHORT).show();
								}
								onDestroyActionMode(actionMode);
								break;
							case R.id.actionMode_share_image:
								Object[] selectedObjectIds = pagesAdapter.getSelectedPages().keySet().toArray();
								ArrayList<Integer> imageIds = new ArrayList<Integer>();
								for (int i = 0; i < selectedObjectIds.length; i++) {
									imageIds.add((Integer) selectedObjectIds[i]);
								}
								String[] imagePaths = new String[imageIds.size()];
								String[] copiesOfImagePaths = new String[imageIds.size()];
								int selectedImagesCount = 0;
								for (int i = 0; i < imageIds.size(); i++) {
									Note selectedPage = Note.getById(imageIds.get(i), getActivity());
									if (selectedPage.getImagePath() != null) {
										imagePaths[i] = selectedPage.getImagePath();
										int pathIndex = imagePaths[i].substring(0, imagePaths[i].lastIndexOf("/")).lastIndexOf("/");
										copiesOfImagePaths[i] = imagePaths[i].substring(0, pathIndex) + "/.temp/" + selectedPage.getName();
										selectedImagesCount++;
									}
								}
								if (selectedImagesCount > 0) {
									ShareImagesDialog.clearCache();
									new ShareImagesDialog(imagePaths, copiesOfImagePaths, document.getName()).show(getActivity().getFragmentManager(), "paste_fragment");
								} else {
									Toast.makeText(getActivity(), getResources().getString(R.string.PickImage), Toast.LENGTH_SHORT).show();
								}
								onDestroyActionMode(actionMode);
								break;
						}
						return true;
					}
				});

				popupMenu.show();
				break;
		}
	}

	/**
	 * Reloads the document, passing false where the other loads pass true, and rebuilds the pages
	 * loader from it.
	 */
	public void reloadDocument() {
		document = Document2.load(documentId, getActivity(), false);
		loaderManager.restartLoader(pagesLoaderId, null, this);
	}

	/**
	 * Reuses the name dialog for the document itself: renamingDocument and renamePageId tell
	 * onNameEntered to rename the document rather than a page.
	 */
	public void renameDocument() {
		renamingDocument = true;
		renamePageId = document.getId();
		String dialogTitle = getResources().getString(R.string.AddPageDialogTitle);
		NameInputDialog dialog = new NameInputDialog();
		dialog.setTitle(dialogTitle);

		dialog.setDefaultName(document.getName());
		dialog.setListener(this);
		dialog.show(getActivity().getFragmentManager(), "rename_page_fragment");
	}
}
