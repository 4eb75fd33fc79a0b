package com.selrilor.application;

import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Presence;

import java.util.Collection;

/**
 * A RosterListener that ignores every event, for subclasses that handle only some of them.
 */
public class RosterAdapter implements RosterListener {

	public void entriesAdded(Collection<String> addresses) {
	}

	public void entriesUpdated(Collection<String> addresses) {
	}

	public void entriesDeleted(Collection<String> addresses) {
	}

	public void presenceChanged(Presence presence) {
	}
}
