/*
 * Drives the settings screen and the chat appearance screen with Robolectric, pressing
 * preferences, dialogs, list rows and the colour picker. It then checks both what lands in the
 * default shared preferences and what the app does with it next: the contact grid, the LED colour
 * of favourite notifications, the chat background and how message rows look. Tests that need an
 * account sign in through the shared rule; openAnnasChat signs in only when the connection state
 * is not already SUCCESSFUL. The helpers idle the main looper after clicks because dialogs and
 * their callbacks run only when the looper is processed.
 */
package com.selrilor.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.selrilor.ActivityLoginFb;
import com.selrilor.ChatCanvasActivity;
import com.selrilor.R;
import com.selrilor.SelriLorActivity;
import com.selrilor.SimpleChatApplication;
import com.selrilor.StandInRun;
import com.selrilor.TestApp;
import com.selrilor.adapter.message.ListAdapterMessageMedia;
import com.selrilor.application.Queue;
import com.selrilor.application.StateConnection;
import com.selrilor.entity.User;
import com.selrilor.service.NotificationFactory;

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
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

	/**
	 * Uid of the contact whose favourite flag, message log and chat are exercised; openAnnasChat
	 * looks it up in the contacts loaded at sign-in.
	 */
	private static final String ANNA = "-100002@chat.facebook.com";
	@Rule
	public final StandInRun run = new StandInRun();

	/**
	 * findPreference returns null for an unknown key, so a wrong key makes the caller's check
	 * fail.
	 */
	@SuppressWarnings("deprecation")
	private static Preference entry(ActivitySetting settings, String key) {
		return settings.findPreference(key);
	}

	/**
	 * Invokes the click listener directly instead of a UI click, so the preference must have one;
	 * the first test checks this for each clickable key.
	 */
	@SuppressWarnings("deprecation")
	private static void click(ActivitySetting settings, String key) {
		Preference preference = settings.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	/**
	 * Idles first so a dialog opened by posted work exists, then takes the latest one; isShowing
	 * rejects an earlier dialog that has already been dismissed.
	 */
	private static AlertDialog shownDialog() {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/**
	 * Idles after the click so the button's handler and any work it posts finish before the caller
	 * asserts.
	 */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Sends a down and then an up at the same point, 10 ms apart, as one tap at x, y.
	 */
	private static void touch(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Picks pure red in the colour picker that is showing and presses OK. */
	private static void pickRed() {
		AlertDialog picker = shownDialog();
		View hue = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
		// y of 0 is the top edge of the hue bar, and x of 1 keeps the touch inside the view.
		touch(hue, 1, 0);
		View square = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
		// The right end of the top edge of the saturation and brightness square is full saturation
		// and full brightness, which with the hue gives the pure red the picker reports.
		touch(square, square.getMeasuredWidth(), 0);
		press(picker, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void everySettingIsOfTheTypeTheCodeReadsAndItsChangeIsWhatTheAppThenUses() throws Exception {
		// setup() runs create, start and resume, so the preference hierarchy exists before the
		// lookups.
		ActivitySetting settings = Robolectric.buildActivity(ActivitySetting.class).setup().get();
		String[] checkboxes = { "checkbox_preference", "setting_led", "vibrate", "screen_on", "enable_log",
				"favorite_enable_notify", "favorite_led", "favorite_vibrate", "view_contact_offline", "view_search",
				"options_view_status", "show_group_birthdays", "sync_messages", "start_boot" };
		// The key is the assertion message, so a failure names the preference that has the wrong
		// type.
		for (String key : checkboxes) assertTrue(key, entry(settings, key) instanceof CheckBoxPreference);
		assertTrue(entry(settings, "sound_preference") instanceof RingtonePreference);
		assertTrue(entry(settings, "favorite_sound_notify") instanceof RingtonePreference);
		for (String key : new String[] { "reset", "license", "about_view", "clear_favorite", "clear_message", "chat_setting", "select_color_led" }) {
			assertTrue(key, entry(settings, key).getOnPreferenceClickListener() != null);
		}
		// Before any change the contact list mode is group.
		assertEquals("group", ((ListPreference) entry(settings, "contact_list")).getValue());

		ListPreference mode = (ListPreference) entry(settings, "contact_list");
		// Mirrors the framework: the change listener may veto, and the value is stored only if it
		// returns true. A veto would leave the grid hidden at the end.
		if (mode.getOnPreferenceChangeListener().onPreferenceChange(mode, "grid")) mode.setValue("grid");
		((CheckBoxPreference) entry(settings, "view_contact_offline")).setChecked(false);
		// Clicking sync_messages is answered with the pref_message_effect text shown as a toast.
		click(settings, "sync_messages");
		assertEquals(settings.getString(R.string.pref_message_effect), ShadowToast.getTextOfLatestToast());

		// The sign-in happens after the changes, so the contact list is built with grid mode and
		// offline contacts hidden.
		SelriLorActivity contacts = run.signIn("token-mark").get();
		android.widget.GridView grid = (android.widget.GridView) contacts.findViewById(R.id.gridView);
		assertEquals(View.VISIBLE, grid.getVisibility());
		// The grid shows 2 entries, fewer than the 4 users the account loads, with offline
		// contacts now hidden.
		assertEquals(2, grid.getAdapter().getCount());
	}

	@Test
	public void theLedColourIsPickedAndFavouriteNotificationsUseIt() throws Exception {
		ActivitySetting settings = Robolectric.buildActivity(ActivitySetting.class).setup().get();

		click(settings, "select_color_led");
		pickRed();

		// The picked colour is stored as an int under color_led; the default of 0 makes a missing
		// value fail.
		assertEquals(Color.RED, TestApp.pref().getInt("color_led", 0));
		User anna = new User(ANNA);
		anna.setFullName("Anna Smith");
		// The favourite notification is built directly from the same preferences with an empty
		// queue, and its LED colour must equal the stored one.
		Notification favourite = NotificationFactory.createNotificationFavorite(settings, SelriLorActivity.class, anna, TestApp.pref(), true,
				new Queue<String>());
		assertEquals(Color.RED, favourite.ledARGB);
	}

	@Test
	public void clearingFavouritesAndMessagesAsksFirst() throws Exception {
		// Signs in first so the entity manager and the message log belong to an account before the
		// favourite is added.
		run.signIn("token-mark");
		TestApp.app().getEntityManager().addFavorite(ANNA);
		ActivitySetting settings = Robolectric.buildActivity(ActivitySetting.class).setup().get();

		click(settings, "clear_favorite");
		AlertDialog question = shownDialog();
		// Nothing is cleared while the dialog waits, so the action really needs the positive
		// button.
		assertTrue(TestApp.app().getEntityManager().isFavorite(ANNA));
		press(question, DialogInterface.BUTTON_POSITIVE);
		assertFalse(TestApp.app().getEntityManager().isFavorite(ANNA));

		click(settings, "clear_message");
		question = shownDialog();
		// After sign-in the log holds 3 messages for this contact, and all of them are gone once
		// the dialog is confirmed.
		assertEquals(3, TestApp.app().getLogMessage().getCountMessages(ANNA));
		press(question, DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, TestApp.app().getLogMessage().getCountMessages(ANNA));
	}

	@Test
	public void resetWipesEverythingAndSignsOut() throws Exception {
		ActivityController<SelriLorActivity> contacts = run.signIn("token-mark");
		TestApp.app().getEntityManager().addFavorite(ANNA);
		// The app's folder on external storage, named after the package, exists after sign-in, and
		// the reset must delete it.
		File folder = new File(Environment.getExternalStorageDirectory(), TestApp.context().getPackageName());
		assertTrue(folder.exists());
		// The contact list is paused here so that resume() later shows how it reacts to the
		// signed-out state.
		contacts.pause();
		ActivitySetting settings = Robolectric.buildActivity(ActivitySetting.class).setup().get();

		click(settings, "reset");
		press(shownDialog(), DialogInterface.BUTTON_POSITIVE);

		assertTrue(settings.isFinishing());
		assertNull(TestApp.pref().getString("token_access", null));
		assertNull(Session.getActiveSession());
		assertFalse(folder.exists());
		// The message log and the user table are read per account, so the uid is set again before
		// each query; both are then empty for the contact.
		TestApp.app().getLogMessage().setAccount("100001");
		assertEquals(0, TestApp.app().getLogMessage().getCountMessages(ANNA));
		TestApp.app().getUserSqlManager().setAccount("100001");
		assertFalse(TestApp.app().getUserSqlManager().isPreferredFriend(ANNA));
		// On resume without a token, the contact list starts the login activity.
		contacts.resume();
		Intent next = shadowOf(contacts.get()).getNextStartedActivity();
		assertEquals(ActivityLoginFb.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void licenceAndAboutOpenTheirDialogs() throws Exception {
		ActivitySetting settings = Robolectric.buildActivity(ActivitySetting.class).setup().get();

		click(settings, "license");
		// The licence dialog shows license_text as its message; the about dialog is checked only
		// for its command layout.
		assertEquals(settings.getString(R.string.license_text), shadowOf(shownDialog()).getMessage().toString());
		click(settings, "about_view");
		AlertDialog about = shownDialog();
		assertTrue(about.findViewById(R.id.layoutDialogCommand) != null);
	}

	/**
	 * Clicks a row of the list dialog that is showing: performItemClick is given the row's view,
	 * its position and an id equal to the position. It then idles so any dialog the choice opens
	 * appears.
	 */
	private static void pickRow(int row) {
		AlertDialog list = shownDialog();
		ListView rows = list.getListView();
		rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void chatBackgroundsByColourPhotoOrWallpaperAreStoredShownAndUsed() throws Exception {
		ActivityController<CanvasPreference> controller = Robolectric.buildActivity(CanvasPreference.class).setup();
		CanvasPreference canvas = controller.get();
		ImageView preview = (ImageView) canvas.findViewById(R.id.imageBackgroundCanvas);

		canvas.findViewById(R.id.prefBackground).performClick();
		// Row 0 is a plain colour: the background type is stored as 0, and after the red pick the
		// preview shows a ColorDrawable of that colour.
		pickRow(0);
		pickRed();
		assertEquals(0, TestApp.pref().getInt("canvas_background", -1));
		assertEquals(Color.RED, ((ColorDrawable) preview.getDrawable()).getColor());

		canvas.findViewById(R.id.prefBackground).performClick();
		pickRow(1);
		// Row 1 starts an ACTION_PICK request for a result; the test answers it itself with a file
		// URI.
		Intent gallery = shadowOf(canvas).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		File photo = new File(canvas.getCacheDir(), "beach.png");
		// A 400 by 100 picture is much wider than the screen, so the saved image's proportions
		// show it was cropped to the screen.
		Bitmap wide = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
		wide.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(photo);
		wide.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(canvas).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Intent crop = shadowOf(canvas).getNextStartedActivityForResult().intent;
		// The crop request runs as a real CropImage activity, and its result code and intent are
		// passed back, so the stored file is what the cropper produced.
		Activity cropper = Robolectric.buildActivity(eu.janmuller.android.simplecropimage.CropImage.class, crop).setup().get();
		shadowOf(canvas).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		// After the crop the type is 1, and canvas_background_url holds the path of the saved
		// file.
		assertEquals(1, TestApp.pref().getInt("canvas_background", -1));
		Bitmap saved = BitmapFactory.decodeFile(TestApp.pref().getString("canvas_background_url", null));
		android.util.DisplayMetrics screen = canvas.getResources().getDisplayMetrics();
		// The saved width/height ratio must match the screen's within 0.02.
		assertEquals((float) screen.widthPixels / screen.heightPixels, (float) saved.getWidth() / saved.getHeight(), 0.02f);
		assertEquals(Color.BLUE, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));
		// A chat opened now draws the same blue image as its window background.
		ChatCanvasActivity chat = openAnnasChat();
		Bitmap shown = ((android.graphics.drawable.BitmapDrawable) chat.getWindow().getDecorView().getBackground()).getBitmap();
		assertEquals(Color.BLUE, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));

		canvas.findViewById(R.id.prefBackground).performClick();
		pickRow(2);
		// Row 2 picks a built-in wallpaper: the type is stored as 100, the file path is removed,
		// and the preview uses the wlp_1_min drawable.
		assertEquals(100, TestApp.pref().getInt("canvas_background", -1));
		assertNull(TestApp.pref().getString("canvas_background_url", null));
		assertEquals(R.drawable.wlp_1_min, shadowOf(preview.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void balloonsFontsAndChatOptionsAreStoredAndTheNextChatUsesThem() throws Exception {
		CanvasPreference canvas = Robolectric.buildActivity(CanvasPreference.class).setup().get();
		canvas.findViewById(R.id.prefSend).performClick();
		// Row 0 for sent balloons and row 2 for received ones; the chosen names are read back from
		// balloon_send and balloon_rcv below rather than written out in the test.
		pickRow(0);
		canvas.findViewById(R.id.prefRcv).performClick();
		pickRow(2);
		canvas.findViewById(R.id.selectTypeFont).performClick();
		// The font type, size and style dialogs are answered with items 3, 4 and 1, which are read
		// back below as plain ints.
		shadowOf(shownDialog()).clickOnItem(3);
		canvas.findViewById(R.id.selectSizeFont).performClick();
		shadowOf(shownDialog()).clickOnItem(4);
		canvas.findViewById(R.id.selectStyleFont).performClick();
		shadowOf(shownDialog()).clickOnItem(1);
		((CheckBox) canvas.findViewById(R.id.checkBoxViewIcon)).setChecked(false);
		((CheckBox) canvas.findViewById(R.id.checkBoxClock)).setChecked(true);
		((CheckBox) canvas.findViewById(R.id.checkBoxSlide)).setChecked(true);
		String send = TestApp.pref().getString("balloon_send", null);
		String rcv = TestApp.pref().getString("balloon_rcv", null);
		assertEquals(3, TestApp.pref().getInt("balloon send", -1));
		assertEquals(4, TestApp.pref().getInt("size_font", -1));
		assertEquals(1, TestApp.pref().getInt("style_font", -1));
		assertFalse(TestApp.pref().getBoolean("icon_chat", true));
		assertTrue(TestApp.pref().getBoolean("clock_english", false));
		assertTrue(TestApp.pref().getBoolean("canvas_switch", false));
		// buildBallon maps a stored balloon name to its drawable, and the preview must show that
		// same resource id.
		int sendBalloon = com.selrilor.adapter.message.FactoryComponentMessage.buildBallon(send).getIdCartoon();
		assertEquals(sendBalloon, shadowOf(((ImageView) canvas.findViewById(R.id.imageBalloonSend)).getDrawable()).getCreatedFromResId());

		ChatCanvasActivity chat = openAnnasChat();
		ListView list = (ListView) chat.findViewById(R.id.listViewMessage);
		ListAdapterMessageMedia messages = (ListAdapterMessageMedia) list.getAdapter();
		// Row 0 of the adapter is the date row, so rows 1 and 2 are the sent and the received
		// message.
		View sent = messages.getView(1, null, list);
		View received = messages.getView(2, null, list);
		TextView text = (TextView) sent.findViewById(R.id.textViewMessageR);
		// Size item 4 gives 22sp: the text size in pixels divided by scaledDensity converts back
		// to sp.
		assertEquals(22f, text.getTextSize() / canvas.getResources().getDisplayMetrics().scaledDensity, 0.1f);
		assertTrue(text.getTypeface().isBold());
		// With clock_english on, the time reads as 12-hour with AM or PM.
		assertTrue(((TextView) sent.findViewById(R.id.textTimeDateR)).getText().toString().matches("\\d+:\\d\\d [AP]M"));
		assertEquals(sendBalloon, shadowOf(sent.findViewById(R.id.layoutMessageBalloonR).getBackground()).getCreatedFromResId());
		assertEquals(com.selrilor.adapter.message.FactoryComponentMessage.buildBallon(rcv).getIdCartoon(),
				shadowOf(received.findViewById(R.id.layoutMessageBalloonL).getBackground()).getCreatedFromResId());
		// With icon_chat off, the received row hides the avatar.
		assertEquals(View.GONE, received.findViewById(R.id.imageViewAvatarL).getVisibility());

		// Switching to the classic view sets custom_view, and the next chat builds its rows from
		// chattingLayout.
		canvas.findViewById(R.id.checkBoxClassicChat).performClick();
		assertTrue(TestApp.pref().getBoolean("custom_view", false));
		TestApp.pref().edit().putString("balloon_send", "fumetto_verde_scuro_b").commit();
		chat = openAnnasChat();
		list = (ListView) chat.findViewById(R.id.listViewMessage);
		assertTrue(list.getAdapter().getView(1, null, list).findViewById(R.id.chattingLayout) != null);
		// The dark green balloon's time is drawn opaque.
		assertEquals(0xff, ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.timestampSend)).getCurrentTextColor() >>> 24);
		// The date row keeps its date in classic view, and is never recycled as a message.
		TextView day = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textViewDate);
		assertTrue(day.getText().toString().matches(".+, \\d{4}"));
		assertFalse(list.getAdapter().getItemViewType(0) == list.getAdapter().getItemViewType(1));
	}

	private ChatCanvasActivity openAnnasChat() throws Exception {
		// Signs in only when the connection is not already SUCCESSFUL, so a test that signed in
		// earlier keeps its account and is not signed in twice.
		if (StandInRun.state() != StateConnection.SUCCESSFUL) run.signIn("token-mark");
		User anna = TestApp.app().getEntityManager().getUser(ANNA);
		// The contact reaches the chat as the Parcelable user extra, the same round trip UserTest
		// checks.
		final ChatCanvasActivity chat = Robolectric.buildActivity(ChatCanvasActivity.class,
				new Intent(TestApp.context(), ChatCanvasActivity.class).putExtra("user", anna)).setup().get();
		// The message list gets its adapter once loading finishes, so this waits for it; callers
		// can then ask the adapter for rows.
		StandInRun.idleUntil("the messages", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((ListView) chat.findViewById(R.id.listViewMessage)).getAdapter() != null;
			}
		});
		return chat;
	}
}
