/*
 * Robolectric tests that drive the chat screen end to end. Each test signs in through the
 * StandInRun rule, opens a contact's chat from the contact list, and checks what the screen shows,
 * what friends' XMPP connections receive and what the app stores. Friends are separate Smack
 * connections made by run.friend, and their packets arrive on other threads, so the tests poll
 * with StandInRun.waitFor and idleUntil instead of asserting at once. The helpers share the chat
 * and chatController fields, which open replaces, so a chat must be open before rows, messages or
 * pressMenu are called.
 */
package com.selrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selrilor.adapter.message.ListAdapterMessageMedia;
import com.selrilor.entity.MessageFb;
import com.selrilor.entity.User;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Native graphics give real pixels and real PNG encoding, which picture and the thumbnail checks
 * depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest {

	/**
	 * MARK is the signed-in account: friends address chat messages to it, and the app's outgoing
	 * messages carry it as sender. run.friend connects ANNA and BRIAN by the digits of their JIDs,
	 * as getUidFacebook would give them.
	 */
	private static final String MARK = "-100001@chat.facebook.com";
	private static final String ANNA = "-100002@chat.facebook.com";
	private static final String BRIAN = "-100003@chat.facebook.com";

	/**
	 * JUnit needs a rule field to be public. Each test gets its own run, whose service and server
	 * fields the tests below read and replace.
	 */
	@Rule
	public final StandInRun run = new StandInRun();
	private SelriLorActivity contacts;
	private ChatCanvasActivity chat;
	private ActivityController<ChatCanvasActivity> chatController;

	private void signIn() throws Exception {
		// Yields the contact list activity that openChat searches.
		contacts = run.signIn("token-mark").get();
	}

	/** Taps the contact in the contact list and returns the chat that opens. */
	private ChatCanvasActivity openChat(String uid) throws Exception {
		ExpandableListView groups = (ExpandableListView) contacts.findViewById(R.id.expandableListView);
		ExpandableListAdapter adapter = groups.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				// The adapter's children compare equal to a JID string, so the uid is matched
				// against them directly.
				if (uid.equals(adapter.getChild(g, c))) {
					// performItemClick takes a flat position, which counts group headers, so the
					// packed child position is converted first.
					groups.performItemClick(new View(contacts),
							groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
					// Under Robolectric the tap only records the started intent; the intent is
					// polled here and then launched by open.
					return open(StandInRun.waitFor("the chat to be asked for", new Callable<Intent>() {
						@Override
						public Intent call() {
							return shadowOf(contacts).getNextStartedActivity();
						}
					}));
				}
			}
		}
		throw new AssertionError(uid + " is not listed");
	}

	private ChatCanvasActivity open(Intent intent) throws Exception {
		// setup takes the activity through create, start and resume.
		chatController = Robolectric.buildActivity(ChatCanvasActivity.class, intent).setup();
		chat = chatController.get();
		// rows and messages need the list's adapter, so this waits until the list has one.
		StandInRun.idleUntil("the messages", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return messages() != null;
			}
		});
		return chat;
	}

	private ListView list() {
		return (ListView) chat.findViewById(R.id.listViewMessage);
	}

	private ListAdapterMessageMedia messages() {
		return (ListAdapterMessageMedia) list().getAdapter();
	}

	/** The chat's rows: "|" for a day separator, "> text" for a sent message, "< text" received. */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		ListAdapterMessageMedia adapter = messages();
		for (int i = 0; i < adapter.getCount(); i++) {
			MessageFb m = adapter.getItem(i);
			// A message of type DATA_GROUP is a day separator. For example, a sent "Hi" gives ">
			// Hi" and a received one gives "< Hi".
			rows.add(m.getType() == MessageFb.DATA_GROUP ? "|" : (m.isSend() ? "> " : "< ") + m.getMsg());
		}
		return rows;
	}

	private Callable<Boolean> lastRow(final String row) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<String> rows = rows();
				// Returns false on an empty chat instead of failing, so it can be polled.
				return !rows.isEmpty() && rows.get(rows.size() - 1).equals(row);
			}
		};
	}

	private static Message receive(final PacketCollector collector) throws Exception {
		return (Message) StandInRun.waitFor("a message at the friend", new Callable<Packet>() {
			@Override
			public Packet call() {
				// pollResult returns null while the collector holds nothing.
				return collector.pollResult();
			}
		});
	}

	private static Message chatMessage(String body) {
		// Addressed to the signed-in account, so a friend connection that sends it delivers a chat
		// message to the app.
		Message m = new Message(MARK, Message.Type.chat);
		m.setBody(body);
		return m;
	}

	private void pressMenu(int entry) {
		chat.findViewById(R.id.buttonPlusMenu).performClick();
		// Advances the main looper by 300 ms so the menu opened by the plus button is showing
		// before its entry is clicked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		chat.findViewById(entry).performClick();
	}

	/** Clears the conversation from the chat menu and waits for the empty chat. */
	private void clearTheChat() throws Exception {
		pressMenu(R.id.buttonMenuDelete);
		latestDialog("the clear question").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandInRun.idleUntil("an empty chat", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return messages().getCount() == 0;
			}
		});
	}

	private static AlertDialog latestDialog(String what) throws Exception {
		return StandInRun.waitFor(what, new Callable<AlertDialog>() {
			@Override
			public AlertDialog call() {
				// getLatestAlertDialog still returns a dismissed dialog, so only one that is
				// showing counts.
				AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && dialog.isShowing() ? dialog : null;
			}
		});
	}

	@Test
	public void aChatOpensWithTheContactsHeaderAndHistoryByDay() throws Exception {
		signIn();
		openChat(ANNA);

		assertEquals("Anna Smith", ((TextView) chat.findViewById(R.id.textName)).getText().toString());
		assertEquals(R.drawable.presence_offline,
				shadowOf(((ImageView) chat.findViewById(R.id.imageViewStatus)).getDrawable()).getCreatedFromResId());
		// The history loaded at sign-in: one day separator, one sent message and two received
		// messages.
		assertEquals(java.util.Arrays.asList("|", "> Are you coming tonight?", "< Yes!", "< See you at eight"), rows());
		View separator = messages().getView(0, null, list());
		// Only the year at the end is checked, so the format of the rest of the date does not
		// matter.
		assertTrue(((TextView) separator.findViewById(R.id.textViewDate)).getText().toString().endsWith("2025"));
		View sent = messages().getView(1, null, list());
		assertEquals("Are you coming tonight?", ((TextView) sent.findViewById(R.id.textViewMessageR)).getText().toString());
		View received = messages().getView(2, null, list());
		assertEquals("Yes!", ((TextView) received.findViewById(R.id.textViewMessageL)).getText().toString());
		// A sent row recycled for a received one, and that one recycled back, shows its own text.
		View back = messages().getView(1, messages().getView(2, sent, list()), list());
		assertEquals("Are you coming tonight?", ((TextView) back.findViewById(R.id.textViewMessageR)).getText().toString());

		// Older history goes on top: under a new day, or under the first day's separator.
		long first = messages().getItem(1).getDate().getTime();
		// One second before the first message falls on the same day, so it goes under the existing
		// separator.
		MessageFb sameDay = new MessageFb("Earlier that day", new java.util.Date(first - 1000));
		messages().updateFirst(sameDay);
		// 7 × 24 × 3600 × 1000 = 604800000 ms earlier is a different day, so a new separator is
		// added above this message.
		MessageFb lastWeek = new MessageFb("Last week", new java.util.Date(first - 7L * 24 * 3600 * 1000));
		messages().updateFirst(lastWeek);
		assertEquals(java.util.Arrays.asList("|", "< Last week", "|", "< Earlier that day", "> Are you coming tonight?", "< Yes!",
				"< See you at eight"), rows());
	}

	@Test
	public void sentTextReachesTheFriendAndIsShownStoredAndCleared() throws Exception {
		XMPPConnection anna = run.friend("100002", "token-anna");
		// Registered before sign-in so that no packet the app sends to this friend is missed.
		PacketCollector inbox = anna.createPacketCollector(new PacketTypeFilter(Message.class));
		signIn();
		openChat(ANNA);
		EditText field = (EditText) chat.findViewById(R.id.EditTextMsg);
		Button send = (Button) chat.findViewById(R.id.ButtonSend);

		// With the field still empty, pressing send must produce no packet; the check at the end
		// of the test confirms this.
		send.performClick();
		field.setText("Hello Anna");
		// Typing into the field makes the app send a composing chat state, which is the first
		// packet the friend sees.
		Message typing = receive(inbox);
		assertNotNull(typing.getExtension("composing", "http://jabber.org/protocol/chatstates"));
		send.performClick();

		Message got = receive(inbox);
		assertEquals("Hello Anna", got.getBody());
		assertEquals(MARK, got.getFrom());
		StandInRun.idleUntil("the sent row", lastRow("> Hello Anna"));
		assertEquals("", field.getText().toString());
		List<MessageFb> stored = TestApp.app().getLogMessage().getMessages(ANNA, false);
		assertEquals("Hello Anna", stored.get(stored.size() - 1).getMsg());
		// Nothing else arrived: neither the empty send nor clearing the field sent a further
		// packet.
		assertNull(inbox.pollResult());
		anna.disconnect();
	}

	@Test
	public void aReceivedMessageShowsInTheOpenChatOrRaisesTheUnreadCountAndNotification() throws Exception {
		// BRIAN connects before sign-in and ANNA after the chat opens; messages must arrive in
		// both cases.
		XMPPConnection brian = run.friend("100003", "token-brian");
		signIn();
		openChat(ANNA);
		XMPPConnection anna = run.friend("100002", "token-anna");
		anna.sendPacket(chatMessage("Are you there?"));
		StandInRun.idleUntil("Anna's message", lastRow("< Are you there?"));

		// This message comes from a contact whose chat is not open. It raises that contact's
		// unread count and posts notification 0, while the open chat's last row stays as it was.
		brian.sendPacket(chatMessage("Call me"));
		final NotificationManager notifications = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
		StandInRun.idleUntil("the message notification", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(notifications).getNotification(0) != null;
			}
		});
		User b = TestApp.app().getEntityManager().getUser(BRIAN);
		assertEquals(1, b.getCountMsgNotRead());
		assertEquals("Call me", b.getLastMessage());
		assertEquals(java.util.Arrays.asList("< Are you there?"), rows().subList(rows().size() - 1, rows().size()));
		anna.disconnect();
		brian.disconnect();
	}

	@Test
	public void theFriendsTypingShowsUntilHisMessageArrives() throws Exception {
		XMPPConnection anna = run.friend("100002", "token-anna");
		signIn();
		openChat(ANNA);
		final View typing = chat.findViewById(R.id.layoutComposing);
		StandInRun.idleUntil("the typing line hidden", StandInRun.visible(typing, View.GONE));

		Message composing = new Message(MARK, Message.Type.chat);
		// A chat message that carries only the composing state and no body.
		composing.addExtension(new ChatStateExtension(ChatState.composing));
		anna.sendPacket(composing);
		StandInRun.idleUntil("the typing line", StandInRun.visible(typing, View.VISIBLE));
		anna.sendPacket(chatMessage("Done typing"));
		StandInRun.idleUntil("the message", lastRow("< Done typing"));
		// The arriving message itself hides the typing line; no separate paused state is sent.
		assertEquals(View.GONE, typing.getVisibility());
		anna.disconnect();
	}

	private static <T extends View> T find(View root, Class<T> type) {
		// Searches depth-first, starting with the root, and returns the first view of the type, or
		// null if there is none.
		if (type.isInstance(root)) return type.cast(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void emojiAreTypedFromThePanelAndSmileysShowAsImages() throws Exception {
		signIn();
		openChat(ANNA);
		View panel = chat.findViewById(R.id.emojicons);
		assertEquals(View.GONE, panel.getVisibility());

		chat.findViewById(R.id.openEmoticons).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		EditText field = (EditText) chat.findViewById(R.id.EditTextMsg);
		field.setText("hi ");
		field.setSelection(3);
		GridView grid = find(panel, GridView.class);
		// The first cell inserts its emoji at the cursor, which sits at 3, right after "hi ".
		grid.performItemClick(null, 0, 0);
		assertEquals("hi \uD83D\uDE00", field.getText().toString());
		// The panel's first Button deletes the emoji that was just inserted.
		find(panel, Button.class).performClick();
		assertEquals("hi ", field.getText().toString());

		// Both ":-)" and "(y)" become image spans; the plain words do not.
		Spanned smiley = messages().parseEmoticons("see you :-) (y)");
		assertEquals(2, smiley.getSpans(0, smiley.length(), ImageSpan.class).length);
	}

	@Test
	public void aMessageCanBeCopiedOrDeletedAndTheConversationCleared() throws Exception {
		signIn();
		openChat(ANNA);

		// Position 2 is the row "< Yes!", since row 0 is the day separator.
		list().getOnItemLongClickListener().onItemLongClick(list(), null, 2, 0);
		// The positive button copies the message text to the clipboard.
		latestDialog("the message menu").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Yes!", clipboard.getText().toString());

		list().getOnItemLongClickListener().onItemLongClick(list(), null, 2, 0);
		// The neutral button deletes the message from both the list and storage, leaving 2 of the
		// 3 stored messages.
		latestDialog("the message menu").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		StandInRun.idleUntil("the message to go", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !rows().contains("< Yes!");
			}
		});
		assertEquals(2, TestApp.app().getLogMessage().getCountMessages(ANNA));

		// Clearing the chat also empties the contact's stored messages.
		clearTheChat();
		assertEquals(0, TestApp.app().getLogMessage().getCountMessages(ANNA));
	}

	@Test
	public void closingAChatLeavesOpenConversationsAndASwipeMovesToTheNextOne() throws Exception {
		// With canvas_switch on, a horizontal swipe in a chat moves to the next open conversation.
		TestApp.pref().edit().putBoolean("canvas_switch", true).commit();
		XMPPConnection brian = run.friend("100003", "token-brian");
		signIn();
		brian.sendPacket(chatMessage("Call me"));
		StandInRun.idleUntil("Brian's open conversation", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits for two open conversations: BRIAN's, started by his message, and ANNA's,
				// which is the one left at the end.
				return TestApp.app().getEntityManager().getUserToGroup(contacts.getString(R.string.label_open_conversations)).size() == 2;
			}
		});
		openChat(ANNA);

		long t = SystemClock.uptimeMillis();
		// A drag from x 300 to x 40 at the same height, 260 px to the left within 20 ms, switches
		// to BRIAN's chat and finishes this one.
		list().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		list().dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 100, 0));
		list().dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 40, 100, 0));
		Intent next = shadowOf(chat).getNextStartedActivity();
		assertEquals(BRIAN, ((User) next.getParcelableExtra("user")).getUid());
		assertTrue(chat.isFinishing());

		// Opens BRIAN's chat from the swipe's intent, then closes it from the menu, which takes
		// him out of the open conversations.
		open(next);
		pressMenu(R.id.buttonMenuClose);
		StandInRun.idleUntil("the chat to close", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return chat.isFinishing();
			}
		});
		List<User> open = TestApp.app().getEntityManager().getUserToGroup(contacts.getString(R.string.label_open_conversations));
		assertEquals(1, open.size());
		assertEquals(ANNA, open.get(0).getUid());
		brian.disconnect();
	}

	@Test
	public void historyIsKeptOnReopeningAndAcrossARestart() throws Exception {
		// With sync_messages off, the sign-in history does not appear: both after reopening and
		// after the restart, the rows hold only the message received here.
		TestApp.pref().edit().putBoolean("sync_messages", false).commit();
		XMPPConnection anna = run.friend("100002", "token-anna");
		signIn();
		openChat(ANNA);
		anna.sendPacket(chatMessage("Remember this"));
		StandInRun.idleUntil("Anna's message", lastRow("< Remember this"));
		chat.finish();
		openChat(ANNA);
		assertEquals(java.util.Arrays.asList("|", "< Remember this"), rows());

		// A restart: the service is destroyed and forgotten so that signIn creates a new one, the
		// Facebook session is dropped, and TestApp.fresh runs before signing in again.
		run.service.destroy();
		run.service = null;
		com.facebook.Session.setActiveSession(null);
		TestApp.fresh();
		signIn();
		openChat(ANNA);
		assertEquals(java.util.Arrays.asList("|", "< Remember this"), rows());
		anna.disconnect();
	}

	@Test
	public void withTheLogOffTheMessagesAreClearedOnExit() throws Exception {
		// With enable_log off, the 3 messages stored at sign-in stay until the app stops, and then
		// stopApp deletes them.
		TestApp.pref().edit().putBoolean("enable_log", false).commit();
		signIn();
		assertEquals(3, TestApp.app().getLogMessage().getCountMessages(ANNA));

		TestApp.app().stopApp();

		assertEquals(0, TestApp.app().getLogMessage().getCountMessages(ANNA));
	}

	/** Asks the chat's menu for a sync and confirms it. */
	private void syncTheChat() throws Exception {
		pressMenu(R.id.buttonMenuSync);
		// Remembers the dialog showing before the menu click, so the wait ends only on a new
		// dialog that has a positive button.
		final android.app.Dialog sync = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		StandInRun.idleUntil("the sync dialog", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return org.robolectric.shadows.ShadowDialog.getLatestDialog() != sync
						&& org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.buttonPositive) != null;
			}
		});
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.buttonPositive).performClick();
	}

	@Test
	public void syncImportsTheThreadAndTheTopOfTheChatAsksForTheNextPage() throws Exception {
		signIn();
		// Sign-in leaves 2 unread messages from ANNA.
		assertEquals(2, TestApp.app().getEntityManager().getUser(ANNA).getCountMsgNotRead());
		openChat(ANNA);
		// Clearing first means the rows after the sync can only come from the imported thread.
		clearTheChat();

		syncTheChat();
		StandInRun.idleUntil("the imported thread", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return rows().equals(java.util.Arrays.asList("|", "> Are you coming tonight?", "< Yes!", "< See you at eight"));
			}
		});
		StandInRun.idleUntil("a request for the next page", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The last query must ask thread 5001 for 20 messages, newest first, after
				// skipping 4.
				return run.server.queries.get(run.server.queries.size() - 1).matches(".*thread_id=5001 ORDER BY created_time DESC LIMIT 4,20");
			}
		});

		// A page of 20 older messages arrives; a later rebuild, on resume, keeps the offset.
		List<MessageFb> page = new ArrayList<MessageFb>();
		for (int i = 0; i < 20; i++) {
			// Each message is a minute after the previous one: i × 60000 ms past the same base.
			MessageFb old = new MessageFb("Old " + i, new java.util.Date(1000000000000L + i * 60000L));
			old.setUid(ANNA);
			page.add(old);
		}
		TestApp.app().getEntityManager().synchronizedFirstMessages(page, ANNA);
		StandInRun.idleUntil("the page", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return messages().getCount() > 20;
			}
		});
		// A pause and resume rebuild the list, and scrolling to the top then asks for the next
		// page.
		chatController.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		list().setSelection(0);
		String next = StandInRun.waitFor("a request for the page after", new Callable<String>() {
			@Override
			public String call() {
				for (String query : run.server.queries) {
					if (query.matches(".*thread_id=5001 ORDER BY created_time DESC LIMIT \\d+,20") && !query.endsWith(" 4,20")) return query;
				}
				return null;
			}
		});
		// The offset must have grown from 4 by the 20 messages loaded, 4 + 20 = 24, and it must
		// survive the rebuild.
		assertTrue(next, next.endsWith("LIMIT 24,20"));
	}

	@Test
	public void aFullSyncPagesThroughTheWholeThread() throws Exception {
		XMPPConnection anna = run.friend("100002", "token-anna");
		for (int i = 0; i < 100; i++) anna.sendPacket(chatMessage("Note " + i));
		// A disconnect drops what Smack has not written yet; the answer to a vCard request comes
		// after the stand-in has taken every message.
		new VCard().load(anna, MARK);
		anna.disconnect();
		signIn();
		openChat(ANNA);
		syncTheChat();
		StandInRun.idleUntil("the whole thread", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A query at offset 90 for 30 messages reaches past the 103rd message, so the sync
				// has paged to the end of the thread.
				return run.server.queries.toString().contains("LIMIT 90,30");
			}
		});
		StandInRun.idleUntil("the whole thread stored", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// 103 = the 3 messages of the sign-in history + the 100 notes.
				return TestApp.app().getLogMessage().getCountMessages(ANNA) == 103;
			}
		});
	}

	private View rowAt(int position) {
		return messages().getView(position, null, list());
	}

	@Test
	public void linkedImagesVideosAndMapsShowThumbnailsAndOpenOnATap() throws Exception {
		XMPPConnection anna = run.friend("100002", "token-anna");
		signIn();
		openChat(ANNA);
		String image = run.server.httpBase() + "media/cat.png";
		// An image on the run's own HTTP server, a video watch link and a maps link with
		// coordinates.
		String[] links = { image, "http://www.youtube.com/watch?v=abc123", "http://maps.google.com/maps?q=45.46,9.19" };
		for (String link : links) {
			anna.sendPacket(chatMessage(link));
			StandInRun.idleUntil("the link", lastRow("< " + link));
		}
		final int first = messages().getCount() - 3;
		// The three rows get the URL, YOUTUBE and LOCATION view types, one for each kind of link.
		assertEquals(MessageFb.URL, messages().getItemViewType(first));
		assertEquals(MessageFb.LOCATION, messages().getItemViewType(first + 2));
		assertEquals(MessageFb.YOUTUBE, messages().getItemViewType(first + 1));

		for (int i = 0; i < 3; i++) {
			final int position = first + i;
			// Thumbnails load in the background, so each row is rebuilt until its image is
			// showing.
			StandInRun.idleUntil("thumbnail " + i, new Callable<Boolean>() {
				@Override
				public Boolean call() {
					ImageView thumbnail = (ImageView) rowAt(position).findViewById(R.id.imageViewMediaL);
					return thumbnail.getVisibility() == View.VISIBLE && thumbnail.getDrawable() != null;
				}
			});
			list().performItemClick(rowAt(position), position, 0);
			Intent opened = shadowOf(chat).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, opened.getAction());
			if (i == 0) {
				assertEquals("image/*", opened.getType());
				assertTrue(new File(opened.getData().getPath()).exists());
			} else {
				assertEquals(links[i], opened.getDataString());
			}
		}
		anna.disconnect();
	}

	/** Picks the entry of the attach menu; returns the request the chat made of the host. */
	private Intent attach(int entry) throws Exception {
		chat.findViewById(R.id.imageViewCamera).performClick();
		// The upload conditions dialog is accepted only while condition_image_upload is not yet
		// set.
		if (!TestApp.pref().getBoolean("condition_image_upload", false)) {
			latestDialog("the upload conditions").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The attach menu is a ListView inside the latest dialog. Entry 0 is the gallery, 1 the
		// camera, 2 the video and 3 the audio recorder, as the test below uses them.
		ListView menu = find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		menu.performItemClick(menu.getChildAt(entry), entry, entry);
		return StandInRun.waitFor("the request of the attach menu", new Callable<Intent>() {
			@Override
			public Intent call() {
				org.robolectric.shadows.ShadowActivity.IntentForResult request;
				// A negative request code means no result is wanted, so such requests are skipped.
				do {
					request = shadowOf(chat).getNextStartedActivityForResult();
				} while (request != null && request.requestCode < 0);
				return request == null ? null : request.intent;
			}
		});
	}

	private static File picture(File file) throws Exception {
		// A 40 × 30 single-colour image, written as a PNG.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF3366CC);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** The host's media scanner, which turns the file a camera is to write into a content address. */
	public static class MediaScanner extends android.content.ContentProvider {
		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			// Answers with a content address built from the hash of arg, so the same arg always
			// gives the same address.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + Math.abs(arg.hashCode())));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Returns no cursor; AppUtil.getRealPathMediaFromURI then falls back to the URI's own
			// path.
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, android.content.ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The host's part after a picker or a camera: the chat pauses, gets the result, resumes. */
	private void answer(Intent request, Intent result) {
		// Pausing first and resuming afterwards matches the order in which a result reaches an
		// activity on a device.
		chatController.pause();
		shadowOf(chat).receiveResult(request, android.app.Activity.RESULT_OK, result);
		chatController.resume();
	}

	private String sentLink(PacketCollector inbox) throws Exception {
		String link = receive(inbox).getBody();
		// The sent link must lie under the cloud store's view path and fetching it must succeed;
		// its content type is returned for the caller to check.
		assertTrue(link, link.startsWith(run.server.httpBase() + "cloud/view/"));
		java.net.HttpURLConnection view = (java.net.HttpURLConnection) new java.net.URL(link).openConnection();
		assertEquals(200, view.getResponseCode());
		return view.getContentType();
	}

	@Test
	public void attachedMediaGoesToTheCloudStoreAndItsLinkIsSent() throws Exception {
		// Robolectric's MIME map is empty unless the png extension is registered here.
		shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
		XMPPConnection anna = run.friend("100002", "token-anna");
		PacketCollector inbox = anna.createPacketCollector(new PacketTypeFilter(Message.class));
		signIn();
		openChat(ANNA);
		// Discards a packet that is already waiting, if any, so the next packet read is an upload
		// link.
		inbox.pollResult();

		Intent gallery = attach(0);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		assertEquals("*/*", gallery.getType());
		org.junit.Assert.assertArrayEquals(new String[] { "image/*", "video/*" }, gallery.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
		answer(gallery, new Intent().setData(Uri.fromFile(picture(new File(chat.getCacheDir(), "holiday.png")))));
		assertEquals("image/png", sentLink(inbox));
		// The progress bar ends at 100 once the whole file has been sent.
		assertEquals(100, ((android.widget.ProgressBar) chat.findViewById(R.id.progressUpload)).getProgress());
		// A gallery file of no known type is not uploaded, not even by the last component.
		answer(attach(0), new Intent().setData(Uri.fromFile(picture(new File(chat.getCacheDir(), "notes.zzq")))));

		// Registers MediaScanner under the media store's authority so that the camera request can
		// get a content address.
		Robolectric.setupContentProvider(MediaScanner.class, android.provider.MediaStore.AUTHORITY);
		Intent camera = attach(1);
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Writes the picture the camera would have taken to image.png in the app's folder; the
		// camera then answers with no data.
		picture(com.selrilor.util.AppUtil.getTempFile(chat, "image.png"));
		answer(camera, null);
		// This must be the camera's link: had the .zzq file been uploaded, its link would be read
		// here instead.
		assertEquals("image/png", sentLink(inbox));

		chat.findViewById(R.id.imageViewCamera).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView menu = find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		// Entry 2, the video, first shows an advice dialog with a do-not-show box.
		menu.performItemClick(menu.getChildAt(2), 2, 2);
		StandInRun.idleUntil("the video advice", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.checkBoxNotView) != null;
			}
		});
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.buttonPositive).performClick();
		Intent video = StandInRun.waitFor("the video request", new Callable<Intent>() {
			@Override
			public Intent call() {
				org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(chat).getNextStartedActivityForResult();
				return request == null ? null : request.intent;
			}
		});
		assertEquals(android.provider.MediaStore.ACTION_VIDEO_CAPTURE, video.getAction());
		FileOutputStream clip = new FileOutputStream(com.selrilor.util.AppUtil.getTempFile(chat, "video.mp4"));
		// 2048 zero bytes are enough to make a non-empty video file.
		clip.write(new byte[2048]);
		clip.close();
		answer(video, null);
		assertEquals("video/mp4", sentLink(inbox));

		Intent audio = attach(3);
		File voice = new File(chat.getCacheDir(), "voice.amr");
		new FileOutputStream(voice).close();
		// An empty .amr recording is sent with the audio/mpeg type.
		answer(audio, new Intent().setData(Uri.fromFile(voice)));
		assertEquals("audio/mpeg", sentLink(inbox));

		// Opens a free port and closes it at once, so nothing listens there. With
		// BASE_CLOUD_SERVICE set, getBaseUrl skips discovery, the upload fails, and the upload
		// error toast must show.
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		com.selrilor.service.request.SimpleCloudMedia.BASE_CLOUD_SERVICE = "http://127.0.0.1:" + closed.getLocalPort() + "/cloud/";
		closed.close();
		answer(attach(0), new Intent().setData(Uri.fromFile(picture(new File(chat.getCacheDir(), "lost.png")))));
		final String error = chat.getString(R.string.error_upload_image);
		StandInRun.idleUntil("the upload error", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return error.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		anna.disconnect();
	}

	@Test
	public void theLocationMenuSendsAMapsLinkOfTheFirstPosition() throws Exception {
		XMPPConnection anna = run.friend("100002", "token-anna");
		PacketCollector inbox = anna.createPacketCollector(new PacketTypeFilter(Message.class));
		signIn();
		openChat(ANNA);
		android.location.LocationManager locations = (android.location.LocationManager) chat.getSystemService(Context.LOCATION_SERVICE);
		// Enables the network provider that the location request uses.
		shadowOf(locations).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);

		pressMenu(R.id.buttonMenuLocation);
		// Item 0 starts a position request.
		shadowOf(latestDialog("the location menu")).clickOnItem(0);
		android.location.Location fix = new android.location.Location(android.location.LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(45.4642);
		fix.setLongitude(9.19);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(fix);

		// The first fix is sent as a maps link with the latitude, then the longitude, separated by
		// a comma.
		assertEquals("http://maps.google.com/maps?q=45.4642,9.19", receive(inbox).getBody());

		// A position still awaited when the chat closes is not asked for any more.
		pressMenu(R.id.buttonMenuLocation);
		shadowOf(latestDialog("the location menu")).clickOnItem(0);
		// The second request leaves one listener registered, and destroying the chat must remove
		// it.
		assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
		chatController.pause().stop().destroy();
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
		anna.disconnect();
	}
}
