/*
 * Scales a bitmap to an exact size or masks it to a circle, each time drawing the input onto a
 * fresh ARGB_8888 canvas. ARGB_8888 keeps an alpha channel, which the circular mask needs for its
 * transparent corners.
 */
package com.zaldania.mobile.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/**
 * Avatar helpers. Both methods always draw into a new bitmap, so the caller may recycle the
 * input afterwards.
 */
public class BitmapUtil {

	private BitmapUtil() {
	}

	/**
	 * The bitmap scaled to newWidth x newHeight, as a new bitmap even when the size already
	 * matches.
	 */
	public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
		Bitmap output = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		// A null source rect draws the whole input stretched to fill the target. The aspect ratio
		// is not kept: 200x100 drawn into 50x50 is squashed.
		canvas.drawBitmap(bm, null, new Rect(0, 0, newWidth, newHeight), paint);
		return output;
	}

	/**
	 * A new bitmap of the same size holding the largest centred circle of the input; the
	 * corners are transparent.
	 */
	public static Bitmap getCircularBitmap(Bitmap bm) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		canvas.drawARGB(0, 0, 0, 0);
		// The radius is half the shorter side: a 100x60 input gets a circle of radius 30 centred
		// at (50, 30).
		canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
		// Only the pixels inside the circle drawn above take the source.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bm, 0, 0, paint);
		return output;
	}
}
