/*
 * Starts the app the way a launcher does. It asks the package manager for the single MAIN/LAUNCHER
 * activity of this package, builds it, then builds MainActivity from the intent that activity
 * started. The window is drawn into a bitmap and saved as target/start.png, and every shown text,
 * including texts in showing dialogs, is printed. The test checks that the toolbar title is the My
 * Scans string and that the empty layout is visible. Native graphics and a fixed 360x640dp xhdpi
 * screen make the drawing produce real pixels of a known size.
 */
package com.galmetor.sds.frontend;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galmetor.docufy.lite.R;
import com.galmetor.sds.frontend.MainActivity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the launcher that the manifest names opens My Scans. Run alone (see README) it
 * writes target/start.png and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

	@Test
	public void theLauncherOpensMyScans() throws Exception {
		// This class does not extend PagesTestBase, so it grants the permissions itself before any
		// activity exists.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
		// Exactly one activity in the manifest may answer the launcher intent.
		assertEquals(1, launchers.size());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launchers.get(0).activityInfo.name);
		Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
		// The intent the launcher activity started; MainActivity is built from it, extras
		// included.
		Intent next = shadowOf(splash).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// Drains posted work, such as dialogs, so that it shows in the drawing and the text dump.
		shadowOf(Looper.getMainLooper()).idle();

		View screen = main.getWindow().getDecorView();
		// At xhdpi (2 pixels per dp) the 360x640dp screen is 720x1280 pixels.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// The path is relative to the working directory; FileOutputStream throws if target does
		// not exist.
		FileOutputStream out = new FileOutputStream("target/start.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		StringBuilder texts = new StringBuilder();
		collectTexts(screen, texts);
		// getShownDialogs also keeps dialogs that were later dismissed, so only those still
		// showing are read.
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing())
				collectTexts(dialog.getWindow().getDecorView(), texts.append("\n dialog:"));
		System.out.println("Screen (target/start.png):" + texts);

		assertEquals(main.getString(R.string.navigation_myScan), ((TextView) main.findViewById(R.id.toolbarTitle)).getText().toString());
		assertTrue(main.findViewById(R.id.emptyLayout).isShown());
	}

	/**
	 * Walks the tree depth-first and appends each non-empty text on its own indented line. A view
	 * that is not shown is skipped together with all its children, since none of them can be
	 * shown.
	 */
	private static void collectTexts(View view, StringBuilder texts) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.append("\n  ").append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}
}
