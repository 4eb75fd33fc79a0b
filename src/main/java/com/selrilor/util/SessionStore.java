/*
 * Writes an access token into the given SharedPreferences and resets the expiry and last-update
 * values to zero. clear does the same with a null token, which SharedPreferences treats as
 * removing the key. save reports the commit result; clear ignores it.
 */
package com.selrilor.util;

import android.content.SharedPreferences;

public class SessionStore {
	public static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	private static final String LAST_UPDATE =  "last_update";
	
	public static boolean save(String token, SharedPreferences session) {
	       SharedPreferences.Editor editor = session.edit();
	       editor.putString(TOKEN, token);
	       editor.putLong(EXPIRES, 0);
	       editor.putLong(LAST_UPDATE, 0);
	       return editor.commit();
	 }
	
	public static void clear(SharedPreferences session) {
	       SharedPreferences.Editor editor = session.edit();
	       editor.putString(TOKEN, null);
	       editor.putLong(EXPIRES, 0);
	       editor.putLong(LAST_UPDATE, 0);
	       editor.commit();
	 }
}
