/*
 * Loads contact and account vCard avatars in the background. A load request is recorded by uid and
 * pushed onto a queue. A daemon dispatcher thread pops requests and starts one UserLoader thread
 * for each, and every UserLoader calls loadCard, which hands the work to the current AvatarLoader.
 * A failure while the connection is still authenticated is re-queued with a random delay. The
 * constructor registers this loader with the AvatarManager and starts the dispatcher, and
 * setConnection must supply the connection before loads that use it run.
 */
package com.selrilor.application;

import android.util.Log;

import com.selrilor.entity.EntityManager;
import com.selrilor.entity.User;
import com.selrilor.feature.GraphAvatarLoader;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;

public class VCardLoader {

	private EntityManager chatManager = null;

	private XMPPConnection connection = null;

	private ThreadLoader threadLoader = null;

	private AvatarLoader avatarLoader = null;

	private Queue<UserLoader> queue = null;

	private AvatarManager avatarManager = null;

	private HandlerManager manager;

	/**
	 * Holds the uids that have a pending request, so a second request for the same uid is dropped
	 * until loadCard removes the uid.
	 */
	private Map<String, String> userInQueue;

	public VCardLoader(HandlerManager manager, AvatarManager avatarManager,
			EntityManager entityChatManager) {
		this.manager = manager;
		this.avatarManager = avatarManager;
		queue = new Queue<UserLoader>();
		this.chatManager = entityChatManager;
		threadLoader = new ThreadLoader(queue);
		avatarManager.setvCardLoader(this);
		userInQueue = Collections
				.synchronizedMap(new HashMap<String, String>());
		// Default loader; setAvatarLoader can replace it before or after queued loads run.
		avatarLoader = new GraphAvatarLoader();
		threadLoader.start();

	}

	public void setAvatarLoader(AvatarLoader avatarLoader) {
		this.avatarLoader = avatarLoader;
	}

	public void updateHashAvatar(User user) {
		// Copies the hash the avatar manager holds for this uid onto the user and into the entity
		// store, replacing any hash the caller had set.
		user.setHashAvatar(avatarManager.getHash(user.getUid()));
		chatManager.updateHashAvatar(user.getUid(), user.getHashAvatar());

	}

	public void setConnection(XMPPConnection connection) {
		this.connection = connection;
	}

	public void loadAsyncCard(String uid, boolean notify) {
		if (!userInQueue.containsKey(uid)) {
			userInQueue.put(uid, uid);
			User user = chatManager.getUser(uid);
			// The user is looked up now, so a uid unknown to the entity manager is queued with
			// whatever getUser returns.
			queue.push(new UserLoader(user, notify, 0));
		}
	}

	public void loadAsyncCard(User user, boolean notify) {
		if (!userInQueue.containsKey(user.getUid())) {
			userInQueue.put(user.getUid(), user.getUid());
			queue.push(new UserLoader(user, notify, 0));
		}
	}

	/**
	 * Queues a load that goes straight to the AvatarLoader without the avatar-manager cache check,
	 * unless the uid is already pending.
	 */
	public void forceAsyncLoadCard(User user, boolean notify) {
		if (!userInQueue.containsKey(user.getUid())) {
			userInQueue.put(user.getUid(), user.getUid());
			UserLoader userLoader = new UserLoader(user, notify, 0);
			userLoader.setForce(true);
			queue.push(userLoader);

		}
	}

