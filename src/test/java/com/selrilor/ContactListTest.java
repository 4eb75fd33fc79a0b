/*
 * Drives the contact list screen end to end against the chat and web server that the StandInRun
 * rule starts. Each test signs in through the rule, which returns the SelriLorActivity, and then
 * reads what the list adapters bind. Where a change is pushed from the server or from a friend
 * connection the rule opens, the test polls the main looper until the change shows. The helpers
 * flatten the ExpandableListView's adapter into header texts and child uids, find a contact's row,
 * and open menus. The contacts field is assigned at the start of every test, and all helpers read
 * it, so they work only after signIn.
 */
package com.selrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selrilor.adapter.GridImageAdapter;
import com.selrilor.adapter.ListAdapterContact;
import com.selrilor.adapter.ListAlphabeticalAdapter;
import com.selrilor.adapter.ListGroupAdapterContact;
import com.selrilor.entity.User;
import com.selrilor.preference.ActivitySetting;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactListTest {

	/**
	 * The four friend uids the assertions refer to. Each begins with a minus sign, and
	 * contactsShown relies on that to tell contacts apart from group headers.
	 */
	private static final String ANNA = "-100002@chat.facebook.com";
	private static final String BRIAN = "-100003@chat.facebook.com";
	private static final String CARLA = "-100004@chat.facebook.com";
	private static final String DARIO = "-100005@chat.facebook.com";

	/**
	 * Before each test the rule starts the server and points the app at it, and after the test it
	 * stops the server; signIn and friend both need that running server.
	 */
	@Rule
	public final StandInRun run = new StandInRun();
	/**
	 * The contact list activity of the current test; it stays null until the test assigns it from
	 * signIn, so the view helpers below fail on null before then.
	 */
	private SelriLorActivity contacts;

	private ExpandableListView groups() {
		return (ExpandableListView) contacts.findViewById(R.id.expandableListView);
	}

	/** Each group header's text followed by its children's uids, as the expandable list holds them. */
	private List<String> groupsShown() {
		ExpandableListAdapter adapter = groups().getExpandableListAdapter();
		List<String> shown = new ArrayList<String>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			// Passing a null convertView makes the adapter build a fresh header on every call. A
			// contact filed under several groups is added once per group, as ANNA is under both
			// OPEN CONVERSATIONS and OFFLINE.
			View header = adapter.getGroupView(g, true, null, groups());
			shown.add(((TextView) header.findViewById(R.id.groupNameText)).getText().toString());
			for (int c = 0; c < adapter.getChildrenCount(g); c++) shown.add((String) adapter.getChild(g, c));
		}
		return shown;
	}

	/** The contacts the group list shows, each once, in order. */
	private List<String> contactsShown() {
		List<String> shown = new ArrayList<String>();
		for (String entry : groupsShown()) {
			// Headers never start with a minus and uids always do, so the prefix test keeps only
			// contacts. The contains check drops a contact's second and later appearances and
			// keeps first-seen order, so ANNA, BRIAN, ANNA gives ANNA, BRIAN.
			if (entry.startsWith("-") && !shown.contains(entry)) shown.add(entry);
		}
		return shown;
	}

	/** The row of the contact, as the group list binds it under the first group holding him. */
	private View row(String uid) {
		ExpandableListAdapter adapter = groups().getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				// Groups are scanned in order, and the child view is bound fresh with a null
				// convertView and isLastChild false, so the row reflects the adapter's current
				// data for the first group holding the uid.
				if (uid.equals(adapter.getChild(g, c))) return adapter.getChildView(g, c, false, null, groups());
			}
		}
		// Reached when no group lists the uid; this fails the calling test with the uid in the
		// message.
		throw new AssertionError(uid + " is not listed");
	}

	private static int imageResource(View row, int id) {
		// Reads the drawable resource that Robolectric's shadow records as the source of the
		// ImageView's drawable, so tests compare R.drawable ids rather than pixels.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * A condition for idleUntil that rebinds the contact's row on every poll, so it sees presence
	 * updates and not a view captured earlier.
	 */
	private Callable<Boolean> presenceIcon(final String uid, final int drawable) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return imageResource(row(uid), R.id.ImageViewShow) == drawable;
			}
		};
	}

	private void pressMenu(int entry) {
		contacts.findViewById(R.id.imageViewMenu).performClick();
		// Runs the main looper for half a second so the opened menu is laid out before its entry
		// is looked up on the activity and clicked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		contacts.findViewById(entry).performClick();
	}

	@Test
	public void groupModeShowsTheFriendListsWithPresenceAvatarsAndUnreadMessages() throws Exception {
		contacts = run.signIn("token-mark").get();

		// Each header ends in its child count in parentheses. ANNA and BRIAN each appear twice,
		// because each sits in one group above and again under OFFLINE or WORK.
		assertEquals(java.util.Arrays.asList("OPEN CONVERSATIONS (1)", ANNA, "CLOSE FRIENDS (1)", BRIAN,
				"OFFLINE (2)", ANNA, DARIO, "WORK (2)", BRIAN, CARLA), groupsShown());
		View anna = row(ANNA);
		assertEquals("2", text(anna, R.id.TextViewMsgCount));
		assertEquals("See you at eight", text(anna, R.id.textViewLastMessage));
		assertEquals(R.drawable.presence_offline, imageResource(anna, R.id.ImageViewShow));
		assertEquals(R.drawable.presence_away, imageResource(row(CARLA), R.id.ImageViewShow));
		// The avatar is filled in after the row is first bound, so the test polls until the pixel
		// at (50, 50) of BRIAN's avatar bitmap has the expected colour.
		StandInRun.idleUntil("Brian's avatar", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ImageView avatar = (ImageView) row(BRIAN).findViewById(R.id.ImageViewUser);
				return ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(50, 50) == Color.rgb(0x43, 0xA0, 0x47);
			}
		});
	}

	@Test
	public void eachListModeShowsTheContactsAndATapOpensTheChat() throws Exception {
		contacts = run.signIn("token-mark").get();
		// Parallel arrays: the name each mode saves under the contact_list preference, and the
		// adapter class that mode installs.
		String[] modes = { "list", "alphabetical", "grid" };
		Class<?>[] adapters = { ListAdapterContact.class, ListAlphabeticalAdapter.class, GridImageAdapter.class };
		for (int i = 0; i < modes.length; i++) {
			pressMenu(R.id.buttonMenuSelectList);
			AlertDialog dialog = StandInRun.waitFor("the list-mode dialog", new Callable<AlertDialog>() {
				@Override
				public AlertDialog call() {
					AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
					return d != null && d.isShowing() ? d : null;
				}
			});
			// Maps the loop index to a dialog item: i 0 clicks item 0, i 1 clicks item 2 and i 2
			// clicks item 3, so item 1 is never picked here.
			shadowOf(dialog).clickOnItem(i == 0 ? 0 : i + 1);
			dialog.dismiss();
			final Class<?> type = adapters[i];
			StandInRun.idleUntil(modes[i] + " mode", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// The alphabetical mode is checked on the expandable list, the grid mode on
					// the GridView and the list mode on ListViewUsers. The poll ends once that
					// view holds an instance of the mode's adapter class.
					Object adapter = type == ListAlphabeticalAdapter.class ? groups().getExpandableListAdapter()
							: type == GridImageAdapter.class ? ((GridView) contacts.findViewById(R.id.gridView)).getAdapter()
									: ((ListView) contacts.findViewById(R.id.ListViewUsers)).getAdapter();
					return type.isInstance(adapter);
				}
			});
			assertEquals(modes[i], TestApp.pref().getString("contact_list", null));
			if (type == ListAlphabeticalAdapter.class) {
				// Each contact falls under a header for his initial letter. Packed position (1, 0)
				// is the first child of group B, so the click opens BRIAN's chat, the same contact
				// that flat position 1 gives in the other two modes.
				assertEquals(java.util.Arrays.asList("A (1)", ANNA, "B (1)", BRIAN, "C (1)", CARLA, "D (1)", DARIO), groupsShown());
				groups().performItemClick(new View(contacts), groups().getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
			} else {
				android.widget.AbsListView list = (android.widget.AbsListView) contacts.findViewById(
						type == GridImageAdapter.class ? R.id.gridView : R.id.ListViewUsers);
				ListAdapter adapter = list.getAdapter();
				// The flat lists hold all four users, ANNA first; position 1 is therefore BRIAN,
				// which the chat check below expects.
				assertEquals(4, adapter.getCount());
				assertEquals(ANNA, ((User) adapter.getItem(0)).getUid());
				list.performItemClick(null, 1, 1);
			}
			// getNextStartedActivity removes the intent it returns, so on each pass of the loop
			// the wait sees only the chat that this mode's click started.
			Intent chat = StandInRun.waitFor("the chat", new Callable<Intent>() {
				@Override
				public Intent call() {
					return shadowOf(contacts).getNextStartedActivity();
				}
			});
			assertEquals(ChatCanvasActivity.class.getName(), chat.getComponent().getClassName());
			assertEquals(BRIAN, ((User) chat.getParcelableExtra("user")).getUid());
		}
	}

	@Test
	public void aFriendsPresenceChangesHisRowWhileTheListIsOpen() throws Exception {
		contacts = run.signIn("token-mark").get();
		assertEquals(R.drawable.presence_offline, imageResource(row(DARIO), R.id.ImageViewShow));

		// Logging in a second client under DARIO's id must turn his row online while the list
		// stays open.
		XMPPConnection dario = run.friend("100005", "token-dario");
		StandInRun.idleUntil("Dario online", presenceIcon(DARIO, R.drawable.presence_online));
		// Checks that DARIO no longer appears at or after the OFFLINE (1) header. If that header
		// were missing, indexOf would return -1 and subList would throw.
		assertFalse(groupsShown().subList(groupsShown().indexOf("OFFLINE (1)"), groupsShown().size()).contains(DARIO));
		// Anna, the last one offline, comes online, so Dario later goes offline into an empty group.
		XMPPConnection anna = run.friend("100002", "token-anna");
		StandInRun.idleUntil("Anna online", presenceIcon(ANNA, R.drawable.presence_online));

		// An available presence with mode away, sent from DARIO's own connection, must switch his
		// icon to presence_away.
		Presence away = new Presence(Presence.Type.available);
		away.setMode(Presence.Mode.away);
		dario.sendPacket(away);
		StandInRun.idleUntil("Dario away", presenceIcon(DARIO, R.drawable.presence_away));

		// With ANNA online, DARIO's disconnect makes him the only offline contact, so the group
		// must be rebuilt from empty and read OFFLINE (1).
		dario.disconnect();
		StandInRun.idleUntil("Dario offline", presenceIcon(DARIO, R.drawable.presence_offline));
		assertTrue(groupsShown().contains("OFFLINE (1)"));
		anna.disconnect();
	}

	@Test
	public void searchNarrowsTheListAndTheMenuHidesTheSearchBox() throws Exception {
		contacts = run.signIn("token-mark").get();

		((EditText) contacts.findViewById(R.id.EditSearch)).setText("da");
		StandInRun.idleUntil("the filtered list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return contactsShown().equals(java.util.Arrays.asList(DARIO));
			}
		});

		View box = contacts.findViewById(R.id.layoutSearch);
		// The first press hides the search box and saves false under view_search; the second press
		// shows the box again.
		pressMenu(R.id.buttonMenuSearch);
		StandInRun.idleUntil("the search box to hide", StandInRun.visible(box, View.GONE));
		assertFalse(TestApp.pref().getBoolean("view_search", true));
		pressMenu(R.id.buttonMenuSearch);
		StandInRun.idleUntil("the search box to show", StandInRun.visible(box, View.VISIBLE));
		assertEquals(View.VISIBLE, box.getVisibility());
	}

	@Test
	public void offlineContactsCanBeHiddenAndStatusesShown() throws Exception {
		// Written before signIn so the contact list reads these values on creation: offline
		// contacts hidden, and statuses shown in the row's last-message view.
		TestApp.pref().edit().putBoolean("view_contact_offline", false).putBoolean("options_view_status", true).commit();
		contacts = run.signIn("token-mark").get();

		// With offline contacts hidden, only BRIAN and CARLA remain and no OFFLINE header is built
		// at all.
		assertEquals(java.util.Arrays.asList(BRIAN, CARLA), contactsShown());
		assertFalse(groupsShown().toString().contains("OFFLINE"));
		assertEquals("Back in five", text(row(CARLA), R.id.textViewLastMessage));
	}

	@Test
	public void friendsDetailsShowDevicesStatusesAndTodaysBirthdays() throws Exception {
		Calendar now = Calendar.getInstance();
		// Sets DARIO's server birthday to today's month and day as MM/dd/yyyy. Calendar.MONTH
		// counts from zero, hence the plus one, so month index 2 is written as 03.
		run.server.account("100005").birthday = String.format("%02d/%02d/1992", now.get(Calendar.MONTH) + 1,
				now.get(Calendar.DAY_OF_MONTH));
		// The birthdays group appears only when show_group_birthdays is true, and the value is set
		// before sign-in.
		TestApp.pref().edit().putBoolean("show_group_birthdays", true).commit();
		contacts = run.signIn("token-mark").get();

		assertTrue(groupsShown().containsAll(java.util.Arrays.asList("BIRTHDAYS (1)", DARIO)));
		// DARIO must be the first child right after the BIRTHDAYS header. indexOf finds his first
		// appearance, so he may not appear in any earlier group.
		assertEquals(groupsShown().indexOf("BIRTHDAYS (1)") + 1, groupsShown().indexOf(DARIO));
		User dario = SimpleChatApplication.getInstance(contacts).getEntityManager().getUser(DARIO);
		assertTrue(dario.isBirthDay());
		View brian = row(BRIAN);
		// BRIAN's device icon must be visible and show the Android drawable, while ANNA's shows
		// the Apple one.
		assertEquals(View.VISIBLE, brian.findViewById(R.id.imageViewDevice).getVisibility());
		assertEquals(R.drawable.device_android_gr, imageResource(brian, R.id.imageViewDevice));
		assertEquals(R.drawable.device_apple_gr, imageResource(row(ANNA), R.id.imageViewDevice));
		assertEquals("Back in five", SimpleChatApplication.getInstance(contacts).getEntityManager().getUser(CARLA).getStatus());
	}

	/** Long-presses the contact's row and picks the entry of the menu that opens. */
	private ListView longPress(String uid) {
		ExpandableListAdapter adapter = groups().getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				if (uid.equals(adapter.getChild(g, c))) {
					// Finds the contact's flat position the way row does, then calls the
					// long-click listener directly with a null view. The menu opens as a dialog,
					// and its ListView is dug out of that dialog's decor view.
					int flat = groups().getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
					groups().getOnItemLongClickListener().onItemLongClick(groups(), null, flat, 0);
					return findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
				}
			}
		}
		throw new AssertionError(uid + " is not listed");
	}

	private static ListView findList(View view) {
		// Depth-first search in child order; it returns the first ListView found, or null when the
		// tree holds none.
		if (view instanceof ListView) return (ListView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = findList(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void favouritesJoinThePreferredGroupAndNotifyWhenTheyComeAndGo() throws Exception {
		contacts = run.signIn("token-mark").get();
		final NotificationManager notifications = (NotificationManager) contacts.getSystemService(android.content.Context.NOTIFICATION_SERVICE);

		// A contact who is not a favourite gets a one-entry menu offering add favourite; clicking
		// position 0 adds him.
		ListView menu = longPress(DARIO);
		assertEquals(1, menu.getAdapter().getCount());
		assertEquals(contacts.getString(R.string.add_favorite), menu.getAdapter().getItem(0));
		menu.performItemClick(null, 0, 0);
		StandInRun.idleUntil("Dario a favourite", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return SimpleChatApplication.getInstance(contacts).getEntityManager().isFavorite(DARIO);
			}
		});

		XMPPConnection dario = run.friend("100005", "token-dario");
		// Notification 1 must exist, and DARIO must sit alone in a PREFERRED group, before the
		// ticker text is checked.
		StandInRun.idleUntil("the favourite's online notification", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(notifications).getNotification(1) != null && groupsShown().contains("PREFERRED (1)");
			}
		});
		assertEquals("Dario Bianchi Online", shadowOf(notifications).getNotification(1).tickerText.toString());
		dario.disconnect();
		// The disconnect updates notification 1 in place, with a ticker saying offline.
		// String.valueOf turns a null ticker into "null" while polling rather than throwing.
		StandInRun.idleUntil("the favourite's offline notification", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "Dario Bianchi Offline".equals(String.valueOf(shadowOf(notifications).getNotification(1).tickerText));
			}
		});

		// Installs a package with an icon drawable into the shadow package manager. After that,
		// the long-press menu offers a second entry, view profile, after remove favourite.
		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		facebook.applicationInfo = new android.content.pm.ApplicationInfo();
		facebook.applicationInfo.packageName = facebook.packageName;
		facebook.applicationInfo.icon = 1;
		shadowOf(contacts.getPackageManager()).installPackage(facebook);
		shadowOf(contacts.getPackageManager()).addDrawableResolution(facebook.packageName, 1,
				new BitmapDrawable(contacts.getResources(), android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)));
		menu = longPress(DARIO);
		assertEquals(2, menu.getAdapter().getCount());
		assertEquals(contacts.getString(R.string.remove_favorite), menu.getAdapter().getItem(0));
		assertEquals(contacts.getString(R.string.label_view_profile), menu.getAdapter().getItem(1));
		// Picking entry 0 now removes the favourite, and the test polls until the entity manager
		// agrees.
		menu.performItemClick(null, 0, 0);
		StandInRun.idleUntil("Dario no longer a favourite", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !SimpleChatApplication.getInstance(contacts).getEntityManager().isFavorite(DARIO);
			}
		});
	}

	@Test
	public void theMenuAndHeaderDoWhatTheirEntriesSay() throws Exception {
		contacts = run.signIn("token-mark").get();

		ImageView account = (ImageView) contacts.findViewById(R.id.ImageViewIconEgo);
		// No wait is done here, so the header's account image must already be a bitmap with the
		// expected pixel at (50, 50) when signIn returns.
		assertEquals(Color.rgb(0x00, 0xAC, 0xC1), ((BitmapDrawable) account.getDrawable()).getBitmap().getPixel(50, 50));

		// Each menu entry is checked by the activity it starts, taken from the shadow's queue of
		// started activities.
		pressMenu(R.id.buttonMenuSetting);
		Intent settings = StandInRun.waitFor("the settings", new Callable<Intent>() {
			@Override
			public Intent call() {
				return shadowOf(contacts).getNextStartedActivity();
			}
		});
		assertEquals(ActivitySetting.class.getName(), settings.getComponent().getClassName());

		pressMenu(R.id.buttonMenuBuy);
		Intent buy = StandInRun.waitFor("the store", new Callable<Intent>() {
			@Override
			public Intent call() {
				return shadowOf(contacts).getNextStartedActivity();
			}
		});
		// The buy entry opens the store page in an ACTION_VIEW intent with the market URI given.
		assertEquals(Intent.ACTION_VIEW, buy.getAction());
		assertEquals("market://details?id=com.fbchatpro", buy.getDataString());
	}
}
