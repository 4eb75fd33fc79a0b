/*
 * Exercises the entity manager of a freshly reset application: contact filtering and ordering,
 * unread counts, MessageFb equality, and how parseType classifies message text. Each test starts
 * from TestApp.fresh(), so contacts and messages added by an earlier test do not carry over.
 */
package com.selrilor.application;

import static org.junit.Assert.assertEquals;

import com.selrilor.TestApp;
import com.selrilor.entity.MessageFb;
import com.selrilor.entity.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EntityChatManagerTest {

	private static User user(String uid, String name, boolean online) {
		User user = new User(uid);
		user.setFullName(name);
		user.setOnline(online);
		return user;
	}

	@Test
	public void theFilterMatchesTheStartOfAnyWordOfTheNameAndKeepsNameOrder() {
		EntityChatManager manager = (EntityChatManager) TestApp.fresh().getEntityManager();
		manager.update(user("-4@chat.facebook.com", "Zoe Andrews", true), new ArrayList<String>());
		manager.update(user("-2@chat.facebook.com", "anna Smith", false), new ArrayList<String>());
		manager.update(user("-3@chat.facebook.com", "Brian Dean", true), new ArrayList<String>());

		// "AN" matches, ignoring case, the start of the first name of one contact and of the
		// surname of another, but not the inner "an" of Dean. The lower-case name comes first, so
		// ordering also ignores case: plain String order would put "Z" (90) before "a" (97).
		List<User> matching = manager.getUsers("AN");
		assertEquals(2, matching.size());
		assertEquals("anna Smith", matching.get(0).getFullName());
		assertEquals("Zoe Andrews", matching.get(1).getFullName());
		// Of the two matches only one is online, so the online filter leaves one.
		assertEquals(1, manager.getUserOnline("an").size());
		// The unfiltered list is in the same name order, which puts the name starting with B at
		// index 1.
		assertEquals("Brian Dean", manager.getUsers().get(1).getFullName());
	}

	@Test
	public void messagesOfUnknownContactsCountAsUnreadAndOwnMessagesDoNot() {
		EntityChatManager manager = (EntityChatManager) TestApp.fresh().getEntityManager();
		manager.update(user("-2@chat.facebook.com", "Anna Smith", true), new ArrayList<String>());
		MessageFb own = new MessageFb("Hi Anna", new Date());
		own.setUid("-2@chat.facebook.com");
		own.setMe(true);
		manager.addMessage(own);
		MessageFb stranger = new MessageFb("Hello?", new Date());
		stranger.setUid("-9@chat.facebook.com");
		manager.addMessage(stranger);

		// first counts unread messages and second counts contacts with unread messages; the own
		// message is left out and the unknown contact's message is counted, giving 1 and 1.
		assertEquals(Integer.valueOf(1), manager.getNotReadMessageAndContact().first);
		assertEquals(Integer.valueOf(1), manager.getNotReadMessageAndContact().second);
		assertEquals(1, manager.getMessage("-9@chat.facebook.com").size());
		// The copy differs in read flag and text, yet the set keeps a single element, so equals
		// and hashCode ignore both fields.
		MessageFb read = new MessageFb(stranger);
		read.setRead(!stranger.isRead());
		read.setMsg("Hello??");
		assertEquals(1, new java.util.HashSet<MessageFb>(java.util.Arrays.asList(stranger, read)).size());
	}

	private int typeOf(EntityChatManager manager, String text) {
		MessageFb msg = new MessageFb(text, new Date());
		return manager.parseType(msg).getType();
	}

	@Test
	public void messagesAreTypedAsLocationYoutubeLinkOrText() {
		EntityChatManager manager = (EntityChatManager) TestApp.fresh().getEntityManager();
		assertEquals(MessageFb.LOCATION, typeOf(manager, "45.4642, 9.19"));
		// A maps link counts as a location only when its q parameter holds coordinates; with a
		// text query it stays a plain URL.
		assertEquals(MessageFb.LOCATION, typeOf(manager, "http://maps.google.com/maps?q=-33.86,151.2"));
		assertEquals(MessageFb.YOUTUBE, typeOf(manager, "http://www.youtube.com/watch?v=abc123"));
		assertEquals(MessageFb.URL, typeOf(manager, "http://example.com/photo.png"));
		assertEquals(MessageFb.URL, typeOf(manager, "http://maps.google.com/maps?q=pizza"));
		// 95.1 is outside latitude's ±90 range, and "10,30" is surrounded by other words, so both
		// remain normal text.
		assertEquals(MessageFb.NORMAL, typeOf(manager, "95.1,9.2"));
		assertEquals(MessageFb.NORMAL, typeOf(manager, "see you at 10,30"));
	}
}
