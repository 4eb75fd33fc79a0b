/*
 * Wraps one XMPP connection and mirrors it into the EntityManager. Callers connect, then log in,
 * which attaches the roster listener and sets available presence. They then refresh presence,
 * which loads every roster entry into the store and only afterwards attaches the chat listener for
 * incoming messages. Outgoing messages are stored locally as sent-by-me. If own-message replies
 * are enabled, a custom IQ provider also stores messages sent from elsewhere and skips the
 * server's copy of the last message sent here, with `previous` shared under `lock`. The
 * VCardLoader receives the same connection in the constructor.
 */
package com.selrilor.application;

import android.os.RemoteException;
import android.text.TextUtils;

import com.selrilor.entity.EntityManager;
import com.selrilor.entity.MessageFb;
import com.selrilor.entity.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.packet.VCard;
import org.xmlpull.v1.XmlPullParser;

public class XMPPConnectionWrapper {

	private EntityManager entityManager;

	private XMPPConnection connection;

	private RosterListener rosterListener;

	private VCardLoader vCardLoader;

	/**
	 * Passed to login as the third argument.
	 */
	private String loginExtension = "Simple Chat";

	private ChatManagerListener messageListener;

	private MessageFb previous = null;

	/**
	 * Guards `previous`, which is written by the sending thread and read by the IQ provider during
	 * packet parsing.
	 */
	private Object lock;

	private OwnIQMessage ownProvider = null;

	public XMPPConnectionWrapper(EntityManager entityManager,
			XMPPConnection connection, VCardLoader vCard) {
		this.entityManager = entityManager;
		this.connection = connection;
		this.vCardLoader = vCard;
		rosterListener = new FacebookRosterListener();
		messageListener = new FacebookMessageListener();
		vCardLoader.setConnection(connection);
		lock = new Object();
	}

	/**
	 * Enabling builds a fresh provider and replaces any registered one for the "own-message"
	 * element in that namespace. Disabling releases the current provider and unregisters the
	 * element.
	 */
	public synchronized void setReplyOwnMessage(boolean replyOwnMessage) {

		if (replyOwnMessage) {
			ownProvider = new OwnIQMessage(entityManager);
			ProviderManager.getInstance().removeIQProvider("own-message",
					"http://www.facebook.com/xmpp/messages");
			ProviderManager.getInstance().addIQProvider("own-message",
					"http://www.facebook.com/xmpp/messages", ownProvider);

		} else {
			if (ownProvider != null) {
				ownProvider.release();
			}
			ProviderManager.getInstance().removeIQProvider("own-message",
					"http://www.facebook.com/xmpp/messages");
		}
	}

