/*
 * Combines inbox sync with a queue of threads run in order. execute loads the thread map with
 * getAllThreads and bulk-loads messages into the EntityManager. download then uses that map to set
 * each user's unread count, so it does nothing until execute has set the map. A separate
 * MainThreadDownload pops queued threads and starts them one by one.
 */
package com.selrilor.feature;

import android.util.Pair;

import com.selrilor.application.Command;
import com.selrilor.application.Queue;
import com.selrilor.entity.EntityManager;
import com.selrilor.entity.MessageFb;
import com.selrilor.entity.User;
import com.selrilor.util.AppUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FacebookMessenger extends Thread implements Command {
	private Thread mainThread;
	private Queue<Thread> queue;
	private EntityManager entityChat;
	private String accessToken;
	private boolean async = false;
	public static int MAX_THREAD_DOWNLOAD = 10;
	private Map<String, Pair<Integer, String>> threads;

	public FacebookMessenger(EntityManager entityChat, String accessToken) {
		this.entityChat = entityChat;
		this.accessToken = accessToken;
		this.queue = new Queue<Thread>();
		// Created here but not started; getThreadDownloader hands it out to be started.
		this.mainThread = new MainThreadDownload();
	}

	public Thread getThreadDownloader() {
		return this.mainThread;
	}

	public void setAsyncDownload(boolean async) {
		this.async = async;
	}

	public void addThread(Thread t) {
		this.queue.push(t);
	}

	@Override
	public void execute(Object data) {
		threads = FacebookFunction.getAllThreads(accessToken);
		synchronizeMessages();
	}
	
	public String getThreadId(String uid) {
		String s = null;
		if (threads != null) {
			Pair<Integer, String> pair = threads.get(uid);
			if (pair != null)
				s = pair.second;
		}
		return s;
	}
	
	/**
	 * Returns 0 when no map is loaded, -1 when the uid has no thread, and otherwise the unseen
	 * count.
	 */
	public int getUnseenMessage(String uid) {
		int i = 0;
		if (threads == null)
			return i;
		else {
			Pair<Integer, String> pair = threads.get(uid);
			i = pair != null ? pair.first : -1;
		}
		return i;
	}

	@Override
	public void run() {
		download();
	}

	private class MainThreadDownload extends Thread {
		@Override
		public void run() {
			try {
				// The loop ends only when something throws, and then the remaining queued threads
				// are cleared.
				while (true) {
					Thread t = queue.pop();
					t.start();
					// In sync mode each thread finishes before the next one starts; in async mode
					// the next one starts after 50 ms.
					if (!async)
						t.join();
					else
						sleep(50);
				}
			} catch (Throwable e) {
				queue.clear();
			}
		}
	}
	
	private void synchronizeMessages() {
		String me = AppUtil.getUidFacebook(entityChat.getAccount().getUid());
		if (threads != null) {
			Map<String, String> mapUid = new HashMap<String, String>();
			for(String uid : threads.keySet()) {
				Pair<Integer, String> p = threads.get(uid);
				// Inverts the map to thread id → uid, the form getAllMessagesForSingleQuery needs
				// for filtering and building jids.
				mapUid.put(p.second, uid);
			}
			// The account's own uid is passed as uid2, so messages it wrote are marked as sent.
			// map is null if the query failed.
			Map<String, List<MessageFb>> map = FacebookFunction.getAllMessagesForSingleQuery(accessToken, me, "-", "@chat.facebook.com",mapUid);
			try {
				entityChat.synchronizedMessagesToMap(map);
			} catch(Throwable t) {
				t.printStackTrace();
			}
		}
	}

	public void download() {
		List<User> users = entityChat.getUsers();
		for (User user : users) {
			String uid = AppUtil.getUidFacebook(user.getUid());
			String threadId = getThreadId(uid);
			if (threadId != null) {
				String jid = user.getUid();

				// threadId being non-null means the pair exists, so k is never -1 here.
				int k = getUnseenMessage(uid);
				// When k is positive, untickMessage is called once and then tickMessage is called
				// k times.
				if(k > 0)
					user.untickMessage();
				for(int i=0;i<k;i++)
					user.tickMessage();
				
				entityChat.tickMessage(jid, user.getCountMsgNotRead());
				entityChat.update(user, null);
			}
		}
	}
}
