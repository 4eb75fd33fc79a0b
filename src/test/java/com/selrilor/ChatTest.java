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
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest {

	private static final String MARK = "-100001@chat.facebook.com";
	private static final String ANNA = "-100002@chat.facebook.com";
	private static final String BRIAN = "-100003@chat.facebook.com";

	private StandInRun run;
	private SelriLorActivity contacts;
	private ChatCanvasActivity chat;

	@Before
	public void setUp() throws Exception {
		run = new StandInRun();
	}

	@After
	public void tearDown() throws Exception {
		run.stop();
	}

	private SharedPreferences pref() {
		return PreferenceManager.getDefaultSharedPreferences(TestApp.context());
	}

	private SimpleChatApplication app() {
		return SimpleChatApplication.getInstance(TestApp.context());
	}

	private void signIn() throws Exception {
		contacts = run.signIn("token-mark").get();
	}

	/** Taps the contact in the contact list and returns the chat that opens. */
	private ChatCanvasActivity openChat(String uid) throws Exception {
		ExpandableListView groups = (ExpandableListView) contacts.findViewById(R.id.expandableListView);
		ExpandableListAdapter adapter = groups.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				if (uid.equals(adapter.getChild(g, c))) {
					groups.performItemClick(new View(contacts),
							groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
					final Intent[] intent = new Intent[1];
					StandInRun.idleUntil("the chat to be asked for", new Callable<Boolean>() {
						@Override
						public Boolean call() {
							intent[0] = shadowOf(contacts).getNextStartedActivity();
							return intent[0] != null;
						}
					});
					return open(intent[0]);
				}
			}
		}
		throw new AssertionError(uid + " is not listed");
	}

	private ChatCanvasActivity open(Intent intent) throws Exception {
		chat = org.robolectric.Robolectric.buildActivity(ChatCanvasActivity.class, intent).setup().get();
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
			rows.add(m.getType() == MessageFb.DATA_GROUP ? "|" : (m.isSend() ? "> " : "< ") + m.getMsg());
		}
		return rows;
	}

	private Callable<Boolean> lastRow(final String row) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<String> rows = rows();
				return !rows.isEmpty() && rows.get(rows.size() - 1).equals(row);
			}
		};
	}

	private static Message receive(final PacketCollector collector) throws Exception {
		final Packet[] got = new Packet[1];
		StandInRun.idleUntil("a message at the friend", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				got[0] = collector.pollResult();
				return got[0] != null;
			}
		});
		return (Message) got[0];
	}

	private static Message chatMessage(String body) {
		Message m = new Message(MARK, Message.Type.chat);
		m.setBody(body);
		return m;
	}

	private void pressMenu(int entry) {
		chat.findViewById(R.id.buttonPlusMenu).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		chat.findViewById(entry).performClick();
	}

	private static AlertDialog latestDialog(String what) throws Exception {
		final AlertDialog[] dialog = new AlertDialog[1];
		StandInRun.idleUntil(what, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				dialog[0] = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
				return dialog[0] != null && dialog[0].isShowing();
			}
		});
		return dialog[0];
	}

	@Test
	public void aChatOpensWithTheContactsHeaderAndHistoryByDay() throws Exception {
		signIn();
		openChat(ANNA);

		assertEquals("Anna Smith", ((TextView) chat.findViewById(R.id.textName)).getText().toString());
		assertEquals(R.drawable.presence_offline,
				shadowOf(((ImageView) chat.findViewById(R.id.imageViewStatus)).getDrawable()).getCreatedFromResId());
		assertEquals(java.util.Arrays.asList("|", "> Are you coming tonight?", "< Yes!", "< See you at eight"), rows());
		View separator = messages().getView(0, null, list());
		assertTrue(((TextView) separator.findViewById(R.id.textViewDate)).getText().toString().endsWith("2025"));
		View sent = messages().getView(1, null, list());
		assertEquals("Are you coming tonight?", ((TextView) sent.findViewById(R.id.textViewMessageR)).getText().toString());
		View received = messages().getView(2, null, list());
		assertEquals("Yes!", ((TextView) received.findViewById(R.id.textViewMessageL)).getText().toString());
	}

	@Test
	public void sentTextReachesTheFriendAndIsShownStoredAndCleared() throws Exception {
		XMPPConnection anna = run.friend("100002", "token-anna");
		PacketCollector inbox = anna.createPacketCollector(new PacketTypeFilter(Message.class));
		signIn();
		openChat(ANNA);
		EditText field = (EditText) chat.findViewById(R.id.EditTextMsg);
		Button send = (Button) chat.findViewById(R.id.ButtonSend);

		send.performClick();
		field.setText("Hello Anna");
		Message typing = receive(inbox);
		assertNotNull(typing.getExtension("composing", "http://jabber.org/protocol/chatstates"));
		send.performClick();

		Message got = receive(inbox);
		assertEquals("Hello Anna", got.getBody());
		assertEquals(MARK, got.getFrom());
		StandInRun.idleUntil("the sent row", lastRow("> Hello Anna"));
		assertEquals("", field.getText().toString());
		List<MessageFb> stored = app().getLogMessage().getMessages(ANNA, false);
		assertEquals("Hello Anna", stored.get(stored.size() - 1).getMsg());
		assertNull(inbox.pollResult());
		anna.disconnect();
	}

	@Test
	public void aReceivedMessageShowsInTheOpenChatOrRaisesTheUnreadCountAndNotification() throws Exception {
		XMPPConnection brian = run.friend("100003", "token-brian");
		signIn();
		openChat(ANNA);
		XMPPConnection anna = run.friend("100002", "token-anna");
		anna.sendPacket(chatMessage("Are you there?"));
		StandInRun.idleUntil("Anna's message", lastRow("< Are you there?"));

		brian.sendPacket(chatMessage("Call me"));
		final NotificationManager notifications = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
		StandInRun.idleUntil("the message notification", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(notifications).getNotification(0) != null;
			}
		});
		User b = app().getEntityManager().getUser(BRIAN);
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
		StandInRun.idleUntil("the typing line hidden", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return typing.getVisibility() == View.GONE;
			}
		});

		Message composing = new Message(MARK, Message.Type.chat);
		composing.addExtension(new ChatStateExtension(ChatState.composing));
		anna.sendPacket(composing);
		StandInRun.idleUntil("the typing line", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return typing.getVisibility() == View.VISIBLE;
			}
		});
		anna.sendPacket(chatMessage("Done typing"));
		StandInRun.idleUntil("the message", lastRow("< Done typing"));
		assertEquals(View.GONE, typing.getVisibility());
		anna.disconnect();
	}

	private static <T extends View> T find(View root, Class<T> type) {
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
		grid.performItemClick(null, 0, 0);
		assertEquals("hi \uD83D\uDE00", field.getText().toString());
		find(panel, Button.class).performClick();
		assertEquals("hi ", field.getText().toString());

		Spanned smiley = messages().parseEmoticons("see you :-) (y)");
		assertEquals(2, smiley.getSpans(0, smiley.length(), ImageSpan.class).length);
	}

	@Test
	public void aMessageCanBeCopiedOrDeletedAndTheConversationCleared() throws Exception {
		signIn();
		openChat(ANNA);

		list().getOnItemLongClickListener().onItemLongClick(list(), null, 2, 0);
		latestDialog("the message menu").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Yes!", clipboard.getText().toString());

		list().getOnItemLongClickListener().onItemLongClick(list(), null, 2, 0);
		latestDialog("the message menu").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		StandInRun.idleUntil("the message to go", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !rows().contains("< Yes!");
			}
		});
		assertEquals(2, app().getLogMessage().getCountMessages(ANNA));

		pressMenu(R.id.buttonMenuDelete);
		latestDialog("the clear question").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandInRun.idleUntil("an empty chat", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return messages().getCount() == 0;
			}
		});
		assertEquals(0, app().getLogMessage().getCountMessages(ANNA));
	}
}
