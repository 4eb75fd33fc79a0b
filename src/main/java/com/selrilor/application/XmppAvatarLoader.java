/*
 * Loads avatars through the XMPP vCard protocol for VCardLoader. With account set, it fetches the
 * account's own card, marks the user as online and as the account, copies the card's FN field and
 * avatar into the store, and records the account. Otherwise it fetches the contact's card and
 * caches its avatar under its hash. Exceptions propagate, so VCardLoader can retry.
 */
package com.selrilor.application;

import com.selrilor.entity.EntityManager;
import com.selrilor.entity.User;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.packet.VCard;

public class XmppAvatarLoader implements AvatarLoader {

	@Override
	public void loadAvatar(User user, AvatarManager avatarManager,
			EntityManager chatManager, XMPPConnection connection,
			boolean account) throws Exception {
		if (account) {
			VCard card = getMe(user.getUid(), connection);
			user.setOnline(true);
			user.setMe(true);

			if (card != null) {
				user.setFullName(card.getField("FN"));
				chatManager.setAvatarAccount(card.getAvatar());
			}
			chatManager.setAccount(user);
		} else {
			VCard vcard = new VCard();
			vcard.load(connection, user.getUid());

			// A card without a hash is cached under the key "unknown", and the entity store's hash
			// is left unchanged in that case.
			if (vcard.getAvatarHash() == null) {
				avatarManager.addBitmap(user.getUid(), "unknown",
						vcard.getAvatar());
				user.setHashAvatar("unknown");
			} else {
				user.setHashAvatar(vcard.getAvatarHash());
				avatarManager.addBitmap(user.getUid(), vcard.getAvatarHash(),
						vcard.getAvatar());
				chatManager.updateHashAvatar(user.getUid(),
						user.getHashAvatar());

			}

		}

	}

	/**
	 * Loads the vCard for uid over the given connection. An XMPPException propagates to the
	 * caller.
	 */
	protected VCard getMe(String uid, XMPPConnection connection)
			throws XMPPException {
		VCard userEgo = new VCard();
		userEgo.setType(IQ.Type.SET);
		userEgo.load(connection, uid);

		return userEgo;

	}

}
