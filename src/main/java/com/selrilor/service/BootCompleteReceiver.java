/*
 * Restarts the app at device boot when the "start_boot" preference is set. It first rebuilds the
 * login from stored preferences, then sets "state_running" and starts the app with the login in a
 * bundle.
 */
package com.selrilor.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.selrilor.SimpleChatApplication;
import com.selrilor.entity.Login;

public class BootCompleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		
		SimpleChatApplication application = SimpleChatApplication.getInstance(context.getApplicationContext());
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		boolean startPreference = pref.getBoolean("start_boot", false);
		if (startPreference) {
			
			Login login = getLogin(pref);
			// The app starts only if the password is non-empty; otherwise the receiver does
			// nothing.
			if (login != null && login.getPassword()!=null 
					&& login.getPassword().length()!=0) {
				
				SharedPreferences.Editor edit =pref.edit();
		        edit.putBoolean("state_running", true);
		        // commit() writes synchronously, so the flag is stored before startApp runs.
		        edit.commit();
				
				Bundle bundle = new Bundle();
				bundle.putParcelable("login", login);
				application.setBundleLogin(bundle);
				application.startApp(bundle);

			}
		}
	}
	
	/**
	 * Never returns null. The login is built from the stored "sessionKey" and "token_access"
	 * values and a fixed third argument.
	 */
	private Login getLogin(SharedPreferences pref) {
		
		String idApp = pref.getString("sessionKey", "");
		String token = pref.getString("token_access", "");
		return new Login(idApp, token, "X-FACEBOOK-PLATFORM");
	}
	
}
