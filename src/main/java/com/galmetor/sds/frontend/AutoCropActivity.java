/*
 * Runs page cropping for a batch of image paths on a background task while a bare progress spinner
 * fills the screen, then closes. The worker loop hands each non-empty path to crop, which decodes
 * a reduced bitmap, turns it upright from its EXIF rotation, moves the file aside into an original
 * folder beside it and writes the cropped page back to the same path. The caller learns of
 * completion only through the result code.
 */
package com.galmetor.sds.frontend;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.galmetor.sds.document.library.DocumentDetector;
import com.galmetor.sds.document.library.ImageEnhancer;
import com.galmetor.sds.frontend.EnhancerActivity.PageEnhancerActivity;
import com.galmetor.sds.utils.ExifUtils;
import com.galmetor.sds.utils.ImageSizes;

import java.io.File;

/**
 * Crops each image of "IMAGES" ("" entries are skipped) in place to the page detected in it,
 * keeping the uncropped image as original/<name>, then finishes with RESULT_OK.
 */
public class AutoCropActivity extends Activity {

	/** Images are decoded down to about this size before detection and cropping. */
	private static final int IMAGE_SIZE = 1600;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new ProgressBar(this));
		final String[] images = getIntent().getStringArrayExtra("IMAGES");
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Paths are handled one after another on the task's worker thread, so decoding and
				// detection stay off the UI thread.
				for (String image : images)
					if (image.length() > 0)
						crop(image);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Runs on the UI thread once every path has been tried; RESULT_OK is set even when
				// some images could not be decoded or moved.
				setResult(RESULT_OK);
				finish();
			}
		}.execute();
	}

	private void crop(String path) {
		File image = new File(path);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Fills the decode options from the file at path so the decode is bounded by IMAGE_SIZE.
		ImageSizes.setSampleSize(options, path, IMAGE_SIZE, IMAGE_SIZE);
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		// A file that does not decode is left as it is.
		if (bitmap == null)
			return;
		// Rotation comes before detection, so the corners found and the crop written are both in
		// upright coordinates.
		bitmap = ImageEnhancer.getInstance().rotate(bitmap, ExifUtils.getRotation(this, path));
		File original = new File(image.getParent(), "original/" + image.getName());
		original.getParentFile().mkdirs();
		// The move must succeed before anything is written to path; if it fails, the image stays
		// untouched and no crop is made.
		if (!image.renameTo(original))
			return;
		DocumentDetector detector = DocumentDetector.getInstance();
		// Corners found on the upright bitmap become crop points, and the cropped page is written
		// to the path the original just left.
		detector.cropToFile(bitmap, PageEnhancerActivity.toCropPoints(detector.detectCorners(bitmap)), path);
		bitmap.recycle();
	}
}
