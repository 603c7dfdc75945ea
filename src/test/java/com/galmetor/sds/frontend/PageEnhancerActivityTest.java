/*
 * Robolectric tests of PageEnhancerActivity as the camera's caller launches it: an IMAGES extra
 * whose first slot is empty and whose remaining slots are image paths. setUp draws a 600 by 700
 * JPEG with the page outline PAGE in a fresh scan folder and copies it into an original subfolder
 * beside it. The tests cover corner detection, the size of the crop, the effect buttons, retrying
 * a failed save, dragging a corner on a batch's second image, discarding with result code 6, and
 * an undecodable file.
 */
package com.galmetor.sds.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.galmetor.docufy.lite.R;
import com.galmetor.sds.TestFiles;
import com.galmetor.sds.dialogs.HelpDialog;
import com.galmetor.sds.frontend.EnhancerActivity.ImageCropper;
import com.galmetor.sds.frontend.EnhancerActivity.PageEnhancerActivity;
import com.google.common.util.concurrent.MoreExecutors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The enhancer as the camera's caller starts it: detect, crop, effects, save or discard. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageEnhancerActivityTest {

	/**
	 * Four x, y corner pairs of the drawn page, clockwise from top left: (150,100), (470,130),
	 * (440,560), (110,530). Detected corners must lie within 3 px of them.
	 */
	static final float[] PAGE = {150, 100, 470, 130, 440, 560, 110, 530};

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private File image;
	private PageEnhancerActivity activity;

	@Before
	public void setUp() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(MoreExecutors.directExecutor());
		image = TestFiles.jpeg(new File(temp.newFolder("scan"), "Image_1.jpg"), 600, 700, PAGE);
		// A copy of the scan goes into an original subfolder beside it. The discard test checks
		// that the whole scan folder is removed.
		File original = new File(image.getParent(), "original/Image_1.jpg");
		original.getParentFile().mkdirs();
		Files.copy(image.toPath(), original.toPath());
	}

	private void start(String... paths) {
		String[] images = new String[paths.length + 1];
		// Slot 0 is always the empty string and the given paths follow from index 1, so one path
		// gives a two-element array.
		images[0] = "";
		System.arraycopy(paths, 0, images, 1, paths.length);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageEnhancerActivity.class)
				.putExtra("IMAGES", images);
		activity = Robolectric.buildActivity(PageEnhancerActivity.class, intent).setup().get();
		// 500 ms of simulated time lets the posted loading and detection work run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private void idle() {
		// Runs only the tasks that are due now, without advancing the clock as idleFor does.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Bitmap pressEffect(int effect) {
		// Effects are picked by their position in the first panel inside the quickaction view, and
		// the cropper's latest bitmap is returned.
		ViewGroup panel = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.quickaction)).getChildAt(0);
		panel.getChildAt(effect).performClick();
		idle();
		return ((ImageCropper) activity.findViewById(R.id.imageCropper)).getLastImage();
	}

	@Test
	public void aPageIsDetectedCroppedEnhancedAndSaved() {
		start(image.getPath());
		assertTrue(activity.getFragmentManager().findFragmentByTag("ImageEnahncerDialog") instanceof HelpDialog);
		ImageCropper.CropPoint[] corners = ((ImageCropper) activity.findViewById(R.id.imageCropper)).getCropRectangle();
		for (int i = 0; i < 4; i++) {
			assertEquals(PAGE[2 * i], corners[i].x, 3);
			assertEquals(PAGE[2 * i + 1], corners[i].y, 3);
		}
		shadowOf(activity).clickMenuItem(R.id.action_acceptEditing);
		idle();
		Bitmap cropped = BitmapFactory.decodeFile(image.getPath().replace(".jpg", "_cropped.jpg"));
		// The expected size follows from PAGE: both side edges are 430 high (530-100 and 560-130),
		// and the top and bottom edges are 320 and 330 wide, which average to 325.
		assertEquals(430, cropped.getHeight(), 10);
		assertEquals(325, cropped.getWidth(), 10);

		int[] pixels = new int[cropped.getWidth() * cropped.getHeight()];
		pressEffect(3).getPixels(pixels, 0, cropped.getWidth(), 0, 0, cropped.getWidth(), cropped.getHeight());
		for (int pixel : pixels)
			assertTrue((pixel >> 16 & 0xff) == (pixel & 0xff) && (pixel >> 8 & 0xff) == (pixel & 0xff));
		pressEffect(4).getPixels(pixels, 0, cropped.getWidth(), 0, 0, cropped.getWidth(), cropped.getHeight());
		for (int pixel : pixels)
			assertTrue((pixel & 0xffffff) == 0 || (pixel & 0xffffff) == 0xffffff);

		// a page that cannot be written stays open with its edit, and is saved on the next try
		image.delete();
		// A directory now sits at the image path, so writing the page fails.
		image.mkdir();
		shadowOf(activity).clickMenuItem(R.id.action_acceptEditing);
		idle();
		assertFalse(activity.isFinishing());
		// The activity stays open with the page_save_failed toast.
		assertEquals(activity.getString(R.string.page_save_failed), ShadowToast.getTextOfLatestToast());
		// With the directory gone, the next accept saves, finishes with RESULT_OK and deletes the
		// _cropped file. The saved image has the cropped width.
		image.delete();
		shadowOf(activity).clickMenuItem(R.id.action_acceptEditing);
		idle();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(cropped.getWidth(), BitmapFactory.decodeFile(image.getPath()).getWidth());
		assertFalse(new File(image.getPath().replace(".jpg", "_cropped.jpg")).exists());
	}

	@Test
	public void theCornersOfABatchsSecondImageCanBeMoved() throws Exception {
		File second = TestFiles.jpeg(new File(image.getParent(), "Image_2.jpg"), 600, 700, PAGE);
		start(image.getPath(), second.getPath());
		// Two accepts leave the activity open on the batch's second image with the enable-crop
		// button visible.
		shadowOf(activity).clickMenuItem(R.id.action_acceptEditing);
		idle();
		shadowOf(activity).clickMenuItem(R.id.action_acceptEditing);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(activity.isFinishing());
		View enableCrop = activity.findViewById(R.id.enableCropBtn);
		assertEquals(View.VISIBLE, enableCrop.getVisibility());
		enableCrop.performClick();

		ImageCropper cropper = (ImageCropper) activity.findViewById(R.id.imageCropper);
		// Drawing once onto an off-screen canvas gives the cropper a shown image to read back.
		cropper.draw(new Canvas(Bitmap.createBitmap(cropper.getWidth(), cropper.getHeight(), Bitmap.Config.ARGB_8888)));
		Bitmap shown = cropper.getLastImage();
		// Fit-centre mapping: one scale for both axes, the smaller of the two ratios, with the
		// image centred by the left and top offsets.
		float scale = Math.min((float) cropper.getWidth() / shown.getWidth(), (float) cropper.getHeight() / shown.getHeight());
		float left = (cropper.getWidth() - shown.getWidth() * scale) / 2, top = (cropper.getHeight() - shown.getHeight() * scale) / 2;
		ImageCropper.CropPoint corner = cropper.getCropRectangle()[0];
		float x = corner.x, y = corner.y;
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		// Image coordinates map to view coordinates as offset plus value times scale. The press
		// lands on corner 0, and the move and release are 40 and 30 image pixels right and down.
		for (int i = 0; i < 3; i++)
			cropper.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], left + (x + (i > 0 ? 40 : 0)) * scale,
					top + (y + (i > 0 ? 30 : 0)) * scale, 0));
		assertEquals(x + 40, cropper.getCropRectangle()[0].x, 2);
		assertEquals(y + 30, cropper.getCropRectangle()[0].y, 2);
	}

	@Test
	public void discardingAtTheCropStageDeletesTheScan() {
		start(image.getPath());
		// Back at the crop stage asks for confirmation. The positive button ends with result code
		// 6 and deletes the scan folder.
		activity.onBackPressed();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(6, shadowOf(activity).getResultCode());
		assertFalse(image.getParentFile().exists());
	}

	@Test
	public void theScanCanBeDiscardedBeforeItHasLoaded() {
		// No looper time is run here, so back is pressed before the image has loaded.
		activity = Robolectric.buildActivity(PageEnhancerActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				PageEnhancerActivity.class).putExtra("IMAGES", new String[] {"", image.getPath()})).setup().get();
		activity.onBackPressed();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(6, shadowOf(activity).getResultCode());
	}

	@Test
	public void anUndecodableImageIsReported() throws Exception {
		File broken = temp.newFile("broken.jpg");
		// Text bytes are no JPEG, so the activity toasts corrupted_img and finishes.
		Files.write(broken.toPath(), "not a picture".getBytes());
		start(broken.getPath());
		assertEquals(activity.getString(R.string.corrupted_img), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
