/*
 * Loads a user's picture through FacebookFunction.getIcon and hashes it with SHA-1 as hex. The
 * bytes are stored in the avatar manager under the user's jid and hash, and the hash is recorded
 * on the user and in the entity manager.
 */
package com.selrilor.feature;

import com.selrilor.application.AvatarLoader;
import com.selrilor.application.AvatarManager;
import com.selrilor.entity.EntityManager;
import com.selrilor.entity.User;
import com.selrilor.util.AppUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.StringUtils;

public class GraphAvatarLoader implements AvatarLoader {
	
	@Override
	public void loadAvatar(User user, AvatarManager avatarManager,
			EntityManager chatManager, XMPPConnection connection,boolean isDefault)throws Exception {
		String uid = AppUtil.getUidFacebook(user.getUid());
		// A failed download gives null bytes and a null hash, and both are still passed on.
		byte[] b = GraphAvatarLoader.getIcon(uid);
		String hash = getAvatarHash(b);
		avatarManager.addBitmap(user.getUid(), hash, b);
		user.setHashAvatar(hash);
		chatManager.updateHashAvatar(user.getUid(),
				user.getHashAvatar());
	}
	
	public String getAvatarHash(byte[] bytes) {
		String hash = null;
		if (bytes != null) {
			MessageDigest digest;
			try {
				digest = MessageDigest.getInstance("SHA-1");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				return hash;
			}
			digest.update(bytes);
			// The 20-byte digest becomes a 40-character hex string.
			hash = StringUtils.encodeHex(digest.digest());
		}
		return hash;
	}


	public static byte[] getIcon(String uid) {
		return FacebookFunction.getIcon(uid, 1);
	}
}
