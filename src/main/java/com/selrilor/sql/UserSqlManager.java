/*
 * Keeps a per-account list of friend uids in the SQLite table "friend", with a flag on each row
 * marking the friend as preferred. The constructor calls onCreate, which drops the table once (a
 * shared-preferences flag records this) and then creates it if it is absent. Queries, updates and
 * inserts are all tied to the current account, so setAccount has to be called before use. Errors
 * are swallowed, so a failure shows up only as false, -1 or an empty list.
 */
package com.selrilor.sql;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.util.LinkedList;
import java.util.List;

public class UserSqlManager {

	public static final int VERSION = 1;
	public static Object lock = new Object();
	public static final String DB_NAME = "simplechat";
	protected SQLiteDatabase database = null;
	private SharedPreferences pref;
	private String account;

	public UserSqlManager(SQLiteDatabase database, Context context) {
		super();
		this.pref = PreferenceManager.getDefaultSharedPreferences(context);
		this.database = database;
		this.onCreate(database);
	}

	public void onCreate(SQLiteDatabase db) {
		// The flag is false only until the first run finishes. That run drops "friend" so the
		// table is rebuilt with the columns below, and later constructions keep existing rows.
		if (pref.getBoolean("update_table_user", false) == false) {
			// drop the old table once
			db.execSQL("DROP TABLE IF EXISTS friend");
			// remember that the table has been recreated
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("update_table_user", true);
			editor.commit();
		}


		// Column order is _id, user (the owning account), uid (the friend), preferred (0 or 1).
		// getFavorites relies on this order when it reads index 2.
		String sql = "CREATE TABLE IF NOT EXISTS friend (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, user VARCHAR(500), uid varchar (500), preferred tinyint)";
		try {
			db.execSQL(sql);
		} catch (Throwable e) {
		}

	}

	/**
	 * A uid that is already stored for this account makes this return false without writing
	 * anything. Otherwise the result is true when insert returns without throwing.
	 */
	public boolean addUser(String uid, boolean favorite) {
		boolean ok = false;
		if (indexOfFriend(uid) == -1) {
			try {
				ContentValues values = new ContentValues();
				values.put("user", account);
				values.put("uid", uid);
				values.put("preferred", favorite);
				database.insert("friend", null, values);
				ok = true;
			} catch (Throwable e) {
			}
		}
		return ok;
	}

	public List<String> getFavorites() {
		List<String> fv = new LinkedList<String>();
		try {
			Cursor cursor = database.rawQuery(
					"SELECT * FROM friend WHERE preferred=1 AND user=?",
					new String[] { String.valueOf(account) });
			while (cursor.moveToNext()) {
				// With SELECT * and the column order above, index 2 is uid.
				fv.add(cursor.getString(2));
			}
			cursor.close();
		} catch (Throwable e) {
		}
		return fv;
	}

	/**
	 * Returns the _id of the first row matching both uid and account. It returns -1 when there is
	 * no row or when any error occurs.
	 */
	public int indexOfFriend(String uid) {
		int index = -1;
		try {
			Cursor cursor = database.rawQuery(
					"SELECT * FROM friend WHERE uid=?" + " AND user=?",
					new String[] { String.valueOf(uid), String.valueOf(account) });
			if (cursor.getCount() == 0) {
				cursor.close();
				return -1;
			}
			cursor.moveToFirst();
			index = cursor.getInt(cursor.getColumnIndex("_id"));
			cursor.close();
		} catch (Throwable e) {
			index = -1;
		}
		return index;
	}

	/**
	 * Deletes every row in the table, for all accounts, whether or not the row is preferred.
	 */
	public void clearPreferred() {
		try {
			database.execSQL("DELETE FROM friend");
		} catch (Throwable e) {
		}
	}

	public boolean isPreferredFriend(String uid) {
		boolean ok = false;
		try {
			Cursor cursor = database.rawQuery(
					"SELECT * FROM friend WHERE uid=?"
							+ " AND preferred=1" + " AND user=?",
					new String[] { String.valueOf(uid), String.valueOf(account) });

			int count = cursor.getCount();
			if (count > 0) {
				ok = true;
			}
			cursor.close();
		} catch (Throwable e) {
			ok = false;
		}
		return ok;
	}

	/**
	 * Only updates a row that already exists, located by the _id from indexOfFriend. An unknown
	 * uid is not inserted, so the call does nothing.
	 */
	public void setPreferredFriend(String uid, boolean b) {
		int index = indexOfFriend(uid);
		if (index != -1) {
			try {
				ContentValues values = new ContentValues();
				values.put("preferred", b);
				database.update("friend", values, "_id=" + index, null);
			} 
			catch (Throwable e) {
			}
		}
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

}
