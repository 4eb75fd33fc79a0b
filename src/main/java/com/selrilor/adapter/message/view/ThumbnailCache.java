package com.selrilor.adapter.message.view;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.HashSet;
import java.util.Set;

/**
 * Thumbnails of the links shown in the chat, by url, and the urls that have none. Downloads add
 * from their threads while the list reads on the UI thread, so every access is synchronized.
 * The least recently used thumbnails leave the cache past a byte budget; they are not recycled,
 * since a view may still show them.
 */
public class ThumbnailCache {

	private static final ThumbnailCache INSTANCE = new ThumbnailCache();

	private final LruCache<String, Bitmap> bitmaps;
	private final Set<String> notFound = new HashSet<String>();

	private ThumbnailCache() {
		int budget = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
		bitmaps = new LruCache<String, Bitmap>(budget) {
			@Override
			protected int sizeOf(String url, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	public static ThumbnailCache getInstance() {
		return INSTANCE;
	}

	public synchronized Bitmap getBitmap(String url) {
		return bitmaps.get(url);
	}

	public synchronized boolean isNotFound(String url) {
		return notFound.contains(url);
	}

	public synchronized void addNotFound(String url) {
		notFound.add(url);
	}

	/** A null bitmap marks the url as having no thumbnail. */
	public synchronized void add(String url, Bitmap bitmap) {
		if (bitmap == null) {
			notFound.add(url);
		} else {
			notFound.remove(url);
			bitmaps.put(url, bitmap);
		}
	}

	public synchronized void clear() {
		bitmaps.evictAll();
		notFound.clear();
	}
}
