package com.selrilor;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void theLauncherActivityShowsTheSignInButton() {
		TestApp.fresh();
		ActivityLoginFb activity = Robolectric.buildActivity(ActivityLoginFb.class).setup().get();

		Button login = (Button) activity.findViewById(R.id.ButtonFacebookConnect);
		assertEquals(activity.getString(R.string.button_login), login.getText().toString());
	}
}
