/*
 * Asks Facebook for the account's unread notification count, saves it in the default shared
 * preferences and hands it to the app's handlers. This happens once when run as a command, or
 * every five minutes on its own thread.
 */
package com.selrilor.feature;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selrilor.SimpleChatApplication;

/**
 * Counts the account's unread Facebook notifications, stores the count under "update_notify" and
 * notifies "update_notification".
 */
public class AsyncLoaderNotification extends AsyncLoaderTask {

	/**
	 * 5 × 60 × 1000 = 300000 ms between loads when the task runs automatically.
	 */
	private static final long PERIOD = 5 * 60 * 1000;

	private final Context context;
	private final String accessToken;

	public AsyncLoaderNotification(Context context, String accessToken) {
		super(PERIOD);
		this.context = context.getApplicationContext();
		this.accessToken = accessToken;
	}

	@Override
	protected void load() {
		int unread = FacebookFunction.getUnreadNotifications(accessToken);
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.putInt("update_notify", unread);
		edit.commit();
		SimpleChatApplication.getInstance(context).getHandlerManager().notifyHandler("update_notification", unread);
	}
}
