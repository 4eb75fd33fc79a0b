/*
 * Background task that turns one media link from a message into a cached thumbnail. The caller
 * must set the database, and normally the holder, before execute. doInBackground reads "url" from
 * the first Bundle and reuses a stored MediaSqlManager entry when there is one. Otherwise it
 * downloads the link, picks a MediaTypeDownload by the response's MIME type and stores the outcome
 * so the link is not fetched again. onPostExecute makes the adapter redraw, so rows can find the
 * bitmap in ThumbnailCache.
 */
package com.selrilor.adapter.message.view;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.selrilor.adapter.message.ListAdapterMessageMedia;
import com.selrilor.entity.MimeTypeEntity;
import com.selrilor.sql.MediaSqlManager;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.entity.ContentType;

public class AsyncMediaDownload extends AsyncTask<Bundle, Integer, String> {

	private MediaSqlManager database;
	private MediaTypeDownload downloader = null;
	protected ViewItemList.OnUpdateListener<MimeTypeEntity> listener;
	private Context context;
	private ListAdapterMessageMedia adapter;
	protected ViewMediaItemList.ViewHolderMedia holder;

	public AsyncMediaDownload(Context context, ListAdapterMessageMedia adapter) {
		this.context = context;
		this.adapter = adapter;
	}

	public void setOnUpdateListener(ViewItemList.OnUpdateListener<MimeTypeEntity> listener) {
		this.listener = listener;
	}

	public void setDatabase(MediaSqlManager database) {
		this.database = database;
	}

	public void setTagHolder(Object tagHolder) {
		holder = (ViewMediaItemList.ViewHolderMedia) tagHolder;
	}

	@Override
	protected String doInBackground(Bundle... arguments) {
		String path = null;
		Bundle bundle = arguments[0];
		String url = bundle.getString("url");
		MimeTypeEntity mimeTypeMedia = database.getPath(url);
		// A stored entry with a path is reloaded from disk. One without a path records an earlier
		// failure or an unsupported type, so the link is only marked as not found. A path with no
		// factory does nothing.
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
				URL urlPath = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) urlPath.openConnection();
				conn.setDoInput(true);
				conn.connect();
				// Parameters are dropped, so a header of "image/jpeg; charset=binary" keys the
				// factory map as "image/jpeg".
				ContentType contentType = ContentType.parse(conn.getContentType());
				InputStream is = conn.getInputStream();
				MediaTypeFactory factory = FactoryMediaTypeDownloader.build(contentType.getMimeType());
				if (factory != null) {
					downloader = factory.create(holder, url, contentType.getMimeType());
					mimeTypeMedia = downloader.download(is, context);
					is.close();
				} else {
					mimeTypeMedia = new MimeTypeEntity();
					mimeTypeMedia.path = null;
					mimeTypeMedia.mimeType = contentType.getMimeType();
					mimeTypeMedia.url = url;
					is.close();
				}
				database.addMedia(url, mimeTypeMedia.path, mimeTypeMedia.mimeType);
			} catch (Throwable e) {
				// HttpURLConnection raises FileNotFoundException for error statuses such as 404.
				// Only then is a null entry stored; other failures, a null result from download
				// among them, are tried again on a later run.
				if (e instanceof FileNotFoundException) {
					database.addMedia(url, null, null);
				}
				ThumbnailCache.getInstance().addNotFound(url);
				e.printStackTrace();
			}
		}
		// Yields the stored or downloaded file path, or null when nothing was saved.
		if (mimeTypeMedia != null && mimeTypeMedia.path != null) {
			path = mimeTypeMedia.path;
		}
		return path;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		adapter.notifyDataSetChanged();
	}

	public MediaSqlManager getDatabase() {
		return database;
	}

	public Context getContext() {
		return context;
	}

	public ListAdapterMessageMedia getAdapter() {
		return adapter;
	}
}
