package com.selrilor.service.request;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.selrilor.util.AppUtil;
import com.selrilor.util.BitmapUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The cloud store that holds the media sent in chat. Its discovery address answers the base
 * address of the store; base + token gives the address to upload a file to; the upload answers
 * the file's key; base + view + key serves the file.
 */
public class SimpleCloudMedia {

	/** The base address found by the last discovery, until the service resets it. */
	public static String BASE_CLOUD_SERVICE = null;

	private static final int TIMEOUT = 15000;
	private static final int CHUNK = 8192;

	/** The store's base address, asked of the discovery address once; null when unreachable. */
	public static String getBaseUrl(String discoveryUrl) {
		if (BASE_CLOUD_SERVICE == null) {
			try {
				BASE_CLOUD_SERVICE = read(open(discoveryUrl)).trim();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return BASE_CLOUD_SERVICE;
	}

	/**
	 * Uploads the file and returns its key, or null when the upload fails. The handler gets the
	 * progress, 0 to 100, under "progress".
	 */
	public static String upload(Handler handler, String url, File file, String contentType) {
		try {
			String uploadUrl = read(open(url)).trim();
			HttpURLConnection conn = open(uploadUrl);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			long length = file.length();
			conn.setFixedLengthStreamingMode((int) length);
			InputStream in = new FileInputStream(file);
			OutputStream out = conn.getOutputStream();
			try {
				byte[] buffer = new byte[CHUNK];
				long sent = 0;
				int read;
				progress(handler, 0);
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					sent += read;
					progress(handler, (int) (sent * 100 / Math.max(length, 1)));
				}
			} finally {
				in.close();
				out.close();
			}
			String key = read(conn).trim();
			return key.length() > 0 ? key : null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Bitmap decodeFile(String path) {
		return BitmapUtil.decodeFile(path);
	}

	private static void progress(Handler handler, int percent) {
		Bundle bundle = new Bundle();
		bundle.putInt("progress", percent);
		Message msg = handler.obtainMessage();
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	/** The body of a successful answer; any other answer throws. */
	private static String read(HttpURLConnection conn) throws IOException {
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			AppUtil.copyStream(in, body);
			return body.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
