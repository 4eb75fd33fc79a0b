/*
 * Keeps the notifications received so far, keyed by their id, asks a photo cache for each sender's
 * picture, and tells the handler layer about every addition. addList and add write into the shared
 * map and then post a message to HandlerManager, getList copies the stored values out, and close
 * empties the map. Every method that touches the map is synchronized on the instance, so a batch
 * insert and a read never interleave.
 */
package com.selrilor.feature;

import android.annotation.SuppressLint;

import com.selrilor.application.HandlerManager;

import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class NotificationFbManager  {
	/** Where the senders' photos come from; a setting, so that a run can point it elsewhere. */
	public static String pictureUrl = "http://graph.facebook.com/";
	private HandlerManager handlerManager;
	private Map<Integer,NotificationFb> notifications;
	private CachePhoto cachePhoto;
	@SuppressLint("UseSparseArrays")
	public NotificationFbManager(HandlerManager handlerApp) {
		super();
		this.handlerManager = handlerApp;
		notifications = new HashMap<Integer ,NotificationFb>();
		// The photo cache is created and started here, once, so it is ready before the first batch
		// asks it to load anything.
		this.cachePhoto = new CachePhoto(handlerApp,2);
		this.cachePhoto.start();
	}
	 
	public synchronized void  addList(LinkedList<NotificationFb> received) {
		NotificationFb[] array = new NotificationFb[received.size()];
		int i = 0;
		for (NotificationFb n : received) {
			array[i] = n;
			try {
				// A picture load is requested only for users the cache does not report as present;
				// any failure is printed and the notification is still stored and reported.
				if(!cachePhoto.contains(n.getUserUid())) {
					cachePhoto.load(new URL(pictureUrl + n.getUserUid() + "/picture" ), n.getUserUid());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A repeated id replaces the earlier entry in the map, but the array sent below still
			// holds every received item in arrival order.
			notifications.put(n.getId(), n);
			i++;
		}
   		handlerManager.notifyHandler("update_list_notification", array);
	}
	
	public synchronized void  add(NotificationFb n) {
		notifications.put(n.getId(), n);
		handlerManager.notifyHandler("update_notification", n);
	}
	
	/**
	 * Returns a fresh list, so callers can iterate it without holding the lock; its order follows
	 * the HashMap, not arrival order.
	 */
	public synchronized List<NotificationFb> getList() {
		List<NotificationFb> list = new LinkedList<NotificationFb>();
		Collection<NotificationFb> coll = notifications.values();
		
		for (NotificationFb n : coll) {
			list.add(n);
		}
		return list;
	}
	
	public CachePhoto getCachePhoto() {
		return cachePhoto;
	}

	public synchronized void close() {
		if(notifications != null) notifications.clear();
	}
}
