/*
 * One client connection to the stand-in's chat (see FacebookStandIn): SASL X-FACEBOOK-PLATFORM
 * (the access token decides the account) and PLAIN (uid and token), resource binding, the roster
 * from the friend lists, presence with the picture hash, vCards, and chat messages and chat
 * states routed between connected accounts as Facebook's chat did.
 */
package standin;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class XmppSession implements Runnable {

	private static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
	private static final String CHAT_STATES = "http://jabber.org/protocol/chatstates";

	/** A parsed stanza: element name, namespace, attributes, children and text. */
	static class Element {
		final String name, namespace;
		final Map<String, String> attributes = new HashMap<String, String>();
		final List<Element> children = new ArrayList<Element>();
		final StringBuilder text = new StringBuilder();

		Element(String name, String namespace) {
			this.name = name;
			this.namespace = namespace;
		}

		Element child(String childName) {
			for (Element e : children) {
				if (e.name.equals(childName)) return e;
			}
			return null;
		}
	}

	private final FacebookStandIn server;
	private final Socket socket;
	private final Writer out;
	FacebookStandIn.Account account;
	private String resource;
	private String nonce;
	/** Null until the client sends its first presence. */
	volatile String presence;

	XmppSession(FacebookStandIn server, Socket socket) throws IOException {
		this.server = server;
		this.socket = socket;
		this.out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
	}

	@Override
	public void run() {
		try {
			XmlPullParser parser = new MXParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			int streamDepth = 0;
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					if (parser.getName().equals("stream")) {
						streamDepth = parser.getDepth();
						openStream();
					} else if (parser.getDepth() == streamDepth + 1) {
						handle(read(parser));
					}
				} else if (event == XmlPullParser.END_TAG && parser.getName().equals("stream")) {
					break;
				}
			}
		} catch (Exception e) {
			// The client went away.
		} finally {
			close();
		}
	}

	void close() {
		if (server.sessions.remove(this) && account != null && presence != null) {
			presence = null;
			broadcastPresence();
		}
		try {
			socket.close();
		} catch (IOException ignore) {
			// Already closed.
		}
	}

	private static Element read(XmlPullParser parser) throws Exception {
		Element element = new Element(parser.getName(), parser.getNamespace());
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			element.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) element.children.add(read(parser));
			else if (event == XmlPullParser.TEXT) element.text.append(parser.getText());
		}
		return element;
	}

	private synchronized void send(String xml) {
		try {
			out.write(xml);
			out.flush();
		} catch (IOException e) {
			close();
		}
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private String fullJid() {
		return account.jid() + "/" + resource;
	}

	private void openStream() {
		String features = account == null
				? "<mechanisms xmlns='" + SASL + "'><mechanism>X-FACEBOOK-PLATFORM</mechanism><mechanism>PLAIN</mechanism></mechanisms>"
				: "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>";
		send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
				+ " id='" + UUID.randomUUID() + "' from='" + FacebookStandIn.DOMAIN + "' version='1.0'>"
				+ "<stream:features>" + features + "</stream:features>");
	}

	private void handle(Element stanza) throws Exception {
		if (stanza.name.equals("auth")) {
			authenticate(stanza);
		} else if (stanza.name.equals("response")) {
			respond(stanza);
		} else if (account == null) {
			close();
		} else if (stanza.name.equals("iq")) {
			iq(stanza);
		} else if (stanza.name.equals("presence")) {
			presence(stanza);
		} else if (stanza.name.equals("message")) {
			message(stanza);
		}
	}

	// ------------------------------------------------------------------ SASL

	private void authenticate(Element auth) throws Exception {
		String mechanism = auth.attributes.get("mechanism");
		if ("X-FACEBOOK-PLATFORM".equals(mechanism)) {
			nonce = UUID.randomUUID().toString().replace("-", "");
			String challenge = "version=1&method=auth.xmpp_login&nonce=" + nonce;
			send("<challenge xmlns='" + SASL + "'>" + Base64.getEncoder().encodeToString(challenge.getBytes("UTF-8")) + "</challenge>");
		} else if ("PLAIN".equals(mechanism)) {
			String[] parts = new String(Base64.getDecoder().decode(auth.text.toString().trim()), "UTF-8").split("\0");
			FacebookStandIn.Account a = parts.length == 3 ? server.byJid(parts[1]) : null;
			succeed(a != null && a.token.equals(parts[2]) ? a : null);
		} else {
			succeed(null);
		}
	}

	private void respond(Element response) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		String text = new String(Base64.getDecoder().decode(response.text.toString().trim()), "UTF-8");
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) params.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		// The api_key and call_id parameters only need to be present, and their values are never
		// compared with anything. Facebook instead required the api_key of the application the
		// access token was issued to.
		boolean valid = nonce != null && nonce.equals(params.get("nonce")) && "auth.xmpp_login".equals(params.get("method"))
				&& params.get("api_key") != null && params.get("call_id") != null && "1.0".equals(params.get("v"));
		succeed(valid ? server.byToken(String.valueOf(params.get("access_token"))) : null);
	}

	private void succeed(FacebookStandIn.Account a) {
		if (a == null) {
			send("<failure xmlns='" + SASL + "'><not-authorized/></failure>");
		} else {
			account = a;
			send("<success xmlns='" + SASL + "'/>");
		}
	}

	// ------------------------------------------------------------------ IQ

	private void iq(Element iq) throws Exception {
		String id = escape(String.valueOf(iq.attributes.get("id")));
		String type = iq.attributes.get("type");
		Element query = iq.children.isEmpty() ? null : iq.children.get(0);
		if (!"get".equals(type) && !"set".equals(type)) return;
		if (query != null && query.name.equals("bind")) {
			Element res = query.child("resource");
			resource = res == null || res.text.length() == 0 ? "standin" : res.text.toString();
			send("<iq type='result' id='" + id + "'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>" + escape(fullJid())
					+ "</jid></bind></iq>");
		} else if (query != null && query.name.equals("session")) {
			send("<iq type='result' id='" + id + "'/>");
		} else if (query != null && "jabber:iq:roster".equals(query.namespace) && "get".equals(type)) {
			StringBuilder items = new StringBuilder();
			for (Map.Entry<String, List<String>> friend : account.friends.entrySet()) {
				FacebookStandIn.Account f = server.account(friend.getKey());
				items.append("<item jid='").append(f.jid()).append("' name='").append(escape(f.name)).append("' subscription='both'>");
				for (String list : friend.getValue()) items.append("<group>").append(escape(list)).append("</group>");
				items.append("</item>");
			}
			send("<iq type='result' id='" + id + "' to='" + escape(fullJid()) + "'><query xmlns='jabber:iq:roster'>" + items + "</query></iq>");
		} else if (query != null && "vcard-temp".equals(query.namespace) && "get".equals(type)) {
			String to = iq.attributes.get("to");
			FacebookStandIn.Account target = to == null ? account : server.byJid(to);
			if (target == null) {
				error(id, "item-not-found");
			} else {
				send("<iq type='result' id='" + id + "' from='" + target.jid() + "' to='" + escape(fullJid()) + "'><vCard xmlns='vcard-temp'><FN>"
						+ escape(target.name) + "</FN><PHOTO><TYPE>image/png</TYPE><BINVAL>"
						+ Base64.getEncoder().encodeToString(server.picture(target)) + "</BINVAL></PHOTO></vCard></iq>");
			}
		} else {
			error(id, "feature-not-implemented");
		}
	}

	private void error(String id, String condition) {
		send("<iq type='error' id='" + id + "'><error type='cancel'><" + condition
				+ " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
	}

	// ------------------------------------------------------------------ presence

	private void presence(Element stanza) throws Exception {
		String type = stanza.attributes.get("type");
		boolean first = presence == null;
		if ("unavailable".equals(type)) {
			presence = "unavailable";
		} else if (type == null || type.equals("available")) {
			Element show = stanza.child("show");
			presence = show != null && show.text.length() > 0 && !show.text.toString().equals("chat") ? "away" : "available";
		} else {
			return;
		}
		broadcastPresence();
		if (first) {
			for (String uid : account.friends.keySet()) send(presenceStanza(server.account(uid), fullJid()));
		}
	}

	/** Sends this account's presence to every connected friend that has announced itself. */
	private void broadcastPresence() {
		for (XmppSession s : server.sessions) {
			if (s.account != null && s.presence != null && s.resource != null && account.friends.containsKey(s.account.uid)) {
				try {
					s.send(presenceStanza(account, s.fullJid()));
				} catch (Exception e) {
					s.close();
				}
			}
		}
	}

	private String presenceStanza(FacebookStandIn.Account from, String to) throws Exception {
		String shown = server.presenceOf(from);
		if ("unavailable".equals(shown)) {
			return "<presence type='unavailable' from='" + from.jid() + "' to='" + escape(to) + "'/>";
		}
		return "<presence from='" + from.jid() + "' to='" + escape(to) + "'>" + ("away".equals(shown) ? "<show>away</show>" : "")
				+ "<x xmlns='vcard-temp:x:update'><photo>" + server.pictureHash(from) + "</photo></x></presence>";
	}

	// ------------------------------------------------------------------ messages

	private void message(Element stanza) {
		FacebookStandIn.Account to = server.byJid(String.valueOf(stanza.attributes.get("to")));
		if (to == null) return;
		Element body = stanza.child("body");
		String state = null;
		for (Element e : stanza.children) {
			if (CHAT_STATES.equals(e.namespace)) state = e.name;
		}
		String content;
		if (body != null) {
			content = "<body>" + escape(body.text.toString()) + "</body><active xmlns='" + CHAT_STATES + "'/>";
		} else if (state != null) {
			content = "<" + state + " xmlns='" + CHAT_STATES + "'/>";
		} else {
			return;
		}
		boolean delivered = false;
		for (XmppSession s : server.sessions) {
			if (s.account == to && s.resource != null) {
				s.send("<message type='chat' from='" + account.jid() + "' to='" + escape(s.fullJid()) + "'>" + content + "</message>");
				delivered = true;
			}
		}
		if (body != null) server.record(account, to, body.text.toString(), delivered);
	}
}
