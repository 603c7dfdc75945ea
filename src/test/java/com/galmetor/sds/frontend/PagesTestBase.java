/*
 * Gives Robolectric screen tests a shared setup. Before each test it grants storage and camera
 * permissions and sends AsyncTask work to a paused executor, so background work runs only when
 * idle() drains it along with the main looper. document() builds a document on disk with generated
 * JPEG pages and reloads it by id. start() runs an activity through its lifecycle and drains the
 * queued work before returning it. touch() and next() let tests send raw touches and read the
 * intent an activity started.
 */
package com.galmetor.sds.frontend;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import com.galmetor.sds.TestFiles;
import com.galmetor.sds.pdf.Document2;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/** Documents with test-made pages, and a screen started as the app starts it. */
public abstract class PagesTestBase {

	protected Application app;
	/**
	 * AsyncTask work queued by the screens waits here until idle() runs it, so the test decides
	 * when background and main-thread work happen.
	 */
	protected final PausedExecutorService background = new PausedExecutorService();

	@Before
	public void setUpApp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA);
		// Has to happen before any activity starts, or early AsyncTasks would run on the default
		// executor instead.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@After
	public void tearDownExecutor() {
		// Drops tasks still queued so they cannot run into the next test.
		background.shutdownNow();
	}

	/** Runs what is queued on the background executor and on the main looper until both are empty. */
	protected void idle() {
		// Main-looper work can queue new background tasks, so the loop repeats until a pass leaves
		// none. A task whose posted result starts another task takes two passes.
		do {
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		} while (background.hasQueuedTasks());
	}

	protected Document2 document(String name, int pages) throws IOException {
		Document2 document = new Document2(null, app);
		document.setTitle(name);
		document.create(true);
		for (int i = 1; i <= pages; i++)
			TestFiles.jpeg(new File(document.getFolderPath(), "Image_" + i + ".jpg"), 60 + i, 80, null);
		// Set after the images are written and before the reload by id, whose copy is what callers
		// get.
		document.setChanged(true);
		return Document2.load(document.getId(), app, false);
	}

	protected <T extends FragmentActivity> T start(Class<T> screen, Intent intent) {
		// setup() runs create, start, resume and makes the activity visible; idle() then drains
		// the work those callbacks queued.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		idle();
		return controller.get();
	}

	protected void touch(View view, int action, float x, float y) {
		// Down time 0 and meta state 0; recycle returns the event to the pool once it has been
		// dispatched.
		MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	protected Intent next(Activity activity) {
		// Takes the intent off the queue, so a second call gives the next one, or null when none
		// is left.
		return shadowOf(activity).getNextStartedActivity();
	}
}
