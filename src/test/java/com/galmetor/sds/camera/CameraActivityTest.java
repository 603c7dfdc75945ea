/*
 * Robolectric tests that start the camera activity with a scan folder, an empty image name and
 * sequence 1, then press its buttons and check the files it writes, the result it returns and the
 * preferences it stores. The platform camera is replaced by a shadow that focuses at once and
 * hands back one fixed JPEG, so every capture yields known bytes. setUp runs AsyncTask work inline
 * and reports a preview surface size before any test presses a button. Each press idles the main
 * looper so that work posted by the click has run before the asserts.
 */
package com.galmetor.sds.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.galmetor.docufy.lite.R;
import com.galmetor.sds.AppPreferences;
import com.galmetor.sds.TestFiles;
import com.google.common.util.concurrent.MoreExecutors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera screen, started as My Scans starts it, driven by its own buttons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraActivityTest.DeviceCamera.class)
public class CameraActivityTest {

	/** The camera device: it focuses at once and takes the picture the test gave it. */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/**
		 * Static because Robolectric creates the shadow instances itself; setUp fills it before
		 * any capture, and the tests compare written files against this same array.
		 */
		static byte[] picture;
		/**
		 * Robolectric injects the Camera being shadowed, which is passed back as the camera
		 * argument of each callback.
		 */
		@RealObject
		private Camera camera;

		@Implementation
		protected void autoFocus(Camera.AutoFocusCallback callback) {
			// Reports a successful focus synchronously, so a capture that waits for focus goes on
			// within the same click.
			callback.onAutoFocus(true, camera);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// The raw callback is ignored; shutter fires first, then the jpeg callback receives
			// the test picture.
			shutter.onShutter();
			jpeg.onPictureTaken(picture, camera);
		}
	}

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private File folder;
	private CameraActivity activity;

	@Before
	public void setUp() throws Exception {
		// With a direct executor, AsyncTask background work runs on the calling thread and is done
		// when the click handler returns.
		ShadowPausedAsyncTask.overrideExecutor(MoreExecutors.directExecutor());
		folder = temp.newFolder("scan");
		// Created up front so the cancel test can prove by an exact listing that no image file is
		// left beside it.
		new File(folder, "original").mkdirs();
		// A 160 by 120 JPEG written by TestFiles with no corner array; its bytes become what every
		// capture returns.
		DeviceCamera.picture = Files.readAllBytes(TestFiles.jpeg(temp.newFile("shot.jpg"), 160, 120, null).toPath());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
				.putExtra("FolderName", folder.getPath()).putExtra("ImageName", "").putExtra("Sequence", 1);
		// setup() takes the activity through create, start and resume, as a launch from another
		// screen would.
		activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
		SurfaceView preview = (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// Delivers the surfaceChanged callback a device would send, with a 320 by 427 surface, to
		// the activity's preview holder.
		shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 320, 427);
	}

	/**
	 * Clicks the view and then runs pending main-looper tasks, so the effects of the click are
	 * visible to the caller.
	 */
	private void press(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aSinglePictureIsWrittenAndReturned() throws Exception {
		press(R.id.btnCapture);
		// Sequence 1 gives the name Image_1.jpg, and the file holds exactly the camera's bytes.
		assertArrayEquals(DeviceCamera.picture, Files.readAllBytes(new File(folder, "Image_1.jpg").toPath()));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The default is true, so a missing extra fails this check instead of passing.
		assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("IS_BATCH_MODE", true));
	}

	@Test
	public void aBatchOfThreeIsSaved() {
		press(R.id.btnMultipleBatch);
		for (int i = 0; i < 3; i++)
			press(R.id.btnCapture);
		// In batch mode a capture does not close the screen; only the save button does.
		assertFalse(activity.isFinishing());
		press(R.id.btnSaveBatch);
		for (int i = 1; i <= 3; i++)
			assertTrue(new File(folder, "Image_" + i + ".jpg").length() > 0);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The default is false, so the flag must really be set for batch results.
		assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("IS_BATCH_MODE", false));
	}

	@Test
	public void cancelDiscardsTheBatch() {
		press(R.id.btnMultipleBatch);
		press(R.id.btnCapture);
		press(R.id.btnCapture);
		press(R.id.btnCancelBatch);
		// Only the pre-made subfolder remains, so both batch captures were deleted.
		assertArrayEquals(new String[] {"original"}, folder.list());
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void flashGridAndBalancerChoicesAreStored() {
		press(R.id.btnFlash);
		press(R.id.btnGrid);
		press(R.id.btnBalancer);
		// A fresh AppPreferences reads back the stored values, so the choices were persisted and
		// not only held by the activity.
		AppPreferences settings = new AppPreferences(activity);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, settings.getFlashMode());
		assertEquals(1, settings.getGridMode());
		assertTrue(settings.isBalancerEnabled());
	}
}