	/**
	 * Connects only if not yet connected. Any exception is printed and reported as false, so an
	 * existing connection returns true.
	 */
	public boolean connect() {
		boolean result = true;
		try {
			if (!connection.isConnected()) {
				connection.connect();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;

		}

		return result;
	}

	/**
	 * Fetches the account's own vCard. If that throws, the loader is asked directly to load the
	 * account, because a User marked as me sends loadCard down its account branch. Returns false
	 * when the connection is not authenticated.
	 */
	public synchronized boolean loadData() {
		boolean result = true;
		if (connection.isAuthenticated()) {

			String user = XmppUtil.normalize(connection.getUser());

			User us = new User(user);
			us.setOnline(true);
			us.setMe(true);

			try {
				getMe(connection.getUser());

			} catch (Exception e) {
				e.printStackTrace();
				vCardLoader.loadCard(us, true, 0, false);
			}

		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Loads the vCard for uid over the connection. An XMPPException propagates to the caller.
	 */
	protected VCard getMe(String uid) throws XMPPException {
		VCard userEgo = new VCard();
		userEgo.setType(IQ.Type.SET);
		userEgo.load(connection, uid);

		return userEgo;

	}

	/**
	 * Returns false when there is no connection yet. If the connection is already authenticated it
	 * returns true and leaves listeners and presence as they are. A login error whose message
	 * mentions "server" or "503", or an IllegalStateException, is raised as RemoteException for
	 * the caller to treat as a server fault. Other login errors give false.
	 */
	public boolean login(String username, String password)
			throws RemoteException {
		boolean result = true;
		try {
			if (!connection.isAuthenticated()) {
				if (!connection.isConnected()) {
					result = false;
				} else {
					connection
							.login(username, password, getLoginExtension());
					connection.getRoster().addRosterListener(rosterListener);
					// Sets available status with priority 128 right after login.
					XmppUtil.changeStatusAndPriority(Status.AVAILABLE, 128, connection);
				}
			}

		} catch (XMPPException th) {
			th.printStackTrace();
			String message = th.getMessage();
			if (message.contains("server") || message.contains("503")) {
				throw new RemoteException();
			} else {
				result = false;
			}

		} catch (IllegalStateException iex) {
			iex.printStackTrace();
			throw new RemoteException();
		}

		return result;

	}

	public void close() {

		try {
			if (connection != null) {
				// Presence and listener teardown only happen while authenticated. The IQ provider
				// is released even if these steps throw.
				if (connection.isAuthenticated()) {
					XmppUtil.sendUnavailable(connection);
					connection.getRoster().removeRosterListener(rosterListener);
					connection.getChatManager().removeChatListener(
							messageListener);
				}
				if (connection.isConnected()) {
					connection = null;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (ownProvider != null) {
			ownProvider.release();
		}

	}

	public void sendMessageComposing(String uid) throws IOException,
			NullPointerException {
		Message packet = new Message();
		packet.addExtension(new MessagePacketComposing());
		packet.setTo(uid);
		connection.sendPacket(packet);
	}

	public String getLoginExtension() {
		return loginExtension;
	}

	public void setLoginExtension(String loginExtension) {
		this.loginExtension = loginExtension;
	}

	public void registerConnectionListener(ConnectionListener listener) {
		connection.addConnectionListener(listener);
	}

	public void removeConnectionListener(ConnectionListener listener) {
		connection.removeConnectionListener(listener);
	}

	/**
	 * Store notifications are switched off during the bulk update, and the finally block switches
	 * them back on even on the early return or an exception. An empty roster is reloaded once more
	 * before giving up with false.
	 */
	public boolean refreshPresence(boolean loadata) {

		boolean result = false;
		try {

			entityManager.setNotify(false);

			if (loadata) {

				loadData();
			}
			Roster roster = connection.getRoster();
			roster.reload();

			Collection<RosterEntry> entries = roster.getEntries();

			if (entries.size() == 0) {
				roster.reload();
				entries = roster.getEntries();
			}

			if (entries.size() == 0) {
				return false;
			}

			for (RosterEntry entry : entries) {
				Presence presence = roster.getPresence(entry.getUser());
				User user = new User(presence.getFrom());
				user.setFullName(entry.getName());
				user.setAway(presence.isAway());
				user.setOnline(presence.isAvailable());
				user.setHashAvatar(XmppUtil.getHashAvatar(presence));
				// Replaces the hash just read from presence with the one the avatar manager holds.
				vCardLoader.updateHashAvatar(user);

				entityManager.update(user, getGroup(entry, user));

			}

			entityManager.setNotify(true);
			// The message listener is attached only after a full roster pass succeeds.
			connection.getChatManager().addChatListener(messageListener);
			result = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			entityManager.setNotify(true);
		}
		return result;
	}

	/**
	 * Returns the entry's group names in roster order, or an empty list if it has none.
	 */
	private ArrayList<String> getGroup(RosterEntry entry, User user) {
		Collection<RosterGroup> groups = entry.getGroups();

		ArrayList<String> list = new ArrayList<String>();
		for (RosterGroup group : groups) {
			list.add(group.getName());
		}

		return list;
	}

	public void sendMessageToChat(String uid, String msg) throws IOException,
			NullPointerException {

		// The local record is stored only after sendPacket returns, so a send that throws leaves
		// nothing stored and `previous` unchanged.
		MessageFb fbMsg = new MessageFb(msg, new Date());
		fbMsg.setMe(true);
		fbMsg.setSend(true);
		fbMsg.setUid(uid);

		connection.sendPacket(createMessage(uid, msg));
		entityManager.addMessage(fbMsg);
		// The server's own-message echo of this message is then skipped.
		synchronized (lock) {
			previous = fbMsg;
		}

	}

	/**
	 * Marks the message with the active chat state, which is the extension processMessage looks
	 * for on incoming messages.
	 */
	protected Message createMessage(String uid, String msg) {
		Message msgP = new Message();
		msgP.setBody(msg);
		msgP.addExtension(new ChatStateExtension(ChatState.active));
		msgP.setTo(uid);
		msgP.setFrom(connection.getUser());
		return msgP;
	}

	protected class FacebookMessageListener implements ChatManagerListener,
			MessageListener {

		@Override
		public void chatCreated(Chat chat, boolean flag) {
			if (!flag) {
				chat.addMessageListener(this);
			} else {
				chat.removeMessageListener(this);
			}

		}

		@Override
		public void processMessage(Chat chat, Message msg) {

			Collection<PacketExtension> exts = msg.getExtensions();
			MessageFb msgFb;

			// Each message is stored once per "active" or "composing" extension it carries.
			// Messages with neither are not stored.
			for (PacketExtension packetExtension : exts) {

				if (packetExtension.getElementName().equals("active")) {
					msgFb = new MessageFb(msg.getBody(), new Date());
					msgFb.setUid(msg.getFrom());
					entityManager.addMessage(msgFb);
				} else if (packetExtension.getElementName()
						.equals("composing")) {
					msgFb = new MessageFb(msg.getBody(), new Date());
					msgFb.setUid(msg.getFrom());
					msgFb.setComposing(true);
					entityManager.addMessage(msgFb);

				}
			}

		}

	}

	protected class FacebookRosterListener extends RosterAdapter {

		/**
		 * An update happens only when the user is unknown, offline, now unavailable, has gone
		 * away or come back, or has a changed name or avatar hash.
		 */
		public void presenceChanged(Presence presence) {

			// Builds a fresh User from this presence and compares it with the stored one.
			Roster roster = connection.getRoster();
			RosterEntry entry = roster.getEntry(presence.getFrom());
			User user = new User(presence.getFrom());
			User us = entityManager.getUser(presence.getFrom());

			if (us == null || !us.isOnline() || !presence.isAvailable() || us.isAway() != presence.isAway()
					|| !entry.getName().equals(us.getFullName())
					|| !TextUtils.equals(us.getHashAvatar(), XmppUtil.getHashAvatar(presence))) {

				// A non-empty stored name wins over the roster name.
				if (us != null && us.getFullName() != null
						&& us.getFullName().length() > 0) {
					user.setFullName(us.getFullName());
				} else {
					user.setFullName(entry.getName());
				}

				user.setAway(presence.isAway());
				user.setOnline(presence.isAvailable());
				user.setHashAvatar(XmppUtil.getHashAvatar(presence));

				// For a known user, a forced vCard reload is queued, the unread count is kept, and
				// a stored hash overrides the one in the presence.
				if(us != null ){
				vCardLoader.forceAsyncLoadCard(us, true);
				user.setCountMsgNotRead(us.getCountMsgNotRead());

				if (us.getHashAvatar() != null) {
					user.setHashAvatar(us.getHashAvatar());
				}
				}
				entityManager.update(user, getGroup(entry, user));
			}

		}
	}

	private class OwnIQMessage implements IQProvider {

		private EntityManager manager;

		public OwnIQMessage(EntityManager manager) {
			this.manager = manager;
		}

		/**
		 * Drops the reference to the entity manager.
		 */
		public void release() {
			manager = null;
		}

		/**
		 * Reads the recipient from the first attribute, then moves two parser events ahead to the
		 * text node, which is taken as the message body. A copy matching the last message sent
		 * here in both recipient and body is skipped. Anything else is stored as sent by the
		 * account. Every error is swallowed, and the method returns null in all cases.
		 */
		public synchronized IQ parseIQ(XmlPullParser pullParser)
				throws Exception {
			try {

				String to = pullParser.getAttributeValue(0);
				pullParser.next();
				pullParser.next();
				String msg = pullParser.getText();

				synchronized (lock) {

					if (previous != null) {
						if (to.equals(previous.getUid())
								&& msg.equals(previous.getMsg())) {
							return null;
						}
					}
				}

				MessageFb fbMsg = new MessageFb(msg, new Date());
				fbMsg.setMe(true);
				fbMsg.setSend(true);
				fbMsg.setUid(to);
				manager.addMessage(fbMsg);

			} catch (Throwable e) {

			}
			return null;

		}

	}
}
