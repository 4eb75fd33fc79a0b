package com.selrilor.util;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;

import com.selrilor.application.EntityChatManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppUtil {

	/**
	 * Cuts a name longer than max characters and marks the cut with "..."; a negative max keeps
	 * the whole name. A null name gives "".
	 */
	public static String truncateFullName(String fullName, int max) {
		if (fullName == null) return "";
		return max >= 0 && fullName.length() > max ? fullName.substring(0, max) + "..." : fullName;
	}

	/**
	 * The numeric Facebook uid of a chat JID: "-123@chat.facebook.com" gives "123". A plain uid is
	 * returned unchanged.
	 */
	public static String getUidFacebook(String jid) {
		String uid = jid.split("@")[0];
		return uid.startsWith("-") ? uid.substring(1) : uid;
	}

	/** The contact filter's name match, the same rule EntityChatManager filters with. */
	public static boolean ultraEquals(String fullName, String filter) {
		return EntityChatManager.ultraEquals(fullName, filter);
	}

	/** Lower-case hex MD5 digest of the text's UTF-8 bytes. */
	public static String MD5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				copyStream(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	public static void copyStream(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = input.read(buffer)) != -1) {
			output.write(buffer, 0, read);
		}
	}

	/** A file of that name in the app's folder, which is created when missing. */
	public static File getTempFile(Context context, String name) {
		return new File(BitmapUtil.getPathFile(context), name);
	}

	/**
	 * The file path behind a content or file URI, read from the given column; for a file URI it
	 * is the URI's own path.
	 */
	public static String getRealPathMediaFromURI(Context context, Uri uri, String column) {
		if ("file".equals(uri.getScheme())) return uri.getPath();
		Cursor cursor = context.getContentResolver().query(uri, new String[] { column }, null, null, null);
		if (cursor == null) return uri.getPath();
		try {
			return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(column)) : null;
		} finally {
			cursor.close();
		}
	}

	/** Deletes the folder with everything in it; a missing folder gives false. */
	public static boolean deleteDirectory(File path) {
		if (!path.exists()) return false;
		File[] files = path.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) deleteDirectory(file);
				else file.delete();
			}
		}
		return path.delete();
	}

	/**
	 * Draws the text in the typeface, colour and size (sp) on a transparent bitmap just large
	 * enough to hold it, for views such as RemoteViews that cannot set a typeface.
	 */
	public static Bitmap getFontBitmap(Context context, Typeface typeface, String text, int color, float size) {
		float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
				context.getResources().getDisplayMetrics());
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		paint.setTypeface(typeface);
		paint.setColor(color);
		paint.setTextSize(pixels);
		Paint.FontMetrics metrics = paint.getFontMetrics();
		int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
		int height = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent));
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
		return bitmap;
	}

	public static AlertDialog.Builder createBuyDialog(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(true);
		return builder;
	}
}
