package com.selrilor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapUtil {

	/** Largest side, in pixels, of a bitmap decoded by decodeFile. */
	private static final int MAX_DECODE_SIZE = 2048;

	/**
	 * The app's folder on external storage, "<storage>/<package>/" with the trailing slash; it is
	 * created when missing.
	 */
	public static String getPathFile(Context context) {
		File dir = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}

	/** Saves the bitmap scaled to width x height as a PNG in the app's folder. */
	public static String saveSD(Bitmap bitmap, int width, int height, Context context, String name) {
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		return saveSD(scaled, context, name, Bitmap.CompressFormat.PNG);
	}

	public static String saveSD(Bitmap bitmap, Context context, String name, Bitmap.CompressFormat format) {
		return saveSD(bitmap, context, name, format, 100);
	}

	/**
	 * Writes the bitmap into the app's folder under the name and returns the file's absolute
	 * path. A write that fails throws.
	 */
	public static String saveSD(Bitmap bitmap, Context context, String name, Bitmap.CompressFormat format,
			int quality) {
		File file = new File(getPathFile(context), name);
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				if (!bitmap.compress(format, quality, out)) throw new IOException("Cannot encode " + name);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return file.getAbsolutePath();
	}

	/** The bitmap saved in the app's folder under the name, or null. */
	public static Bitmap loadBitmapForFileSD(Context context, String name) {
		File file = new File(getPathFile(context), name);
		return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
	}

	/** Downloads the bytes at the url, with the timeout for connecting and for each read. */
	public static byte[] loadHttpImageBytes(String url, long timeout) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout((int) timeout);
		conn.setReadTimeout((int) timeout);
		conn.setInstanceFollowRedirects(true);
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			AppUtil.copyStream(in, out);
			return out.toByteArray();
		} finally {
			in.close();
			conn.disconnect();
		}
	}

	/** A copy of the bitmap with its corners rounded by the radius in pixels. */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * The largest power of two that, dividing the decoded size in options, keeps both sides at
	 * least as large as the requested ones.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		if (reqWidth <= 0 || reqHeight <= 0) return inSampleSize;
		while (options.outHeight / (inSampleSize * 2) >= reqHeight
				&& options.outWidth / (inSampleSize * 2) >= reqWidth) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	public static Bitmap getResizedBitmap(Bitmap bitmap, int newHeight, int newWidth, boolean filter) {
		return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, filter);
	}

	/** Decodes the file, subsampled so that neither side exceeds MAX_DECODE_SIZE; null if unreadable. */
	public static Bitmap decodeFile(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int inSampleSize = 1;
		while (options.outWidth / inSampleSize > MAX_DECODE_SIZE || options.outHeight / inSampleSize > MAX_DECODE_SIZE) {
			inSampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = inSampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap loadBitmap(Context context, int resId) {
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}

	/**
	 * A new bitmap holding the width x height area at x, y, cut to what the source holds, so the
	 * caller may recycle the source.
	 */
	public static Bitmap cutBitmap(Bitmap bitmap, int x, int y, int width, int height) {
		width = Math.min(width, bitmap.getWidth() - x);
		height = Math.min(height, bitmap.getHeight() - y);
		Bitmap cut = Bitmap.createBitmap(bitmap, x, y, width, height);
		return cut == bitmap ? bitmap.copy(bitmap.getConfig(), false) : cut;
	}
}
