/*
 * Drives the launcher activity, then signs in through the shared rule and checks that the
 * resulting contact screen, the application singleton's entity manager and the default shared
 * preferences all describe one account: its display name in the header, its uid, an avatar, four
 * loaded users and the access token given to signIn.
 */
package com.selrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the launcher activity against the stand-in, signing in as Mark Rossi. It saves the
 * sign-in screen and the contact list as target/start-login.png and target/start-contacts.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	/**
	 * A new rule instance is made for each test; it supplies signIn here and the static screenshot
	 * helper.
	 */
	@Rule
	public final StandInRun run = new StandInRun();

	@Test
	public void signingInFromTheLauncherOpensTheContactListWithTheAccount() throws Exception {
		StandInRun.screenshot(Robolectric.buildActivity(ActivityLoginFb.class).setup().get(), "target/start-login.png");

		// signIn returns an activity controller; get() yields the contact list activity that every
		// later check reads from.
		SelriLorActivity contacts = run.signIn("token-mark").get();
		StandInRun.screenshot(contacts, "target/start-contacts.png");

		assertEquals("Mark Rossi", ((TextView) contacts.findViewById(R.id.TextViewNameEgo)).getText().toString());
		SimpleChatApplication app = SimpleChatApplication.getInstance(contacts);
		assertEquals("100001", app.getEntityManager().getAccount().getUid());
		assertNotNull(app.getEntityManager().getAvatarAccount());
		assertEquals(4, app.getEntityManager().getUsers().size());
		// The token passed to signIn must be stored under token_access; the empty default makes a
		// missing value fail the comparison instead of throwing.
		assertEquals("token-mark", PreferenceManager.getDefaultSharedPreferences(contacts).getString("token_access", ""));
	}
}
