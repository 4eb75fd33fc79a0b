/*
 * Base for runnables that draw an avatar, holding the AvatarManager that subclasses set in their
 * constructors and read in run().
 */
package com.selrilor.asyncimg;

import com.selrilor.application.AvatarManager;

public abstract class Displayer implements Runnable {
	private AvatarManager avatarManager;

	public AvatarManager getAvatarManager() {
		return avatarManager;
	}

	public void setAvatarManager(AvatarManager avatarManager) {
		this.avatarManager = avatarManager;
	}
	

}
