/*
 * Sends a fully filled User through an Intent that is written to a Parcel and read back, the way a
 * User passes between activities. It then checks equality and each field.
 */
package com.selrilor.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class UserTest {

	@Test
	public void aUserSentInAnIntentKeepsEveryFieldAndEqualsTheOriginal() {
		User anna = new User("-2@chat.facebook.com");
		anna.setFullName("Anna Smith");
		anna.setHashAvatar("h1");
		anna.setOnline(true);
		anna.setAway(true);
		// Two ticks give the unread count of 2 that is checked on the copy.
		anna.tickMessage();
		anna.tickMessage();
		anna.setLastMessage("hi");
		anna.setStatus("At work");
		anna.setDevice("iOS");
		anna.setIsBirthday(true);
		anna.setBirthday(new GregorianCalendar(1990, 11, 16));

		Parcel parcel = Parcel.obtain();
		new Intent().putExtra("user", anna).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent received = Intent.CREATOR.createFromParcel(parcel);
		// The extras have to be unparcelled with a class loader that can find User, or the
		// Parcelable extra could not be rebuilt.
		received.setExtrasClassLoader(User.class.getClassLoader());
		User copy = received.getParcelableExtra("user");

		assertEquals(anna, copy);
		assertEquals("Anna Smith", copy.getFullName());
		assertEquals("h1", copy.getHashAvatar());
		// isMe was never set, so it must arrive false.
		assertTrue(copy.isOnline() && copy.isAway() && copy.isBirthDay() && !copy.isMe());
		assertEquals(2, copy.getCountMsgNotRead());
		assertEquals("hi", copy.getLastMessage());
		assertEquals("At work", copy.getStatus());
		assertEquals("iOS", copy.getDevice());
	}
}
