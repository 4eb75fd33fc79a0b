package com.selrilor.application;

import org.jivesoftware.smack.packet.Presence;

/**
 * The status codes the app sends with its presence.
 */
public class Status {

	public static final int AVAILABLE = 500;

	/** 500 is available; the app sends no other code, and any other counts as away. */
	public static Presence.Mode getPresenceModeFromStatus(int status) {
		return status == AVAILABLE ? Presence.Mode.available : Presence.Mode.away;
	}
}
