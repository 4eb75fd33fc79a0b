/*
 * Builds a map thumbnail for a location link in a message, on a background thread. A stored
 * MediaSqlManager entry for the link is reloaded into ThumbnailCache, or marked as not found when
 * it has no file. Otherwise the coordinates are read from the link, a static map image centred on
 * them is fetched and saved through the "image/map" downloader, and the result is stored. The
 * adapter is then refreshed.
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

public class AsyncLocationDownload extends AsyncMediaDownload {

	/** The static-map service; a setting, so that a run can point it elsewhere. */
	public static String mapsUrl = "http://maps.googleapis.com/";

	/**
	 * These fields belong to this class alone; doInBackground fills them from the base class
	 * getters before using them.
	 */
	private MediaSqlManager database;
	private MediaTypeDownload downloader = null;
	private Context context;

	public AsyncLocationDownload(Context context, ListAdapterMessageMedia adapter) {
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
			// The link carries its point in the q query parameter as "latitude,longitude", e.g.
			// q=40.4,-3.7 gives latitude 40.4 and longitude -3.7; a missing q or a value without a
			// comma throws and ends in the catch.
			Uri uri = Uri.parse(url);
			String q = uri.getQueryParameter("q");
			try {
				String[] array = q.split(",");
				double latitude = Double.parseDouble(array[0]);
				double longitude = Double.parseDouble(array[1]);
				// %7C is the percent-encoded bar between the marker colour and its position, so
				// the marker sits on the map centre.
				String markers = new StringBuilder("&markers=color:red%7C").append(latitude).append(",").append(longitude).toString();
				String urlPath = new StringBuilder(mapsUrl + "maps/api/staticmap?center=").append(latitude).append(",").append(longitude)
						.append(markers).append("&zoom=11&size=200x200&sensor=false").toString();
				HttpURLConnection conn = (HttpURLConnection) new URL(urlPath).openConnection();
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				MediaTypeFactory factory = FactoryMediaTypeDownloader.build("image/map");
				if (factory != null) {
					downloader = factory.create(holder, url, "image/map");
					mimeTypeMedia = downloader.download(is, context);
					is.close();
				} else {
					mimeTypeMedia = new MimeTypeEntity();
					mimeTypeMedia.path = null;
					mimeTypeMedia.mimeType = "image/map";
					mimeTypeMedia.url = url;
				}
				database.addMedia(url, mimeTypeMedia.path, mimeTypeMedia.mimeType);
			} catch (Throwable e) {
				// Unlike the base class, this catch does not mark the link as not found in
				// ThumbnailCache, and only a FileNotFoundException leaves a stored entry.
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
