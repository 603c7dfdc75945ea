/*
 * Robolectric tests with native graphics that run the auto-crop activity over JPEGs drawn by
 * TestFiles and check the cropped and original files on disk. The other two tests call
 * DocumentDetector and ImageEnhancer directly, checking corner detection on a turned page and a
 * plain picture and the pixel values produced by each effect. Results are decoded back from files,
 * and crop sizes are compared within 4 pixels.
 */
package com.galmetor.sds.frontend;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.galmetor.sds.TestFiles;
import com.galmetor.sds.document.library.DocumentDetector;
import com.galmetor.sds.document.library.ImageEnhancer;
import com.google.common.util.concurrent.MoreExecutors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Auto-crop of a batch, and the rules of page detection and effects it rests on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoCropActivityTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * BitmapFactory.decodeFile returns null for a missing file, so a missing result fails with an
	 * exception at getWidth.
	 */
	private static Bitmap decode(File folder, String name) {
		return BitmapFactory.decodeFile(new File(folder, name).getPath());
	}

	@Test
	public void eachImageIsCroppedInPlaceAndItsOriginalKept() throws Exception {
		// Runs the activity's AsyncTask work inline, so the whole batch is processed during setup
		// and the idle.
		ShadowPausedAsyncTask.overrideExecutor(MoreExecutors.directExecutor());
		File folder = temp.newFolder("scan");
		String first = TestFiles.jpeg(new File(folder, "Image_1.jpg"), 600, 700, PageEnhancerActivityTest.PAGE).getPath();
		// Corners run clockwise from top-left as x, y pairs: 50,60 to 450,360 is a 400 by 300
		// rectangle, the size the crop must have.
		String second = TestFiles.jpeg(new File(folder, "Image_2.jpg"), 500, 400, new float[] {50, 60, 450, 60, 450, 360, 50, 360}).getPath();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AutoCropActivity.class)
				.putExtra("IMAGES", new String[] {first, "", second});
		Activity activity = Robolectric.buildActivity(AutoCropActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(331, decode(folder, "Image_1.jpg").getWidth(), 4);
		assertEquals(400, decode(folder, "Image_2.jpg").getWidth(), 4);
		assertEquals(300, decode(folder, "Image_2.jpg").getHeight(), 4);
		// The uncropped images are kept under original/ at full width, 600 and 500.
		assertEquals(600, decode(folder, "original/Image_1.jpg").getWidth());
		assertEquals(500, decode(folder, "original/Image_2.jpg").getWidth());
	}

	@Test
	public void aTurnedPageIsFoundAndAPlainPictureIsKeptWhole() throws Exception {
		// A quadrilateral given as x, y pairs; detection must return the same corners in the same
		// order, each within 3 pixels.
		float[] page = {300, 80, 520, 330, 290, 620, 70, 360};
		double[] corners = DocumentDetector.getInstance().detectCorners(BitmapFactory.decodeFile(
				TestFiles.jpeg(temp.newFile("turned.jpg"), 600, 700, page).getPath()));
		for (int i = 0; i < 8; i++)
			assertEquals(page[i], corners[i], 3);
		corners = DocumentDetector.getInstance().detectCorners(BitmapFactory.decodeFile(
				TestFiles.jpeg(temp.newFile("plain.jpg"), 300, 200, null).getPath()));
		// With no page drawn, the corners are exactly the image's own corners, 300 by 200, so the
		// whole picture is kept.
		assertArrayEquals(new double[] {0, 0, 300, 0, 300, 200, 0, 200}, corners, 0);
	}

	@Test
	public void adjustmentsWorkOverTheirRanges() {
		// A 9 by 9 image of one colour, 100,150,200, with one black pixel at the centre (4,4).
		Bitmap page = Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888);
		page.eraseColor(Color.rgb(100, 150, 200));
		page.setPixel(4, 4, Color.BLACK);
		ImageEnhancer enhancer = ImageEnhancer.getInstance();
		// With -100 in the third argument every channel becomes 128 whatever its input.
		assertEquals(Color.rgb(128, 128, 128), enhancer.applyEffect(page, 0, -100, 0, 0).getPixel(0, 0));
		// Plus or minus 100 in the fourth argument shifts each channel by 128 and clamps to
		// 0..255: 100+128 = 228, 150+128 clamps to 255; 150-128 = 22, 200-128 = 72, 100-128 clamps
		// to 0.
		assertEquals(Color.rgb(228, 255, 255), enhancer.applyEffect(page, 0, 0, 100, 0).getPixel(0, 0));
		assertEquals(Color.rgb(0, 22, 72), enhancer.applyEffect(page, 0, 0, -100, 0).getPixel(0, 0));
		assertTrue(Color.red(enhancer.applyEffect(page, 1, 0, 0, 0).getPixel(0, 0)) > 100);
		// details push the dot's neighbour away from the dot
		assertTrue(Color.red(enhancer.applyEffect(page, 0, 0, 0, 100).getPixel(3, 4)) > 100);
		// Effects 4 and 5 are opposite two-level outputs: the dark centre and light background
		// swap between black and white.
		Bitmap blackWhite = enhancer.applyEffect(page, 4, 0, 0, 0), whiteBlack = enhancer.applyEffect(page, 5, 0, 0, 0);
		assertEquals(Color.BLACK, blackWhite.getPixel(4, 4));
		assertEquals(Color.WHITE, blackWhite.getPixel(0, 0));
		assertEquals(Color.WHITE, whiteBlack.getPixel(4, 4));
		assertEquals(Color.BLACK, whiteBlack.getPixel(0, 0));
	}
}
