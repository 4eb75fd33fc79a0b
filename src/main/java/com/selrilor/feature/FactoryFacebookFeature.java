/*
 * Builds a NotificationFbManager from the application's handler manager and resets the
 * "notify_download" preference to false in create. build returns that instance, and release closes
 * it if one was made.
 */
package com.selrilor.feature;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selrilor.SimpleChatApplication;
import com.selrilor.application.Factory;

public class FactoryFacebookFeature implements Factory {
	private NotificationFbManager notificationFbManager;

	@Override
	public Object build(String type) {
		// type is ignored; the result is null until create has run.
		return this.notificationFbManager;
	}

	@Override
	public void create(Context context) {
		this.notificationFbManager = null;
		SimpleChatApplication application = SimpleChatApplication.getInstance(context.getApplicationContext());
		notificationFbManager = new NotificationFbManager(application.getHandlerManager());
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("notify_download", false);
		// commit writes the preference synchronously before create returns.
		edit.commit();
	}

	@Override
	public void release() {
		if(this.notificationFbManager!=null)
			this.notificationFbManager.close();
	}
}
