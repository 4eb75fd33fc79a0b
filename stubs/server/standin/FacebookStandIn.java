/*
 * Stand-in for Facebook's servers that the app talks to, for runs and tests (own code, JDK and the
 * project's own dependencies only; the real services are gone). It serves XMPP chat on a TCP port
 * (XmppSession) and, on an HTTP port, the FQL method endpoint, the Graph picture and feed calls,
 * the cloud media store and thumbnail images. Every answer is computed from the data file
 * (stubs/server/data.json) and from what the clients send.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class FacebookStandIn {

	public static final String DOMAIN = "chat.facebook.com";

	/** A Facebook account of the data file. */
	public static class Account {
		public String uid, name, token, status, birthday, device;
		/** "available", "away" or "unavailable" while no client of the account is connected. */
		public String presence;
		int color;
		/** Friend uid to the friend lists he is in. */
		final Map<String, List<String>> friends = new LinkedHashMap<String, List<String>>();
		public final List<String> feed = new CopyOnWriteArrayList<String>();

		public String jid() {
			return "-" + uid + "@" + DOMAIN;
		}
	}

	static class Notification {
		String id, recipient, sender, title, body, href, objectType, objectId;
		long created;
		boolean unread;
	}

	static class Post {
		final String author, body;
		final long created;

		Post(String author, String body, long created) {
			this.author = author;
			this.body = body;
			this.created = created;
		}
	}

	static class ChatThread {
		String id;
		final List<String> recipients = new ArrayList<String>();
		final Map<String, Integer> unseen = new HashMap<String, Integer>();
		final List<Post> messages = new CopyOnWriteArrayList<Post>();
	}

	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final List<Notification> notifications = new ArrayList<Notification>();
	final List<ChatThread> threads = new CopyOnWriteArrayList<ChatThread>();
	final List<XmppSession> sessions = new CopyOnWriteArrayList<XmppSession>();
	/** The FQL queries asked, in order, as a server's access log keeps them. */
	public final List<String> queries = new CopyOnWriteArrayList<String>();
	private final Map<String, byte[]> media = new HashMap<String, byte[]>();
	private final Map<String, String> mediaTypes = new HashMap<String, String>();
	private ServerSocket chatSocket;
	private HttpServer http;

	public FacebookStandIn(File dataFile) throws IOException, JSONException {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), "UTF-8"));
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject u = users.getJSONObject(i);
			Account a = new Account();
			a.uid = u.getString("uid");
			a.name = u.getString("name");
			a.token = u.getString("token");
			a.presence = u.getString("presence");
			a.status = u.isNull("status") ? null : u.getString("status");
			a.birthday = u.isNull("birthday") ? null : u.getString("birthday");
			a.device = u.isNull("device") ? null : u.getString("device");
			a.color = Integer.parseInt(u.getString("color"), 16);
			JSONObject friends = u.getJSONObject("friends");
			for (Iterator<String> it = friends.keys(); it.hasNext();) {
				String friend = it.next();
				List<String> lists = new ArrayList<String>();
				JSONArray names = friends.getJSONArray(friend);
				for (int j = 0; j < names.length(); j++) lists.add(names.getString(j));
				a.friends.put(friend, lists);
			}
			accounts.put(a.uid, a);
		}
		JSONArray notes = data.getJSONArray("notifications");
		for (int i = 0; i < notes.length(); i++) {
			JSONObject n = notes.getJSONObject(i);
			Notification note = new Notification();
			note.id = n.getString("id");
			note.recipient = n.getString("recipient");
			note.sender = n.getString("sender");
			note.title = n.getString("title");
			note.body = n.getString("body");
			note.href = n.getString("href");
			note.created = n.getLong("created");
			note.unread = n.getBoolean("unread");
			note.objectType = n.getString("object_type");
			note.objectId = n.getString("object_id");
			notifications.add(note);
		}
		JSONArray chats = data.getJSONArray("threads");
		for (int i = 0; i < chats.length(); i++) {
			JSONObject t = chats.getJSONObject(i);
			ChatThread thread = new ChatThread();
			thread.id = t.getString("id");
			JSONArray recipients = t.getJSONArray("recipients");
			for (int j = 0; j < recipients.length(); j++) thread.recipients.add(recipients.getString(j));
			JSONObject unseen = t.getJSONObject("unseen");
			for (Iterator<String> it = unseen.keys(); it.hasNext();) {
				String uid = it.next();
				thread.unseen.put(uid, unseen.getInt(uid));
			}
			JSONArray posts = t.getJSONArray("messages");
			for (int j = 0; j < posts.length(); j++) {
				JSONObject p = posts.getJSONObject(j);
				thread.messages.add(new Post(p.getString("author"), p.getString("body"), p.getLong("created")));
			}
			threads.add(thread);
		}
	}

	/** Listens on 127.0.0.1, on ports the system picks. */
	public void start() throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		chatSocket = new ServerSocket(0, 50, loopback);
		Thread acceptor = new Thread("stand-in chat") {
			@Override
			public void run() {
				try {
					while (true) {
						Socket socket = chatSocket.accept();
						XmppSession session = new XmppSession(FacebookStandIn.this, socket);
						sessions.add(session);
						new Thread(session, "stand-in chat session").start();
					}
				} catch (IOException closed) {
					// The server stopped.
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
		http = HttpServer.create(new InetSocketAddress(loopback, 0), 50);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} catch (Exception e) {
					e.printStackTrace();
					reply(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
				}
			}
		});
		http.start();
	}

	public void stop() throws IOException {
		chatSocket.close();
		for (XmppSession session : sessions) session.close();
		http.stop(0);
	}

	/** Drops the chat connections of the account, as a server going down does. */
	public void disconnect(String uid) {
		for (XmppSession session : sessions) {
			if (session.account == accounts.get(uid)) session.close();
		}
	}

	public int chatPort() {
		return chatSocket.getLocalPort();
	}

	/** "http://127.0.0.1:port/", the root of every HTTP address the stand-in serves. */
	public String httpBase() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public Account account(String uid) {
		return accounts.get(uid);
	}

	Account byToken(String token) {
		for (Account a : accounts.values()) {
			if (a.token.equals(token)) return a;
		}
		return null;
	}

	/** The account of "-uid@chat.facebook.com[/resource]" or of a plain uid. */
	Account byJid(String jid) {
		String uid = jid.split("@")[0].split("/")[0];
		return accounts.get(uid.startsWith("-") ? uid.substring(1) : uid);
	}

	/** The presence the account shows: its connected client's, or the data file's. */
	String presenceOf(Account a) {
		for (XmppSession s : sessions) {
			if (a == s.account && s.presence != null) return s.presence;
		}
		return a.presence;
	}

	ChatThread threadOf(String uid1, String uid2) {
		for (ChatThread t : threads) {
			if (t.recipients.size() == 2 && t.recipients.contains(uid1) && t.recipients.contains(uid2)) return t;
		}
		ChatThread t = new ChatThread();
		t.id = String.valueOf(5000 + threads.size() + 1);
		t.recipients.add(uid1);
		t.recipients.add(uid2);
		threads.add(t);
		return t;
	}

	/** Records a chat message in the two accounts' thread; unseen when no client got it. */
	void record(Account from, Account to, String body, boolean delivered) {
		ChatThread thread = threadOf(from.uid, to.uid);
		thread.messages.add(new Post(from.uid, body, System.currentTimeMillis() / 1000));
		if (!delivered) {
			Integer unseen = thread.unseen.get(to.uid);
			thread.unseen.put(to.uid, unseen == null ? 1 : unseen + 1);
		}
	}

	/** The account's picture: a square of its colour, as PNG. */
	byte[] picture(Account a) throws IOException {
		return image(a.color, 100, 100);
	}

	/** SHA-1 in hex of the account's picture, the hash its presence carries. */
	String pictureHash(Account a) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(picture(a))) hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}

	static byte[] image(int rgb, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	// ------------------------------------------------------------------ HTTP

	private static final Pattern PICTURE = Pattern.compile("/(\\d+)/picture");
	private static final Pattern PHOTO = Pattern.compile("/photo/(\\d+)\\.png");
	private static final Pattern THREAD_ID = Pattern.compile("thread_id=(\\d+)");
	private static final Pattern LIMIT = Pattern.compile("LIMIT (\\d+),(\\d+)");

	private void serve(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = parameters(exchange);
		Matcher m;
		if (path.equals("/method/")) {
			Account me = byToken(String.valueOf(params.get("access_token")));
			queries.add(String.valueOf(params.get("query")));
			String answer = me == null ? error(190, "Invalid OAuth access token.") : fql(me, params.get("query"));
			reply(exchange, 200, "application/json", answer.getBytes("UTF-8"));
		} else if ((m = PICTURE.matcher(path)).matches()) {
			String uid = m.group(1);
			if ("false".equals(params.get("redirect"))) {
				JSONObject data = new JSONObject().put("url", httpBase() + "photo/" + uid + ".png").put("is_silhouette", false);
				reply(exchange, 200, "application/json", new JSONObject().put("data", data).toString().getBytes("UTF-8"));
			} else {
				servePicture(exchange, uid);
			}
		} else if ((m = PHOTO.matcher(path)).matches()) {
			servePicture(exchange, m.group(1));
		} else if (path.equals("/me/feed") && "POST".equals(exchange.getRequestMethod())) {
			Account me = byToken(String.valueOf(params.get("access_token")));
			if (me == null) {
				reply(exchange, 400, "application/json", error(190, "Invalid OAuth access token.").getBytes("UTF-8"));
			} else {
				// The Graph API's feed call also takes fields such as a link or a picture. Here
				// only the message parameter is kept, and the post goes only to the account's
				// in-memory feed list. The id returned is just the uid and the feed's new size, so
				// the third post of uid 4 gives "4_3".
				me.feed.add(params.get("message"));
				reply(exchange, 200, "application/json", new JSONObject().put("id", me.uid + "_" + me.feed.size()).toString().getBytes("UTF-8"));
			}
		} else if (path.equals("/cloud")) {
			reply(exchange, 200, "text/plain", (httpBase() + "cloud/").getBytes("UTF-8"));
		} else if (path.equals("/cloud/token")) {
			reply(exchange, 200, "text/plain", (httpBase() + "cloud/upload/" + UUID.randomUUID()).getBytes("UTF-8"));
		} else if (path.startsWith("/cloud/upload/") && "POST".equals(exchange.getRequestMethod())) {
			String key = UUID.randomUUID().toString().replace("-", "");
			synchronized (media) {
				media.put(key, read(exchange.getRequestBody()));
				mediaTypes.put(key, exchange.getRequestHeaders().getFirst("Content-Type"));
			}
			reply(exchange, 200, "text/plain", key.getBytes("UTF-8"));
		} else if (path.startsWith("/cloud/view/")) {
			String key = path.substring("/cloud/view/".length());
			byte[] bytes;
			String type;
			synchronized (media) {
				bytes = media.get(key);
				type = mediaTypes.get(key);
			}
			if (bytes == null) reply(exchange, 404, "text/plain", new byte[0]);
			else reply(exchange, 200, type, bytes);
		} else if (path.startsWith("/vi/") || path.startsWith("/maps/api/staticmap") || path.startsWith("/media/")) {
			// Thumbnails and linked images: an image whose colour follows the address.
			int colour = (exchange.getRequestURI().toString().hashCode() & 0x7f7f7f) | 0x404040;
			// The real YouTube and Google Maps image hosts return the actual thumbnail or map.
			// Here the image is a flat 200 by 150 colour taken from the hash of the full request
			// address. The masks keep each channel between 0x40 and 0x7f, and the same address
			// always gets the same colour.
			reply(exchange, 200, "image/png", image(colour, 200, 150));
		} else {
			reply(exchange, 404, "text/plain", new byte[0]);
		}
	}

	private void servePicture(HttpExchange exchange, String uid) throws IOException {
		Account a = accounts.get(uid);
		if (a == null) reply(exchange, 404, "text/plain", new byte[0]);
		else reply(exchange, 200, "image/png", picture(a));
	}

	private static String error(int code, String message) throws JSONException {
		return new JSONObject().put("error_code", code).put("error_msg", message).toString();
	}

	/** The answer to one of the FQL queries the app sends, for the account of the token. */
	String fql(Account me, String query) throws Exception {
		// Facebook parsed FQL, but here a query is recognised only by the substrings each branch
		// tests for. The selected columns decide little: only first_name, unseen and me() change
		// the fields a row gets. Any query that no branch matches gets error 601.
		JSONArray rows = new JSONArray();
		if (query.contains("FROM user WHERE uid=me()")) {
			rows.put(new JSONObject().put("name", me.name).put("uid", me.uid));
		} else if (query.contains("FROM user WHERE") && query.contains("uid1=me()")) {
			for (String uid : me.friends.keySet()) {
				Account f = accounts.get(uid);
				JSONObject row = new JSONObject().put("uid", f.uid);
				if (query.contains("first_name")) {
					String[] names = f.name.split(" ", 2);
					row.put("first_name", names[0]).put("middle_name", "").put("last_name", names.length > 1 ? names[1] : "");
				}
				row.put("birthday_date", f.birthday == null ? JSONObject.NULL : f.birthday);
				row.put("status", f.status == null ? JSONObject.NULL : new JSONObject().put("message", f.status));
				row.put("devices", f.device == null ? JSONObject.NULL : new JSONArray().put(new JSONObject().put("os", f.device)));
				String presence = presenceOf(f);
				row.put("online_presence", "available".equals(presence) ? "active" : "away".equals(presence) ? "idle" : "offline");
				rows.put(row);
			}
		} else if (query.contains("FROM notification")) {
			boolean unreadOnly = query.contains("is_unread = 1");
			for (Notification n : notifications) {
				if (!n.recipient.equals(me.uid) || (unreadOnly && !n.unread)) continue;
				JSONObject row = new JSONObject().put("notification_id", n.id);
				if (!unreadOnly) {
					row.put("sender_id", n.sender).put("title_html", "<a>" + n.title + "</a>").put("body_html", n.body)
							.put("title_text", n.title).put("created_time", n.created).put("href", n.href)
							.put("is_unread", n.unread ? "1" : "0").put("object_type", n.objectType).put("object_id", n.objectId);
				}
				rows.put(row);
			}
		} else if (query.contains("FROM thread WHERE folder_id = 0") && !query.contains("FROM message")) {
			for (ChatThread t : threads) {
				if (!t.recipients.contains(me.uid)) continue;
				JSONObject row = new JSONObject().put("thread_id", t.id).put("recipients", new JSONArray(t.recipients));
				if (query.contains("unseen")) {
					Integer unseen = t.unseen.get(me.uid);
					row.put("unseen", unseen == null ? 0 : unseen);
				}
				if (query.contains("me()")) row.put("me", me.uid);
				rows.put(row);
			}
		} else if (query.contains("FROM message WHERE thread_id IN")) {
			List<Object[]> all = new ArrayList<Object[]>();
			for (ChatThread t : threads) {
				if (!t.recipients.contains(me.uid)) continue;
				for (Post p : t.messages) all.add(new Object[] { t.id, p });
			}
			Collections.sort(all, new Comparator<Object[]>() {
				@Override
				public int compare(Object[] a, Object[] b) {
					return Long.valueOf(((Post) a[1]).created).compareTo(((Post) b[1]).created);
				}
			});
			for (Object[] entry : all) rows.put(post((Post) entry[1]).put("thread_id", entry[0]));
		} else if (query.contains("FROM message WHERE thread_id=")) {
			Matcher id = THREAD_ID.matcher(query);
			Matcher limit = LIMIT.matcher(query);
			ChatThread thread = null;
			if (id.find()) {
				for (ChatThread t : threads) {
					if (t.id.equals(id.group(1)) && t.recipients.contains(me.uid)) thread = t;
				}
			}
			if (thread != null) {
				List<Post> posts = new ArrayList<Post>(thread.messages);
				Collections.reverse(posts);
				int offset = 0;
				int count = posts.size();
				if (limit.find()) {
					offset = Integer.parseInt(limit.group(1));
					count = Integer.parseInt(limit.group(2));
				}
				for (int i = offset; i < Math.min(posts.size(), offset + count); i++) rows.put(post(posts.get(i)));
			}
		} else {
			return error(601, "Parser error: unexpected query.");
		}
		return rows.toString();
	}

	private static JSONObject post(Post p) throws JSONException {
		return new JSONObject().put("body", p.body).put("created_time", p.created).put("author_id", p.author);
	}

	private static Map<String, String> parameters(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		if ("POST".equals(exchange.getRequestMethod())
				&& String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded")) {
			query = new String(read(exchange.getRequestBody()), "UTF-8");
		}
		Map<String, String> params = new HashMap<String, String>();
		if (query == null) return params;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Runs the stand-in with the data file given, or stubs/server/data.json, until stopped. */
	public static void main(String[] args) throws Exception {
		FacebookStandIn server = new FacebookStandIn(new File(args.length > 0 ? args[0] : "stubs/server/data.json"));
		server.start();
		System.out.println("chat 127.0.0.1:" + server.chatPort() + ", http " + server.httpBase());
		Thread.currentThread().join();
	}
}
