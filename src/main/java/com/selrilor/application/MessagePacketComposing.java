package com.selrilor.application;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * The chat state "composing" (XEP-0085), sent while the user types.
 */
public class MessagePacketComposing implements PacketExtension {

	public static final String NAMESPACE = "http://jabber.org/protocol/chatstates";

	public String getElementName() {
		return "composing";
	}

	public String getNamespace() {
		return NAMESPACE;
	}

	public String toXML() {
		return "<" + getElementName() + " xmlns=\"" + NAMESPACE + "\"/>";
	}
}
