/*
 * Runnable that asks the shared AvatarManager to release the avatar held for one user. The manager
 * is fetched once, at construction, from the application-wide SimpleChatApplication instance.
 */
package com.selrilor.asyncimg;

import android.content.Context;

import com.selrilor.SimpleChatApplication;
import com.selrilor.application.AvatarManager;
import com.selrilor.entity.User;

public class ImageReleaser implements Runnable{
	private User user;
	private AvatarManager avatarManager;

	
	public ImageReleaser(Context context, User user) {
		this.user = user;
		SimpleChatApplication simpleApp= SimpleChatApplication.getInstance(context.getApplicationContext());
		avatarManager = simpleApp.getAvatarManager();
	}

	@Override
	public void run() {
		avatarManager.release(user, true);
	}
	

}
