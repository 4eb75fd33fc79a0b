/*
 * Media rows for YouTube links. They reuse the parent's view holders and text binding but read
 * thumbnails from the ThumbnailCache singleton and fetch missing ones with AsyncYoutubeDownloader,
 * once per URL. There is no not-found state here: until a thumbnail exists, the progress bar
 * stays. The intent opens the link itself.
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

/**
 * ViewYoutubeItemList.
 */
public class ViewYoutubeItemList extends ViewMediaItemList {

    /**
     * @param adapter
     * @param layoutLeft
     * @param layoutRight
     */
    public ViewYoutubeItemList(final ListAdapterMessageMedia adapter, final int layoutLeft,
            final int layoutRight) {
        super(adapter, layoutLeft, layoutRight);
    }

    /**
     * This is a separate URL set from the parent's private one, so YouTube downloads are tracked
     * on their own.
     */
    private Map<String, Boolean> execute = new HashMap<String, Boolean>();

    @Override
    protected void setHolder(final ViewHolderMedia viewHolder, final String msg) {
        final Bitmap bitmap = (ThumbnailCache.getInstance().getBitmap(msg));
        // Every miss shows the progress bar; a download starts only if this URL is not yet in
        // execute.
        if (bitmap == null) {
            viewHolder.imageViewThumbnail.setVisibility(View.GONE);
            viewHolder.urlTextView.setVisibility(View.GONE);
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            /**
             * download thumbnail
             */
            final Bundle bundle = new Bundle();
            bundle.putString("url", msg);
            if (!execute.containsKey(msg)) {
                execute.put(msg, true);
                final AsyncMediaDownload down = new AsyncYoutubeDownloader(getAdapter()
                        .getContext(), getAdapter());
                down.setTagHolder(viewHolder);
                down.setOnUpdateListener(getUpdateMediaType());
                down.setDatabase(getMediaManager());
                down.execute(bundle);
            }
        } else {
            viewHolder.imageViewThumbnail.setVisibility(View.VISIBLE);
            viewHolder.urlTextView.setVisibility(View.GONE);
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.imageViewThumbnail.setImageBitmap(bitmap);
            if (!getAdapter().getMapIntents().containsKey(msg)) {
                getAdapter().getMapIntents().put(msg, buildIntent(msg));
            }
        }
    }

    @Override
    public Intent buildIntent(String url) {
        // Opens the message URL directly with ACTION_VIEW, without asking the media manager.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}
