/*
 * Checks what the app posts outside the contact list itself: the unread balloon, the notifications
 * screen, the chat service's foreground and reconnecting notifications, per-message notifications
 * with their sound, and the home-screen widget. Each test signs in through the StandInRun rule,
 * which also opens friend connections that send chat messages to MARK. waitForNotification and
 * idleUntil poll the main looper until the posted state appears. Notification ids 0 and 2 are read
 * directly from the shadow NotificationManager, so the tests depend on the id the app uses for
 * each kind.
 */
package com.selrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selrilor.entity.User;
import com.selrilor.feature.NotificationFb;
import com.selrilor.widget.WidgetProvider;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationTest {

	/**
	 * The signed-in account's uid; chatMessage addresses every message to it.
	 */
	private static final String MARK = "-100001@chat.facebook.com";
	private static final String ANNA = "-100002@chat.facebook.com";
	private static final String BRIAN = "-100003@chat.facebook.com";

	@Rule
	public final StandInRun run = new StandInRun();

	private NotificationManager notifications() {
		return (NotificationManager) TestApp.context().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static Message chatMessage(String body) {
		// Only the recipient, chat type and body are set; the sender shows up as the friend whose
		// connection sends the packet, as the title check on BRIAN's message expects.
		Message m = new Message(MARK, Message.Type.chat);
		m.setBody(body);
		return m;
	}

	/** Waits for the status-bar notification of that id to carry the text. */
	private Notification waitForNotification(final int id, final String text) throws Exception {
		// Polls until a notification with that id exists and its content text equals the given
		// text.
		StandInRun.idleUntil("notification " + id + ": " + text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Notification n = shadowOf(notifications()).getNotification(id);
				return n != null && text.equals(String.valueOf(shadowOf(n).getContentText()));
			}
		});
		// The looper is not run between the last poll and this lookup, so this returns the
		// notification that met the condition.
		return shadowOf(notifications()).getNotification(id);
	}

	private ActivityController<ActivityNotification> openNotifications(SelriLorActivity contacts) throws Exception {
		// The click only queues an intent. The helper waits for one to appear and then builds
		// ActivityNotification from the last matching intent, as the system would.
		contacts.findViewById(R.id.layoutNotify).performClick();
		StandInRun.idleUntil("the notifications screen to be asked for", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(contacts).peekNextStartedActivity() != null;
			}
		});
		return StandInRun.startRequestedActivity(contacts, ActivityNotification.class);
	}

	@Test
	public void theBalloonCountsUnreadFacebookNotificationsUntilTheScreenIsOpened() throws Exception {
		ActivityController<SelriLorActivity> controller = run.signIn("token-mark");
		final SelriLorActivity contacts = controller.get();
		final View balloon = contacts.findViewById(R.id.layoutNotifyBalloon);
		// The balloon shows only once the notification count has arrived, so the test waits for it
		// before reading the count of 2.
		StandInRun.idleUntil("the balloon", StandInRun.visible(balloon, View.VISIBLE));
		assertEquals("2", ((TextView) contacts.findViewById(R.id.textNotify)).getText().toString());

		openNotifications(contacts);
		// Opening the screen and then pausing and resuming the contact list must leave the balloon
		// hidden.
		controller.pause().resume();

		assertEquals(View.GONE, balloon.getVisibility());
	}

	@Test
	public void theScreenListsNotificationsNewestFirstWithPhotosAndOpensTheirLinks() throws Exception {
		final ActivityNotification screen = openNotifications(run.signIn("token-mark").get()).get();
		final ListView list = (ListView) screen.findViewById(R.id.listNotification);
		StandInRun.idleUntil("the notifications and the first sender's photo", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits for all three items, and for the first row's photo to become a bitmap with
				// the expected pixel at (10, 10).
				if (list.getAdapter().getCount() != 3) return false;
				ImageView photo = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.imageView);
				return photo.getDrawable() instanceof BitmapDrawable
						&& ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(10, 10) == Color.rgb(0x43, 0xA0, 0x47);
			}
		});
		// Expected order of notification ids from position 0 down: 9002, 9001, 9003.
		String[] ids = { "9002", "9001", "9003" };
		for (int i = 0; i < 3; i++) assertEquals(Integer.valueOf(ids[i]), ((NotificationFb) list.getAdapter().getItem(i)).getId());
		assertEquals("Brian Dean likes your status.",
				((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.titleNotification)).getText().toString());

		// Item 0 carries a link and opens it in an ACTION_VIEW intent; tapping item 2 shows the
		// url_not_available toast instead.
		list.performItemClick(null, 0, 0);
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://m.facebook.com/100001/posts/777", opened.getDataString());
		list.performItemClick(null, 2, 2);
		assertEquals(screen.getString(R.string.url_not_available), ShadowToast.getTextOfLatestToast());

		// Records the server's query count, clicks menu item 1, then waits for at least one more
		// query and for the progress view to leave VISIBLE; the list must still hold three items.
		final int asked = run.server.queries.size();
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		((org.robolectric.fakes.RoboMenuItem) menu.findItem(1)).click();
		StandInRun.idleUntil("the refresh", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return run.server.queries.size() > asked && screen.findViewById(R.id.progressLoadNotifications).getVisibility() != View.VISIBLE;
			}
		});
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void theServiceShowsItIsConnectedAndWhenItReconnects() throws Exception {
		run.signIn("token-mark");
		// The rule's service controller holds the foreground notification, which must be ongoing
		// and titled with the app name.
		Notification connected = shadowOf(run.service.get()).getLastForegroundNotification();
		assertTrue((connected.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(TestApp.context().getString(R.string.app_name), shadowOf(connected).getContentTitle());

		// Dropping the account's chat connection on the server must lead to notification 2 with
		// the reconnecting text followed by three dots.
		run.server.disconnect("100001");

		waitForNotification(2, TestApp.context().getString(R.string.reconnecting) + "...");
	}

	@Test
	public void messagesPostOneContactsNotificationThenASummaryWithSoundUnlessSilentOrOff() throws Exception {
		// Counts every MediaPlayer that Robolectric creates as one sound played.
		final AtomicInteger sounds = new AtomicInteger();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(android.media.MediaPlayer player, ShadowMediaPlayer shadow) {
				sounds.incrementAndGet();
			}
		});
		XMPPConnection brian = run.friend("100003", "token-brian");
		XMPPConnection anna = run.friend("100002", "token-anna");
		run.signIn("token-mark");

		brian.sendPacket(chatMessage("Call me"));
		// One message yields notification 0 titled with the sender's name; its tap intent opens
		// the chat with BRIAN as the user extra.
		Notification one = waitForNotification(0, "Call me");
		assertEquals("Brian Dean", shadowOf(one).getContentTitle());
		Intent tap = shadowOf(one.contentIntent).getSavedIntent();
		assertEquals(ChatCanvasActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(BRIAN, ((User) tap.getParcelableExtra("user")).getUid());
		StandInRun.idleUntil("the message sound", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sounds.get() == 1;
			}
		});

		((AudioManager) TestApp.context().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		TestApp.context().sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
		anna.sendPacket(chatMessage("Me too"));
		waitForNotification(0, "There are 2 messages from 2 contacts");

		// With checkbox_preference false and notification 0 cancelled, BRIAN's third message still
		// reaches his user entity but posts no notification 0. The sound count stays at the single
		// sound played for the first message.
		android.preference.PreferenceManager.getDefaultSharedPreferences(TestApp.context()).edit()
				.putBoolean("checkbox_preference", false).commit();
		notifications().cancel(0);
		brian.sendPacket(chatMessage("Anyone?"));
		StandInRun.idleUntil("Brian's third message", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "Anyone?".equals(SimpleChatApplication.getInstance(TestApp.context()).getEntityManager().getUser(BRIAN).getLastMessage());
			}
		});
		assertNull(shadowOf(notifications()).getNotification(0));
		assertEquals(1, sounds.get());
		brian.disconnect();
		anna.disconnect();
	}

	@Test
	public void theWidgetShowsTheLastMessageAndCountsAndOpensThatChat() throws Exception {
		run.signIn("token-mark");
		final XMPPConnection anna = run.friend("100002", "token-anna");
		// Creates a WidgetProvider instance with the appwidget layout; its id is used to fetch the
		// rendered view.
		final int widget = shadowOf(AppWidgetManager.getInstance(TestApp.context())).createWidget(WidgetProvider.class, R.layout.appwidget);
		// A new widget after a first sign-in shows the account, and a tap opens the contact list.
		Intent tap = StandInRun.waitFor("the widget with the account", new Callable<Intent>() {
			@Override
			public Intent call() {
				// The click is retried on every poll until an activity start is recorded on the
				// application's shadow.
				shadowOf(AppWidgetManager.getInstance(TestApp.context())).getViewFor(widget).findViewById(R.id.widgetCanvas).performClick();
				return shadowOf(RuntimeEnvironmentApp.get()).getNextStartedActivity();
			}
		});
		assertEquals(SelriLorActivity.class.getName(), tap.getComponent().getClassName());

		anna.sendPacket(chatMessage("Widget test"));
		StandInRun.idleUntil("the widget with Anna's message", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View view = shadowOf(AppWidgetManager.getInstance(TestApp.context())).getViewFor(widget);
				ImageView avatar = (ImageView) view.findViewById(R.id.iconWidget);
				// Waits for an unread count of 1 and for the avatar bitmap to have the expected
				// pixel at (40, 40).
				return "1".equals(((TextView) view.findViewById(R.id.viewCountMessage)).getText().toString())
						&& avatar.getDrawable() instanceof BitmapDrawable
						&& ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(40, 40) == Color.rgb(0xE5, 0x39, 0x35);
			}
		});
		View view = shadowOf(AppWidgetManager.getInstance(TestApp.context())).getViewFor(widget);
		// The user count is shown after a dash and a space, here 3.
		assertEquals("- 3", ((TextView) view.findViewById(R.id.viewCountUser)).getText().toString());
		assertEquals(R.drawable.presence_online,
				shadowOf(((ImageView) view.findViewById(R.id.imageViewStatus)).getDrawable()).getCreatedFromResId());
		assertTrue(((ImageView) view.findViewById(R.id.imageText)).getDrawable() instanceof BitmapDrawable);

		// Once a message is shown, tapping the canvas opens ANNA's chat instead of the contact
		// list.
		view.findViewById(R.id.widgetCanvas).performClick();
		Intent chat = shadowOf(RuntimeEnvironmentApp.get()).getNextStartedActivity();
		assertEquals(ChatCanvasActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(ANNA, ((User) chat.getParcelableExtra("user")).getUid());
		anna.disconnect();
	}

	/**
	 * Casts TestApp.context() to the Application, whose shadow records activities started from the
	 * widget's clicks.
	 */
	private static class RuntimeEnvironmentApp {
		static android.app.Application get() {
			return (android.app.Application) TestApp.context();
		}
	}
}
