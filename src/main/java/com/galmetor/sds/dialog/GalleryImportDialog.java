/*
 * Shows a non-cancelable progress dialog while one gallery image is copied into a document's
 * folder. It then opens PageEnhancerActivity on the copy and, when that returns OK, reloads the
 * document and asks the host fragment to refresh its pages. The document, the paths, the latest
 * instance and the host activity are static fields, so the argument-less constructor used on
 * recreation still reaches them. onCreateView starts ImportTask, which calls importFromGallery off
 * the main thread; UI work from there is posted back with runOnUiThread. Only JPEG, JPG and PNG
 * extensions are copied; anything else produces an alert.
 */
package com.galmetor.sds.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.galmetor.docufy.lite.R;
import com.galmetor.sds.pdf.DocumentHelper;
import com.galmetor.sds.frontend.DocumentPagesActivity.fragment.PagesListener;
import com.galmetor.sds.frontend.EnhancerActivity.PageEnhancerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FilenameUtils;

@SuppressLint("ValidFragment")
public class GalleryImportDialog extends DialogFragment {
	/**
	 * onActivityResult receives its own requestCode parameter and handles every result without
	 * comparing it to this value.
	 */
	private final int requestCode = 1;
	private static com.galmetor.sds.pdf.Document2 document;
	private static String imagePath, destinationPath;
	private static GalleryImportDialog instance;
	private static Activity hostActivity;
	/**
	 * Saved in onSaveInstanceState and restored in onCreate, so a recreated dialog knows the
	 * unsupported-file alert already ran.
	 */
	private boolean dismissed = false;
	/**
	 * Set only when a host fragment is given; that fragment must implement PagesListener or the
	 * cast throws ClassCastException.
	 */
	private PagesListener pagesListener;

	public GalleryImportDialog() {
		super();

		instance = this;
	}

	public GalleryImportDialog(com.galmetor.sds.pdf.Document2 _document,
			String _imagePath, String _destinationPath,
			Fragment _hostFragment) {
		super();

		document = _document;
		instance = this;
		imagePath = _imagePath;
		destinationPath = _destinationPath;
		if (_hostFragment != null)
			pagesListener = (PagesListener) _hostFragment;

		// ImportTask never resets running itself, so each dialog built with arguments clears it
		// here to allow a new import.
		ImportTask.running = false;
	}

	private void importFromGallery() {

		Log.d("Paste", "image path" + imagePath);

		File src = new File(imagePath);
		File dst = new File(destinationPath);

		try {
			Log.d("Paste", "Destination path" + dst.getPath());
			final String extension = FilenameUtils.getExtension(imagePath);
			// The comparison ignores case, so "photo.Jpg" is accepted; a path without a dot yields
			// "" and selects the no-handler message instead of the not-supported one.
			if (!(extension.equalsIgnoreCase("JPEG")
					|| extension.equalsIgnoreCase("PNG") || extension
						.equalsIgnoreCase("JPG"))) {

				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (instance != null)
							instance.dismiss();

						dismissed = true;

						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(
								extension.equals("") ? getResources()
										.getString(
												R.string.NoHandlerForThisFileType)
										: getResources().getString(
												R.string.notsupported_warning))
								.setPositiveButton(
										android.R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												// Do nothing.
											}
										});
						builder.create().show();
					}
				});
			} else {

				// If the destination already exists, createNewFile returns false and copyFile
				// overwrites it.
				dst.createNewFile();

				copyFile(src, dst);

				final String[] arrayPaths = new String[] { dst.getPath() };
				Intent crop = new Intent(hostActivity, PageEnhancerActivity.class);
				crop.putExtra("IMAGES", arrayPaths);
				crop.putExtra("add from gallery", true);
				// Started from this fragment so PageEnhancerActivity's result comes back to
				// onActivityResult here.
				instance.startActivityForResult(crop, requestCode);

			}
		} catch (IOException e) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The toast is shown only while the fragment is still added, but the dismissal
					// below happens at once on the background thread.
					if (isAdded()) {
						Toast.makeText(hostActivity
								.getApplicationContext(), getResources()
								.getString(R.string.NoHandlerForThisFileType),
								Toast.LENGTH_LONG).show();
					}
				}
			});

			if (instance != null)
				instance.dismiss();

			e.printStackTrace();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {

			// The document is reloaded by id so that pages added by the enhancer are seen, and it
			// is marked changed before the host refreshes.
			document = com.galmetor.sds.pdf.Document2.load(
					document.getId(), hostActivity, false);
			document.setChanged(true);

			if (pagesListener != null)
				pagesListener.refreshPages();

		} else if (resultCode == 6 || resultCode == Activity.RESULT_CANCELED) {
			// On cancel or result code 6, a document left with no pages goes to
			// DocumentHelper.handleEmptyDocument.
			if (document.getPages().size() == 0)
				DocumentHelper.handleEmptyDocument(document.getId(), true,
						getActivity());
		}
		// Reached for every result code, including ones matched by neither branch above.
		if (instance != null)
			instance.dismiss();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("IsDismissed", dismissed);
		// Only the id is saved; onCreate reloads the document from it.
		outState.putInt("DocumentId", document.getId());

		super.onSaveInstanceState(outState);
	}

	private void copyFile(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buf = new byte[1024];
				int len;
				// read returns -1 at end of stream, so the loop stops on any non-positive count; a
				// 2500-byte file is written as 1024, 1024 and 452 bytes.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanseState) {
		super.onCreate(savedInstanseState);
		setCancelable(false);

		// On recreation, the static document is replaced by a fresh load from the saved id.
		if (savedInstanseState != null) {
			dismissed = savedInstanseState.getBoolean("IsDismissed", false);
			document = com.galmetor.sds.pdf.Document2.load(
					savedInstanseState.getInt("DocumentId"), getActivity(), false);
		}

		// If the unsupported-file alert had already appeared, the recreated dialog dismisses
		// itself and shows the alert again.
		if (dismissed) {

			if (instance != null)
				instance.dismiss();

			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {

					dismissed = true;

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(
							getResources().getString(
									R.string.notsupported_warning))
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// Do nothing.
										}
									});
					builder.create().show();
				}
			});
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		hostActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mProgressView = inflater.inflate(
				R.layout.progress_dialog_fragment, null);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		Log.d("Paste", "!ProcessTask.isRunning" + ImportTask.running);

		// A recreated dialog has a non-null savedInstanceState, so it never starts a second copy;
		// a running task also blocks a new one.
		if (!ImportTask.running && savedInstanceState == null)
			new ImportTask().execute();

		return mProgressView;
	}

	@Override
	public void onResume() {
		super.onResume();

		ImportTask.isResumed = true;

		// pending stays true until the first resume after running is false, but ImportTask never
		// clears running itself.
		if (ImportTask.pending && !ImportTask.running) {
			// Import finished while the dialog was in the background, clear
			// the pending flag
			ImportTask.pending = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		ImportTask.isResumed = false;
	}

	private static class ImportTask
			extends AsyncTask<Void, Integer, Void> {

		public static boolean running = false;
		public static boolean pending = false;
		public static boolean isResumed = true;

		@Override
		protected Void doInBackground(Void... params) {
			// instance is the most recently constructed dialog; without an attached activity the
			// import is skipped and running stays unchanged.
			if (!running && instance.getActivity() != null) {
				running = true;
				pending = true;

				instance.importFromGallery();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}
}
