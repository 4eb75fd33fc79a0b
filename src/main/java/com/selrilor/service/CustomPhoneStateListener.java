package com.selrilor.service;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.selrilor.SimpleChatApplication;
import com.selrilor.application.StateConnection;

/**
 * Watches mobile data; only a disconnect while SUCCESSFUL changes the stored state.
 */
public class CustomPhoneStateListener extends PhoneStateListener {

	private SimpleChatApplication application;
	
	public CustomPhoneStateListener(Context context) {
		super();
		this.application = SimpleChatApplication.getInstance(context.getApplicationContext());
	}

	/**
	 * Left empty, so this overload reacts to nothing.
	 */
	@Override
	public void onDataConnectionStateChanged(int state, int networkType) {
		
	}

	@Override
	public void onDataConnectionStateChanged(int state) {
		super.onDataConnectionStateChanged(state);
		
		// a lost data connection while fully connected marks the connection as failed
		if (state==TelephonyManager.DATA_DISCONNECTED &&
				application.getStateConnection().getCurrentState() == StateConnection.SUCCESSFUL) {
			application.getStateConnection().setCurrentState(StateConnection.CONNECTION_FAILED);
		}
	}

}
