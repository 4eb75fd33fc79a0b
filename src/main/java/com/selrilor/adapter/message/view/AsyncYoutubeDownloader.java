/*
 * Builds a video thumbnail for a link on a background thread. A stored MediaSqlManager entry is
 * reloaded or marked as not found. Otherwise the video id from the v query parameter selects a
 * high-quality thumbnail image, which the "image/youtube" downloader receives and draws a play
 * icon over before saving. The outcome is stored and the adapter refreshed.
 */
package com.selrilor.adapter.message.view;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.selrilor.adapter.message.ListAdapterMessageMedia;
import com.selrilor.entity.MimeTypeEntity;
import com.selrilor.sql.MediaSqlManager;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncYoutubeDownloader extends AsyncMediaDownload {

	/** The thumbnail service; a setting, so that a run can point it elsewhere. */
	public static String thumbnailUrl = "http://img.youtube.com/";

	/**
	 * These fields are kept apart from the base class fields and are filled from its getters at
	 * the start of doInBackground.
	 */
	private MediaSqlManager database;
	private MediaTypeDownload downloader = null;
	private Context context;

	public AsyncYoutubeDownloader(Context context, ListAdapterMessageMedia adapter) {
		super(context, adapter);
	}

	@Override
	protected String doInBackground(Bundle... arguments) {
		database = getDatabase();
		context = getContext();
		Bundle bundle = arguments[0];
		String url = bundle.getString("url");
		MimeTypeEntity mimeTypeMedia = database.getPath(url);
		if (mimeTypeMedia != null) {
			MediaTypeFactory factory = FactoryMediaTypeDownloader.build(mimeTypeMedia.mimeType);
			if (factory != null && mimeTypeMedia.path != null) {
				downloader = factory.create(holder, url, mimeTypeMedia.mimeType);
				downloader.load(context, mimeTypeMedia);
			} else if (mimeTypeMedia.path == null) {
				ThumbnailCache.getInstance().addNotFound(url);
			}
		} else {
			try {
				Uri uri = Uri.parse(url);
				// For a link ending in watch?v=abc the id is abc, which gives the path
				// vi/abc/hqdefault.jpg under thumbnailUrl.
				String videoId = uri.getQueryParameter("v");
				String urlPath = thumbnailUrl + "vi/" + videoId + "/hqdefault.jpg";
				HttpURLConnection conn = (HttpURLConnection) new URL(urlPath).openConnection();
				conn.setDoInput(true);
				conn.connect();

				InputStream is = conn.getInputStream();
				MediaTypeFactory factory = FactoryMediaTypeDownloader.build("image/youtube");
				if (factory != null) {
					downloader = factory.create(holder, url, "image/youtube");
					mimeTypeMedia = downloader.download(is, context);
					is.close();
				} else {
					mimeTypeMedia = new MimeTypeEntity();
					mimeTypeMedia.path = null;
					mimeTypeMedia.mimeType = "image/youtube";
					mimeTypeMedia.url = url;
				}
				database.addMedia(url, mimeTypeMedia.path, mimeTypeMedia.mimeType);
			} catch (Throwable e) {
				// Only a FileNotFoundException stores an empty entry. Other failures are printed,
				// and the link is neither stored nor marked in ThumbnailCache.
				if (e instanceof FileNotFoundException) {
					getDatabase().addMedia(url, null, null);
				}
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		getAdapter().notifyDataSetChanged();
	}
}
