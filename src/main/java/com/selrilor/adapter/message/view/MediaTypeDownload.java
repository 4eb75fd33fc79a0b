/*
 * Base for per-type thumbnail handlers, made per link by a MediaTypeFactory with the row holder,
 * link and MIME type. download turns a fetched stream into a MimeTypeEntity for storage. load
 * rebuilds the thumbnail from a stored entity. onPost shows it in the holder, and buildIntent
 * gives an Intent or null.
 */
package com.selrilor.adapter.message.view;

import android.content.Context;
import android.content.Intent;

import com.selrilor.entity.MimeTypeEntity;

import java.io.InputStream;

public abstract class MediaTypeDownload {

	private ViewMediaItemList.ViewHolderMedia holder;
	private String url;
	private String mimeType;

	public MediaTypeDownload(ViewMediaItemList.ViewHolderMedia holder, String url, String mimeType) {
		this.holder = holder;
		this.url = url;
		this.mimeType = mimeType;
	}

	public ViewMediaItemList.ViewHolderMedia getHolder() {
		return holder;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getUrl() {
		return url;
	}

	public abstract void onPost();

	public abstract MimeTypeEntity download(InputStream inputStream, Context context);

	public abstract void load(Context context, MimeTypeEntity mimeTypeMedia);

	public abstract Intent buildIntent(String uri);
}
