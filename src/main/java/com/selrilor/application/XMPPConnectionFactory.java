package com.selrilor.application;

import android.content.Context;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.provider.VCardProvider;

/**
 * Builds the connections to the chat server and registers the packets the app reads.
 */
public class XMPPConnectionFactory {

	/** The chat server; settings, so that a run can point them elsewhere. */
	public static String HOST = "chat.facebook.com";
	public static int PORT = 5222;
	public static String SERVICE_NAME = "chat.facebook.com";

	private static final String[] CHAT_STATES = { "active", "composing", "paused", "inactive", "gone" };

	/**
	 * vCards and chat states are parsed into their smackx classes; vcard-temp:x:update is left to
	 * Smack's default extension, which XmppUtil reads.
	 */
	public static void configure(ProviderManager providerManager) {
		providerManager.addIQProvider("vCard", "vcard-temp", new VCardProvider());
		ChatStateExtension.Provider chatState = new ChatStateExtension.Provider();
		for (String state : CHAT_STATES) {
			providerManager.addExtensionProvider(state, MessagePacketComposing.NAMESPACE, chatState);
		}
	}

	/**
	 * An unconnected connection to the chat server that logs in with the SASL mechanism named by
	 * type. The app handles a closed connection itself, so Smack does not reconnect.
	 */
	public static XMPPConnection createConnection(Context context, String type) {
		if (SASLXFacebookPlatformMechanism.NAME.equals(type)) {
			SASLAuthentication.registerSASLMechanism(type, SASLXFacebookPlatformMechanism.class);
			SASLAuthentication.supportSASLMechanism(type, 0);
		}
		ConnectionConfiguration config = new ConnectionConfiguration(HOST, PORT, SERVICE_NAME);
		config.setSASLAuthenticationEnabled(true);
		config.setReconnectionAllowed(false);
		return new XMPPConnection(config);
	}
}
