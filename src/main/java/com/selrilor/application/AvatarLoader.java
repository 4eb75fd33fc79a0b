/*
 * Contract for loading a user's avatar over an XMPP connection into an avatar store, with a force
 * flag passed through.
 */
package com.selrilor.application;

import com.selrilor.entity.EntityManager;
import com.selrilor.entity.User;

import org.jivesoftware.smack.XMPPConnection;

public interface AvatarLoader {	
	public void loadAvatar(User user, AvatarManager db, EntityManager em, XMPPConnection connection, boolean force) throws Exception;
}
