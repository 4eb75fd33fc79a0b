/*
 * Checks that an avatar written through one AvatarManager can be read by a second manager built on
 * the same database, as after a restart, and comes back square, looked up by uid and hash.
 */
package com.selrilor.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.selrilor.R;
import com.selrilor.TestApp;
import com.selrilor.entity.User;
import com.selrilor.sql.AvatarSqlManager;
import com.selrilor.sql.DbFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarManagerTest {

	@Test
	public void aStoredAvatarComesBackCroppedFromTheDatabaseByUidAndHash() {
		SQLiteDatabase db = DbFactory.createSimpleChatDatabase(TestApp.context(), TestApp.context().getString(R.string.dbname));
		// The picture is 120 wide and 80 high, so an 80 by 80 result shows the width was cut down
		// to the height.
		Bitmap picture = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		new AvatarManager(new AvatarSqlManager(db)).addBitmap("-2@chat.facebook.com", "h1", png.toByteArray());

		// A second manager over the same db, so the lookup has to come from the stored rows and
		// not from the first manager.
		AvatarManager afterRestart = new AvatarManager(new AvatarSqlManager(db));
		User anna = new User("-2@chat.facebook.com");
		anna.setHashAvatar("h1");
		Bitmap avatar = afterRestart.getBitmap(anna);

		assertNotNull(avatar);
		assertEquals(80, avatar.getWidth());
		assertEquals(80, avatar.getHeight());
		assertEquals(Color.RED, avatar.getPixel(40, 40));
		assertEquals("h1", afterRestart.getHash("-2@chat.facebook.com"));
		// A uid that was never stored yields null rather than an exception.
		assertNull(afterRestart.getBitmap(new User("-3@chat.facebook.com")));
	}
}
