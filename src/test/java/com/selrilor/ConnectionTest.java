/*
 * Robolectric tests cover the chat connection's lifecycle: recovery after the server drops it,
 * exit through the logout menu, and a service start from the boot broadcast. Each test uses the
 * StandInRun rule for its server, its running service and its sign-in and friend helpers. Each
 * test waits with StandInRun.idleUntil, which takes a label and a Callable condition, and asserts
 * only after that condition holds.
 */
package com.selrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.selrilor.application.StateConnection;
import com.selrilor.service.ServiceChat;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

	/**
	 * This is the signed-in account's address as the friend's roster looks it up for presence
	 * checks.
	 */
	private static final String MARK = "-100001@chat.facebook.com";
	/**
	 * A new rule instance is created for each test, so the server and service state are not shared
	 * between tests.
	 */
	@Rule
	public final StandInRun run = new StandInRun();

	@Test
	public void aDroppedConnectionShowsReconnectingAndTheServiceConnectsAgain() throws Exception {
		SelriLorActivity contacts = run.signIn("token-mark").get();
		View bar = contacts.findViewById(R.id.layoutReconnectingHome);
		// The bar must start hidden, or the first wait below would pass before the drop had any
		// effect.
		assertEquals(View.GONE, bar.getVisibility());
		// With message sync turned off the reconnect keeps the finished messenger of the first start.
		TestApp.pref().edit().putBoolean("sync_messages", false).commit();

		run.server.disconnect("100001");

		// The two waits must run in this order, because a single wait for GONE would already hold
		// before the drop is noticed.
		StandInRun.idleUntil("the reconnecting bar", StandInRun.visible(bar, View.VISIBLE));
		StandInRun.idleUntil("the bar to hide after reconnecting", StandInRun.visible(bar, View.GONE));
		assertEquals(StateConnection.SUCCESSFUL, StandInRun.state());
	}

	@Test
	public void exitStopsTheServiceAndTheFriendSeesTheAccountOffline() throws Exception {
		SelriLorActivity contacts = run.signIn("token-mark").get();
		final XMPPConnection anna = run.friend("100002", "token-anna");
		// This first waits until Anna sees Mark online, so the later offline wait measures the
		// exit and not a presence that never arrived.
		StandInRun.idleUntil("Anna to see Mark online", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return anna.getRoster().getPresence(MARK).isAvailable();
			}
		});

		contacts.findViewById(R.id.buttonMenuLogout).performClick();
		StandInRun.idleUntil("the exit question", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The exit is complete once a stopService request has been recorded, after which the test
		// destroys the service itself and clears the rule's reference.
		StandInRun.idleUntil("the contact list to close", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf((android.app.Application) TestApp.context()).getNextStoppedService() != null;
			}
		});
		run.service.destroy();
		run.service = null;

		StandInRun.idleUntil("Anna to see Mark offline", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !anna.getRoster().getPresence(MARK).isAvailable();
			}
		});
		assertTrue(contacts.isFinishing());
		assertFalse(ServiceChat.isRunning());
		// A fresh login screen that starts no other activity and shows its login button shows that
		// no usable session survived the exit.
		ActivityLoginFb next = Robolectric.buildActivity(ActivityLoginFb.class).setup().get();
		assertNull(shadowOf(next).getNextStartedActivity());
		assertEquals(View.VISIBLE, next.findViewById(R.id.layoutButtonLogin).getVisibility());
		anna.disconnect();
	}

	@Test
	public void bootStartsTheServiceWithTheStoredToken() throws Exception {
		// These preferences set up a stored sign-in with start on boot enabled, which the boot
		// broadcast relies on.
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(TestApp.context()).edit();
		edit.putBoolean("start_boot", true);
		edit.putString("sessionKey", TestApp.context().getString(R.string.applicationId));
		edit.putString("token_access", "token-mark");
		edit.commit();

		TestApp.context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		StandInRun.idleUntil("the boot broadcast", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The peek leaves the start request queued, so startRequestedService can still act
				// on it.
				return shadowOf((android.app.Application) TestApp.context()).peekNextStartedService() != null;
			}
		});
		run.startRequestedService();

		StandInRun.idleUntil("the connected state", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return StandInRun.state() == StateConnection.SUCCESSFUL;
			}
		});
		// The full name matches the account tied to the stored token, which shows the service
		// signed in with that token.
		assertEquals("Mark Rossi", SimpleChatApplication.getInstance(TestApp.context()).getEntityManager().getAccount().getFullName());
	}
}
