/*
 * Binds location messages. A row shows the cached map thumbnail when ThumbnailCache has one.
 * Otherwise it shows a progress bar and starts an AsyncLocationDownload, whose completion
 * refreshes the adapter so this binding runs again and finds the bitmap.
 */
package com.selrilor.adapter.message.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.selrilor.adapter.message.ListAdapterMessageMedia;

import java.util.HashMap;
import java.util.Map;

public class ViewLocationItemList extends ViewMediaItemList {

	public ViewLocationItemList(ListAdapterMessageMedia adapter, int layoutLeft, int layoutRight) {
		super(adapter, layoutLeft, layoutRight);
	}

	/**
	 * Holds the links that already have a download started by this instance. Entries are never
	 * removed, so a failed download is not started again while this object lives.
	 */
	private Map<String, Boolean> execute = new HashMap<String, Boolean>();

	@Override
	protected void setHolder(ViewMediaItemList.ViewHolderMedia holder, String cacheKey) {
		Bitmap value = ThumbnailCache.getInstance().getBitmap(cacheKey);
		if (value == null) {
			holder.imageViewThumbnail.setVisibility(View.GONE);
			holder.urlTextView.setVisibility(View.GONE);
			holder.progressBar.setVisibility(View.VISIBLE);

			Bundle bundle = new Bundle();
			bundle.putString("url", cacheKey);
			if (!execute.containsKey(cacheKey)) {
				execute.put(cacheKey, true);
				AsyncMediaDownload async = new AsyncLocationDownload(getAdapter().getContext(), getAdapter());
				async.setTagHolder(holder);
				async.setOnUpdateListener(getUpdateMediaType());
				async.setDatabase(getMediaManager());
				async.execute(bundle);
			}
		} else {
			holder.imageViewThumbnail.setVisibility(View.VISIBLE);
			holder.urlTextView.setVisibility(View.GONE);
			holder.progressBar.setVisibility(View.GONE);
			holder.imageViewThumbnail.setImageBitmap(value);

			// Registers the view intent for the link once, the first time its thumbnail is shown.
			if (!getAdapter().getMapIntents().containsKey(cacheKey)) {
				getAdapter().getMapIntents().put(cacheKey, buildIntent(cacheKey));
			}
		}
	}

	@Override
	public Intent buildIntent(String cacheKey) {
		return cacheKey == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(cacheKey));
	}
}
