/*
 * Holds the current connection state as one of the int codes below, plus a reconnect flag, all
 * guarded by the object's lock. Each state assignment, including the one in the constructor,
 * reports the new code as a decimal string to the handler manager under the "update_connection"
 * key.
 */
package com.selrilor.application;

public class StateConnection {

	public static final int INITIAL = 0;
	public static final int CONNECT = 1;
	public static final int CONNECTION_FAILED = 2;
	public static final int LOGGING = 3;
	public static final int LOGIN_FAILED = 4;
	public static final int AUTHENTICATE = 5;
	public static final int START_CONNECTION = 6;
	public static final int CONNECTION_CLOSED = 7;
	public static final int SUCCESSFUL = 8;

	private HandlerManager handlerManager;

	private int currentState;

	private boolean reconnect = false;

	public StateConnection(HandlerManager handlerManager, int state) {
		this.handlerManager = handlerManager;
		currentState = state;
		handlerManager.notifyHandler("update_connection", "" + state);
	}

	public synchronized void setCurrentState(int state) {
		currentState = state;
		// For example, setting CONNECTION_CLOSED sends "7".
		handlerManager.notifyHandler("update_connection", "" + state);

	}

	public synchronized int getCurrentState() {
		return currentState;
	}

	public synchronized boolean isReconnect() {
		return reconnect;
	}

	public synchronized void setReconnect(boolean reconnect) {
		this.reconnect = reconnect;
	}

}
