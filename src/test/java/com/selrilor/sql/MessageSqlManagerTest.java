/*
 * Checks MessageSqlManager against a SQLite database made by DbFactory. It covers ordering by date
 * with day separator entries, counts per contact, the latest message, and how logging a list
 * reports and skips duplicates. Each test sets the account before logging anything.
 */
package com.selrilor.sql;

import static org.junit.Assert.assertEquals;

import com.selrilor.R;
import com.selrilor.TestApp;
import com.selrilor.entity.MessageFb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageSqlManagerTest {

	private static final String ANNA = "-2@chat.facebook.com";

	private MessageFb message(String uid, String text, long time) {
		MessageFb msg = new MessageFb(text, new Date(time));
		msg.setUid(uid);
		return msg;
	}

	@Test
	public void aContactsMessagesComeBackByDateWithADaySeparator() {
		MessageSqlManager log = new MessageSqlManager(DbFactory.createSimpleChatDatabase(TestApp.context(),
				TestApp.context().getString(R.string.dbname)));
		log.setAccount("1");
		// One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
		long day = 24L * 3600 * 1000;
		// Date's deprecated constructor takes the year minus 1900 and a zero-based month, here at
		// 10:00 local time.
		long start = new Date(2026 - 1900, 11, 5, 10, 0).getTime();
		// Messages are logged out of order and mixed with another contact's, so the result shows
		// sorting by date and filtering by uid.
		log.logMessage(message(ANNA, "second day", start + day));
		log.logMessage(message(ANNA, "first", start));
		log.logMessage(message("-3@chat.facebook.com", "other chat", start + 60000));
		log.logMessage(message(ANNA, "then", start + 60000));

		List<MessageFb> chat = log.getMessages(ANNA, true);

		// An empty text is a DATA_GROUP day separator: one before the first day's two messages and
		// one before the next day's message. Separators are not counted, so the count stays 3.
		String[] expected = { "", "first", "then", "", "second day" };
		assertEquals(expected.length, chat.size());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], chat.get(i).getMsg());
			assertEquals(expected[i].isEmpty() ? MessageFb.DATA_GROUP : MessageFb.NORMAL, chat.get(i).getType());
		}
		assertEquals(3, log.getCountMessages(ANNA));
	}

	@Test
	public void theLastMessageIsTheLatestAcrossDaysAndOnlyTrueDuplicatesAreDropped() {
		MessageSqlManager log = new MessageSqlManager(DbFactory.createSimpleChatDatabase(TestApp.context(),
				TestApp.context().getString(R.string.dbname)));
		log.setAccount("1");
		long ninth = new Date(2026 - 1900, 11, 9, 10, 0).getTime();
		log.logMessage(message(ANNA, "on the 10th", ninth + 24L * 3600 * 1000));
		log.logMessage(message(ANNA, "on the 9th", ninth));
		assertEquals("on the 10th", log.getLastMessage(ANNA).getMsg());
		// With false no separator is added, so index 0 is the earliest message, while
		// getLastMessage picks the latest by date rather than the last one logged.
		assertEquals("on the 9th", log.getMessages(ANNA, false).get(0).getMsg());

		// Messages of the same second in two chats both stay; the same page logged again is dropped.
		List<MessageFb> page = java.util.Arrays.asList(message(ANNA, "same second", ninth + 5000),
				message("-3@chat.facebook.com", "other chat", ninth + 5000));
		// The list form returns 0 on the first logging and 2 when the same page is logged again,
		// so it counts dropped duplicates. The two messages of the same second both stay because
		// their uids differ.
		assertEquals(0, log.logMessage(page));
		assertEquals(2, log.logMessage(page));
		assertEquals(3, log.getCountMessages(ANNA));
		assertEquals(1, log.getCountMessages("-3@chat.facebook.com"));
	}
}
