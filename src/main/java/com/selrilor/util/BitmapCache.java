/*
 * Process-wide registry of bitmaps so they can all be recycled at once. register adds each
 * distinct bitmap a single time under the lock, and recycled recycles every entry not already
 * recycled and then empties the list. While the cache is disabled both calls return at once, and
 * entries registered earlier stay in the list.
 */
package com.selrilor.util;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class BitmapCache {
	private static volatile boolean enabled = true;
	private static List<Bitmap> bitmaps = new ArrayList<Bitmap>();
	private static Object lock = new Object();

	public static void register(Bitmap bitmap) {
		if (enabled == false)
			return;
		synchronized (lock) {
			if (bitmaps.contains(bitmap) == false) {
				bitmaps.add(bitmap);
			}
		}
	}

	public static void recycled() {
		if (enabled == false) {
			return;
		}
		synchronized (lock) {
			for (Bitmap b : bitmaps) {
				if (b != null && b.isRecycled() == false) {
					b.recycle();
				}
			}
			bitmaps.clear();
		}
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean enabled) {
		BitmapCache.enabled = enabled;
	}

}