	public void loadCard(User user, boolean notify, int count, boolean force) {
		try {

			// The account's own user always takes the account path and sends "update_user_me",
			// whatever the force flag says.
			if (user != null && user.isMe()) {
				avatarLoader.loadAvatar(user, avatarManager, chatManager, connection, true);
				manager.notifyHandler("update_user_me", user);
				userInQueue.remove(user.getUid());
			} else {
				if (force && user != null) {
					avatarLoader.loadAvatar(user, avatarManager, chatManager, connection, false);
					userInQueue.remove(user.getUid());
				} else {
					// Loads only when the avatar manager has nothing for this uid, or when the
					// user carries a hash the manager lacks. Otherwise the cached hash is copied
					// into the user and the store.
					if (!avatarManager.contains(user.getUid())
							|| (user.getHashAvatar() != null && !avatarManager
									.contains(user.getUid(),
											user.getHashAvatar()))) {
						avatarLoader.loadAvatar(user, avatarManager, chatManager, connection, false);
						userInQueue.remove(user.getUid());
					} else {
						if (user != null) {
							user.setHashAvatar(avatarManager.getHash(user
									.getUid()));
							chatManager.updateHashAvatar(user.getUid(),
									user.getHashAvatar());
						}
						userInQueue.remove(user.getUid());
					}
				}
			}

		} catch (Exception ex) {

			// IllegalStateException, or any failure without an authenticated connection, stops the
			// dispatcher instead of retrying.
			if (ex instanceof IllegalStateException) {

				if (threadLoader != null && threadLoader.isAlive()) {
					threadLoader.interrupt();
				}

			} else if (connection != null && connection.isAuthenticated()) {

				if (user != null && user.getFullName() != null) {
					Log.e("Vcard Timeout", "Connection Timeout : " + count
							+ " - " + user.getFullName());
				} else {
					Log.e("Vcard Timeout", "Connection Timeout : " + count);
				}

				// Retries while count is 0, 1 or 2, so there are at most three retries after the
				// first try. For example, a first failure with a random value of 0.5 re-queues
				// count 1 after 4000 + 2000 = 6000 ms. After the third retry fails, the uid is
				// released.
				if (count < 3) {
					long timeout = 4000 + (long) (Math.random() * 4000);
					// The retry loader is built without the force flag, so a retry takes the
					// cached-check path.
					queue.push(new UserLoader(user, notify, timeout, count + 1));
				} else if (user != null) {
					userInQueue.remove(user.getUid());
				}

			} else {
				if (threadLoader != null && threadLoader.isAlive()) {
					threadLoader.interrupt();
				}
			}
		}
	}

	public Thread getThread() {
		return threadLoader;

	}

	private class ThreadLoader extends Thread {

		private Queue<UserLoader> q;

		public ThreadLoader(Queue<UserLoader> q) {
			this.q = q;
			setDaemon(true);
		}

		public void run() {

			try {
				while (true) {

					// Each pass pops and starts 30 loaders and then pauses 500 ms.
					for (int i = 0; i < 30; i++) {
						UserLoader userLoader = q.pop();
						userLoader.start();
					}
					Thread.sleep(500);
				}
			} catch (Exception ex) {
				// Once interrupted or failing, the dispatcher drains the queue and interrupts any
				// popped loader that is still running, then exits.
				try {
					while (q.size() > 0) {
						UserLoader userLoader = q.pop();
						if (userLoader.isAlive()) {
							userLoader.interrupt();
						}
					}
				} catch (Exception e) {

				}
			}
		}
	}

	private class UserLoader extends Thread {

		private User user;

		private boolean notify = true;

		private long timeout = 0;

		private int count = 0;

		private boolean force = false;

		public UserLoader(User user, boolean notify, int count) {
			this.user = user;
			this.notify = notify;
			this.count = count;
			setDaemon(true);
		}

		public boolean isForce() {
			return force;
		}

		public void setForce(boolean force) {
			this.force = force;
		}

		public UserLoader(User user, boolean notify, long timeout, int count) {
			this(user, notify, count);
			this.timeout = timeout;
		}

		public void load() {
			// A retry first waits its delay. An interrupt cuts the wait short and the load still
			// runs.
			if (timeout > 0) {
				try {
					sleep(timeout);
				} catch (InterruptedException ex) {

				}
			}
			loadCard(user, notify, count, isForce());
		}

		@Override
		public void run() {
			load();
		}
	}

}
