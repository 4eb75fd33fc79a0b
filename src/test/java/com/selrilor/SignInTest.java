/*
 * Covers sign-in failures and switching accounts on ActivityLoginFb. failSignIn sets the token
 * Session hands out, presses connect, lets the rule start the service the activity asked for, and
 * polls until the expected toast appears. The failure tests then check that the login button is
 * offered again. One test points the chat port at a port that was just closed, and the last signs
 * in successfully before checking that change user clears the stored account.
 */
package com.selrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.selrilor.application.StateConnection;
import com.selrilor.application.XMPPConnectionFactory;
import com.selrilor.entity.Login;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Rule
	public final StandInRun run = new StandInRun();

	/** Presses connect with the token and waits for the sign-in screen to show the message. */
	private ActivityLoginFb failSignIn(String token, int message) throws Exception {
		// Session.accessToken is static, so it must be set before the activity is built and
		// connect is pressed.
		Session.accessToken = token;
		final ActivityLoginFb login = Robolectric.buildActivity(ActivityLoginFb.class).setup().get();
		login.findViewById(R.id.ButtonFacebookConnect).performClick();
		// The click only asks for ServiceChat; the rule starts it, and fails the test if no
		// service was asked for.
		run.startRequestedService();
		final String expected = login.getString(message);
		StandInRun.idleUntil(expected, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return expected.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		return login;
	}

	@Test
	public void anUnknownTokenShowsFailedAccessAndTheSignInButtonAgain() throws Exception {
		ActivityLoginFb login = failSignIn("token-nobody", R.string.failed_access_facebook_connect);

		assertEquals(View.VISIBLE, login.findViewById(R.id.layoutButtonLogin).getVisibility());
		assertEquals(login.getString(R.string.button_login),
				((Button) login.findViewById(R.id.ButtonFacebookConnect)).getText().toString());
	}

	@Test
	public void aChatServerThatIsNotRunningShowsFailedConnection() throws Exception {
		// Binding port 0 gets a free port from the system, which is then closed so nothing listens
		// there. The connection fails and the state must end as CONNECTION_FAILED.
		ServerSocket closed = new ServerSocket(0);
		XMPPConnectionFactory.PORT = closed.getLocalPort();
		closed.close();

		ActivityLoginFb login = failSignIn("token-mark", R.string.failed_connection);

		assertEquals(StateConnection.CONNECTION_FAILED, StandInRun.state());
		assertEquals(View.VISIBLE, login.findViewById(R.id.layoutButtonLogin).getVisibility());
	}

	@Test
	public void changeUserClearsTheStoredAccount() throws Exception {
		run.signIn("token-mark");
		ActivityLoginFb login = Robolectric.buildActivity(ActivityLoginFb.class).setup().get();
		Button connect = (Button) login.findViewById(R.id.ButtonFacebookConnect);
		// After a successful sign-in, a newly built login screen labels the connect button with
		// the stored account's name.
		assertEquals("Mark Rossi", connect.getText().toString());

		login.findViewById(R.id.ButtonChangeUser).performClick();

		// Change user must leave no account in the default preferences, restore the login label
		// and hide its own button.
		assertNull(Login.loadUserAccount(PreferenceManager.getDefaultSharedPreferences(login)));
		assertEquals(login.getString(R.string.button_login), connect.getText().toString());
		assertEquals(View.GONE, login.findViewById(R.id.ButtonChangeUser).getVisibility());
	}
}
