package com.selrilor.feature;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import com.selrilor.application.HandlerManager;
import com.selrilor.application.Queue;
import com.selrilor.util.BitmapUtil;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Downloads the photos of the notifications' senders on its own thread, one at a time, and keeps
 * them by uid. After each photo it notifies "update_photo_notify" so the list redraws.
 */
public class CachePhoto extends Thread {

	private static final long TIMEOUT = 7000L;

	private final HandlerManager handlerManager;
	/** How many times a download is tried before the photo is given up. */
	private final int attempts;
	private final Queue<Pair<URL, String>> requests = new Queue<Pair<URL, String>>();
	private final Map<String, Bitmap> photos = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private final Set<String> requested = Collections.synchronizedSet(new HashSet<String>());

	public CachePhoto(HandlerManager handlerManager, int attempts) {
		this.handlerManager = handlerManager;
		this.attempts = attempts;
		setDaemon(true);
	}

	/** True when the uid's photo is stored or already asked for. */
	public boolean contains(String uid) {
		return requested.contains(uid);
	}

	public void load(URL url, String uid) {
		if (requested.add(uid)) requests.push(new Pair<URL, String>(url, uid));
	}

	public Bitmap get(String uid) {
		return photos.get(uid);
	}

	@Override
	public void run() {
		try {
			while (true) {
				Pair<URL, String> request = requests.pop();
				for (int attempt = 0; attempt < attempts; attempt++) {
					try {
						byte[] bytes = BitmapUtil.loadHttpImageBytes(request.first.toString(), TIMEOUT);
						Bitmap photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
						if (photo != null) {
							photos.put(request.second, photo);
							handlerManager.notifyHandler("update_photo_notify", "");
						}
						break;
					} catch (InterruptedException e) {
						throw e;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (InterruptedException e) {
			// Interrupted: the thread ends.
		}
	}
}
