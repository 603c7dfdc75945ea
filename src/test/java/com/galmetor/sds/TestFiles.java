package com.galmetor.sds;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Page images that tests make for themselves. */
public class TestFiles {

	/** A JPEG of a light quadrilateral page on a dark background; null corners give a plain colour. */
	public static File jpeg(File file, int width, int height, float[] corners) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(corners == null ? Color.rgb(200, 60, 60) : Color.rgb(40, 40, 45));
		if (corners != null) {
			android.graphics.Path path = new android.graphics.Path();
			path.moveTo(corners[0], corners[1]);
			for (int i = 2; i < 8; i += 2)
				path.lineTo(corners[i], corners[i + 1]);
			path.close();
			Paint paint = new Paint();
			paint.setColor(Color.rgb(235, 235, 225));
			new Canvas(bitmap).drawPath(path, paint);
		}
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}
}
