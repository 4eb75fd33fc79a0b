package com.selrilor.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Opens the app's database; each SQL manager creates its own tables in it.
 */
public class DbFactory {

	public static SQLiteDatabase createSimpleChatDatabase(Context context, String name) {
		return context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
	}
}
