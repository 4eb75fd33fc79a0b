/*
 * Static helpers that send FQL text queries and Graph requests over HTTP and turn the JSON replies
 * into app objects. Most readers follow one path: build a query string, pass it to fqlQuery, which
 * packs it with format, method and token through encodeUrl and fetches the reply with
 * getHttpContent, then parse the text as a JSON array. Errors are caught inside each method and
 * printed, and the caller gets null, 0, false, an empty list or a partly filled result, depending
 * on the method. The only shared state is the two public base URL fields.
 */
package com.selrilor.feature;

import android.os.Bundle;
import android.util.Pair;

import com.facebook.android.Util;
import com.selrilor.entity.MessageFb;
import com.selrilor.entity.User;
import com.selrilor.util.BitmapUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFunction {
	/**
	 * fqlQuery appends "?" and the encoded parameters directly after this value, giving
	 * ".../method/?query=...".
	 */
	public static String baseUrl = "https://api.facebook.com/method/";
	/**
	 * getIcon and updateStatus append a path such as "me/feed" straight after this, so the value
	 * has to end with a slash.
	 */
	public static String graphUrl = "https://graph.facebook.com/";

	/**
	 * Fills the caller's map with one UserInfo per friend, keyed by uid; an entry with the same
	 * uid is replaced and other entries are kept. Any failure ends the loop, and the entries
	 * already put stay in the map.
	 */
	public static void getUserInfo(String accessToken,
			Map<String, UserInfo> userInfoMap) {
		try {
			String query = "SELECT uid, birthday_date, status, devices, online_presence FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1=me())";
			String response = FacebookFunction.fqlQuery(accessToken, query);
			JSONArray json = new JSONArray(response);
			for (int i = 0; i < json.length(); i++) {
				UserInfo userInfo = new UserInfo(null, null, null);
				JSONObject array = json.getJSONObject(i);
				// getString turns a JSON null into the text "null", so that text is mapped back to
				// null before createDate sees it.
				String data = array.getString("birthday_date");
				String uid = array.getString("uid");
				// status and devices hold nested JSON, which getString returns as JSON text;
				// getStatus and getDevices parse that text again.
				String status = getStatus(array.getString("status"));
				String device = getDevices(array.getString("devices"));
				if (data != null) {
					data = data.equals("null") ? null : data;
					userInfo.setBirthday(data != null ? createDate(data) : null);
				}
				userInfo.setStatus(status);
				userInfo.setUid(uid);
				userInfo.setDevices(device);
				if (uid != null)
					userInfoMap.put(uid, userInfo);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The response is JSON array text. Only the "os" of the first entry is kept, and an empty
	 * array or the text "null" gives null.
	 */
	protected static String getDevices(String response) throws JSONException {
		if (response.equals("null"))
			return null;
		JSONArray array1 = new JSONArray(response);
		if (array1.length() == 0) {
			return null;
		}
		return array1.getJSONObject(0).getString("os");
	}
	
	/**
	 * Parses the status JSON text and returns its "message". The text "null" gives null, and an
	 * object without "message" throws, which in getUserInfo ends the loop.
	 */
	protected static String getStatus(String object) throws JSONException {
		if (object.equals("null"))
			return null;
		JSONObject array = new JSONObject(object);
		return array.getString("message");
	}

	/**
	 * The count is the number of rows in the reply. Any failure also gives 0, so a 0 can mean
	 * either no unread notifications or a failed request.
	 */
	public static int getUnreadNotifications(String accessToken) {
		try {
			String query = "SELECT notification_id FROM notification WHERE recipient_id=me() AND is_unread = 1";
			String response = FacebookFunction.fqlQuery(accessToken, query);
			JSONArray json = new JSONArray(response);
			return json.length();
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Builds one NotificationFb per row, in reply order. A row that fails to parse is dropped by
	 * the inner catch and the rest are kept. If the whole request or parse fails, the list comes
	 * back empty.
	 */
	public static LinkedList<NotificationFb> getNotifications(String accessToken) {
		LinkedList<NotificationFb> notifications = new LinkedList<NotificationFb>();
		try {
			String query = "SELECT notification_id, sender_id, title_html, body_html, title_text, created_time, href, is_unread, object_type, object_id FROM notification WHERE recipient_id=me()";
			String response = FacebookFunction.fqlQuery(accessToken, query);
			// Encodes with the platform default charset and decodes as UTF-8, so the text is
			// unchanged only when that default is UTF-8. A null reply throws here and ends in the
			// outer catch.
			JSONArray json = new JSONArray(new String(response.getBytes(),
					"UTF-8"));
			for (int i = 0; i < json.length(); i++) {
				try {
					JSONObject array = json.getJSONObject(i);
					NotificationFb n = new NotificationFb();
					n.setTitleHtml(array.getString("title_html"));
					n.setBodyText(array.getString("body_html"));
					n.setTitleText(array.getString("title_text"));
					n.setObjectId(array.getString("object_id"));
					n.setType(array.getString("object_type"));
					n.setHref(array.getString("href"));
					// notification_id and created_time are read as text and parsed, so a
					// non-numeric value throws NumberFormatException and only that row is dropped.
					Integer id = Integer.parseInt(array
							.getString("notification_id"));
					Long createdTime = Long.parseLong(array
							.getString("created_time"));
					n.setId(id);
					n.setCreatedTime(createdTime);
					n.setUserUid(array.getString("sender_id"));
					// Any text other than "0", including "null", counts as unread.
					n.setUnread(!array.getString("is_unread").equals("0"));
					notifications.addLast(n);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return notifications;
	}

	/**
	 * Returns each friend's uid and full name. A parse failure part way through keeps the friends
	 * already added.
	 */
	public static List<User> getAllFriends(String accessToken) {
		List<User> friends = new LinkedList<User>();
		try {
			String query = "SELECT uid, first_name, middle_name, last_name, online_presence, status FROM user WHERE  uid IN(SELECT uid2 FROM friend WHERE uid1=me())";
			String response = FacebookFunction.fqlQuery(accessToken, query);
			try {
				JSONArray json = new JSONArray(response);
				for (int i = 0; i < json.length(); i++) {
					JSONObject array = json.getJSONObject(i);
					String uid = array.getString("uid");
					User friend = new User(uid);
					String firstName = array.getString("first_name");
					String middleName = array.getString("middle_name");
					String lastName = array.getString("last_name");
					// The middle name goes in only when it is non-empty; for example "Ann", "",
					// "Lee" gives "Ann Lee".
					String fullName = middleName.length() > 0 ? (firstName
							+ " " + middleName + " " + lastName) : (firstName
							+ " " + lastName);
					friend.setFullName(fullName);
					friend.setUid(uid);
					friends.add(friend);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return friends;
	}

	/**
	 * First finds the inbox thread whose two recipients are uid1 and uid2, in either order, then
	 * pages its messages newest first up to max. Only the listed exceptions give null; other
	 * runtime exceptions reach the caller.
	 */
	public static List<MessageFb> getAllMessage(String accessToken, String jid,
			String uid1, String uid2, int max) {
		try {
			List<MessageFb> messages = new LinkedList<MessageFb>();
			String query = "SELECT thread_id, recipients FROM thread WHERE folder_id = 0";
			String response = FacebookFunction.fqlQuery(accessToken, query);
			JSONArray jsonArray = new JSONArray(response);
			String threadId = null;
			int i, cursor, cursorPrev;
			for (i = 0; i < jsonArray.length(); i++) {
				JSONObject object = jsonArray.getJSONObject(i);
				JSONArray array = new JSONArray(
						object.getString("recipients"));
				if (array.length() == 2) {
					String a = array.getString(0);
					String b = array.getString(1);
					// When several threads match, each later match overwrites threadId, so the
					// last one wins.
					if ((a.equals(uid1) && b.equals(uid2))
							|| (b.equals(uid1) && a.equals(uid2)))
						threadId = object.getString("thread_id");
				}
			}
			// cursorPrev starts 30 above cursor, so the loop's first check passes before any row
			// is counted; a max of 0 or less adds no page.
			cursor = 0;
			cursorPrev = 30;
			// Paging goes on only while the last page added exactly 30 rows and fewer than max
			// were asked for. For example, 30 rows on LIMIT 0,30 give cursor 30 and cursorPrev 60,
			// so the next query is LIMIT 30,30. No page asks for more than max in all.
			while (cursorPrev - cursor == 30 && cursor < max) {
				String query1 = "SELECT body, created_time, author_id FROM message WHERE thread_id="
						+ threadId
						+ " ORDER BY created_time DESC LIMIT "
						+ cursor
						+ "," + Math.min(30, max - cursor);
				// cursor moves up before the rows are counted, and cursorPrev grows by one per
				// row, so after a page their difference is that page's row count; with max 40, a
				// full first page leads to LIMIT 30,10.
				cursor = cursorPrev;
				String response1 = FacebookFunction.fqlQuery(accessToken,
						query1);
				JSONArray jsonArray1 = new JSONArray(response1);
				for (i = 0; i < jsonArray1.length(); i++) {
					JSONObject obj = jsonArray1.getJSONObject(i);
					long created_time = obj.getLong("created_time");
					String msg = obj.getString("body");
					// created_time is in seconds; the product is long arithmetic because
					// created_time is a long.
					Date d = new Date(1000 * created_time);
					String st_author = obj.getString("author_id");
					MessageFb message = new MessageFb(msg, d);
					message.setUid(jid);
					// Every message not written by uid1 is marked as sent.
					if (!st_author.equals(uid1))
						message.setSend(true);
					messages.add(message);
					cursorPrev++;
				}
			}
			return messages;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		catch (NullPointerException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns true only when the reply is an object with the new post's "id". An error reply, one
	 * that does not parse, or an IOException gives false.
	 */
	public static boolean updateStatus(String accessToken, String message) {
		try {
			Bundle bundle = new Bundle();
			bundle.putString("message", message);
			bundle.putString("access_token", accessToken);
			String url = graphUrl + "me/feed";
			// Posts the message and token as parameters to the feed endpoint of the Graph URL.
			String response = Util.openUrl(url, "POST",
					bundle);
			JSONObject jsonObject = new JSONObject(response);
			if (!jsonObject.has("id"))
				return false;
			return true;
		} catch (JSONException e) {
		} catch (IOException e) {
			return false;
		}
		// Reached after a JSONException, whose catch block is empty.
		return false;
	}

	/**
	 * Takes the first row only; an empty reply throws inside the try and gives null. The user
	 * returned is flagged as the account owner.
	 */
	public static User getMe(String accessToken) {
		User user = null;
		try {
			String query = "SELECT name, uid FROM user WHERE uid=me()";
			String response = FacebookFunction.fqlQuery(accessToken, query);
			JSONArray array = new JSONArray(response);
			JSONObject json = array.getJSONObject(0);
			user = new User(json.getString("uid"));
			user.setFullName(json.getString("name"));
			user.setMe(true);
		} catch (Exception e) {
			e.printStackTrace();
			user = null;
		}
		return user;
	}

	public static byte[] getIcon(String uid, int size) {
		// With redirect=false the Graph reply is JSON holding the picture URL under "data", not
		// the image itself.
		String request = graphUrl + uid
				+ "/picture?type=normal&width=100&height=100"
				+ "&redirect=false";
		byte[] bytes = null;
		try {
			String response = FacebookFunction.getHttpContent(request, 7000);
			// Removes every backslash in the reply before parsing, including the escape backslash
			// in front of each "/".
			response = response.replace("\\", "");
			// "data" is read as JSON text and parsed again to reach its "url".
			String content = new JSONObject(response).getString("data");
			String imgUrl = new JSONObject(content).getString("url");
			// Downloads the image with a 7000 ms timeout. Any failure along the way leaves bytes
			// null.
			bytes = BitmapUtil.loadHttpImageBytes(imgUrl, 7000L);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return bytes;
	}

	/**
	 * Returns the whole body as one string. Lines are joined with no separator, so line breaks are
	 * lost. Any failure, including an HTTP error, gives null.
	 */
	public static String getHttpContent(String url, int timeout) {
		try {
			URL u = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			// If the "http.agent" property is missing, the header starts with the text "null".
			String str = System.getProperties().getProperty("http.agent")
					+ " FacebookAndroidSDK";
			conn.setRequestProperty("User-Agent", str);
			// Only the read timeout is set, and only for a positive value; fqlQuery passes -1, so
			// its reads have no timeout.
			if (timeout > 0) {
				conn.setReadTimeout(timeout);
			}
			StringBuilder sb = new StringBuilder();
			InputStream i = conn.getInputStream();
			// InputStreamReader decodes with the platform default charset.
			BufferedReader r = new BufferedReader(new InputStreamReader(i),
					1000);
			for (String line = r.readLine(); line != null; line = r.readLine()) {
				sb.append(line);
			}
			i.close();
			return sb.toString();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Maps the other participant's uid to a pair of (unseen count, thread id) for each inbox
	 * thread with exactly two recipients. A later thread with the same uid replaces the value but
	 * keeps the first insertion position. Any failure gives null.
	 */
	public static Map<String, Pair<Integer, String>> getAllThreads(
			String accessToken) {
		try {
			try {
				Map<String, Pair<Integer, String>> threads = new LinkedHashMap<String, Pair<Integer, String>>();
				// Selecting me() adds a "me" column, so each row carries the account's own uid for
				// the comparison below.
				String query = "SELECT thread_id, recipients, unseen, me() FROM thread WHERE folder_id = 0";
				String response = FacebookFunction
						.fqlQuery(accessToken, query);
				JSONArray jsonArray = new JSONArray(response);

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					JSONArray array = new JSONArray(
							object.getString("recipients"));
					int unseen = object
							.getInt("unseen");
					String me = object.getString("me");
					if (array.length() == 2) {
						String a = array.getString(0);
						String b = array.getString(1);
						// If a is the account's own uid the other party is b; otherwise a is used.
						String uid = a.equals(me) ? b : a;
						threads.put(uid, new Pair<Integer, String>(unseen, object
								.getString("thread_id")));
					}
				}
				return threads;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Fetches one page of a thread, newest first. cursor is the LIMIT offset and count the number
	 * of rows. Returns null on any failure.
	 */
	public static List<MessageFb> getMessages(String accessToken, String jid,
			String threadId, String uid1, String uid2, int cursor,
			int count) {
		List<MessageFb> messages = new LinkedList<MessageFb>();
		try {

			String query1 = "SELECT body, created_time, author_id FROM message WHERE thread_id="
					+ threadId
					+ " ORDER BY created_time DESC LIMIT "
					+ cursor
					+ "," + count;
			String response1 = FacebookFunction.fqlQuery(accessToken, query1);
			JSONArray jsonArray1 = new JSONArray(response1);
			for (int i = 0; i < jsonArray1.length(); i++) {
				JSONObject obj = jsonArray1.getJSONObject(i);
				long created_time = obj.getLong("created_time");
				String msg = obj.getString("body");
				Date d = new Date(1000 * created_time);
				String st_author = obj.getString("author_id");
				MessageFb message = new MessageFb(msg, d);
				message.setUid(jid);
				// Every message not written by uid1 is marked as sent.
				if (!st_author.equals(uid1))
					message.setSend(true);
				messages.add(message);
			}
			return messages;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * One query loads every inbox message, oldest first, because ORDER BY with no direction sorts
	 * ascending. threads maps thread id to uid. Only thread ids found in it are kept, and the
	 * messages are grouped by thread id. Threads that return no messages get no entry, and any
	 * failure gives null.
	 */
	public static Map<String, List<MessageFb>> getAllMessagesForSingleQuery(
			String accessToken, String uid2, String prefixJid, String postfixJid, Map<String,String> threads) {
		try {
			Map<String, List<MessageFb>> map = new HashMap<String, List<MessageFb>>();
			String query1 = "SELECT thread_id, body, created_time, author_id FROM message"
					+ " WHERE thread_id IN (SELECT thread_id FROM thread WHERE folder_id = 0)"
					+ " ORDER BY created_time";
			String response1 = FacebookFunction.fqlQuery(accessToken, query1);
			JSONArray jsonArray1 = new JSONArray(response1);
			for (int i = 0; i < jsonArray1.length(); i++) {
				JSONObject obj = jsonArray1.getJSONObject(i);
				String thread_id = obj.getString("thread_id");
				if (threads.containsKey(thread_id)) {
					String uid = threads.get(thread_id);
					String st_author = obj.getString("author_id");
					long created_time = obj.getLong("created_time");
					String msg = obj.getString("body");
					Date d = new Date(1000 * created_time);

					MessageFb message = new MessageFb(msg, d);
					// The jid is prefix + uid + postfix, for example "-" + "123" +
					// "@chat.facebook.com".
					message.setUid(prefixJid + uid + postfixJid);
					// Here the rule is the reverse of getMessages: a message counts as sent when
					// uid2 wrote it.
					if (st_author.equals(uid2))
						message.setSend(true);
					List<MessageFb> messages = map.get(thread_id);
					if (messages == null) {
						messages = new LinkedList<MessageFb>();
						map.put(thread_id, messages);
					}
					messages.add(message);
				}
			}
			return map;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Accepts "MM/DD" or "MM/DD/YYYY". For example, "07/04/1990" gives YEAR 1990, MONTH 6 and
	 * DAY_OF_MONTH 4. Any other shape, or a part that is not a number, gives null.
	 */
	protected static GregorianCalendar createDate(String date) {
		try {
			if (date != null) {
				String[] dates = date.split("/");
				// The calendar starts at the current time, so "MM/DD" keeps the current year and
				// time of day.
				GregorianCalendar c = new GregorianCalendar();
				if (dates.length == 2) {
					int m = Integer.parseInt(dates[0]);
					int d = Integer.parseInt(dates[1]);
					// Calendar months are zero-based, hence m - 1.
					c.set(GregorianCalendar.MONTH, m - 1);
					c.set(GregorianCalendar.DAY_OF_MONTH, d);
					return c;
				} else if (dates.length == 3) {
					int m = Integer.parseInt(dates[0]);
					int d = Integer.parseInt(dates[1]);
					int year = Integer.parseInt(dates[2]);
					c.set(GregorianCalendar.YEAR, year);
					c.set(GregorianCalendar.MONTH, m - 1);
					c.set(GregorianCalendar.DAY_OF_MONTH, d);
					return c;
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Joins the String values as key=value pairs separated by "&", in the bundle's key order;
	 * values of other types are skipped. A null bundle gives "". For example, a bundle holding
	 * query "x y" gives "query=x+y".
	 */
	public static String encodeUrl(Bundle parameters) {
		if (parameters == null) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		// The flag puts "&" only between pairs that are written, so a skipped value leaves no
		// stray separator.
		boolean first = true;
		for (String key : parameters.keySet()) {
			Object parameter = parameters.get(key);
			if (parameter instanceof String) {
				if (first) {
					first = false;
				} else {
					sb.append("&");
				}
				// The one-argument URLEncoder.encode uses the platform default charset.
				sb.append(URLEncoder.encode(key) + "="
						+ URLEncoder.encode(parameters.getString(key)));
			}
		}
		return sb.toString();
	}

	/**
	 * Sends the query as a GET with format=json and method=fql.query and returns the raw reply
	 * text, or null when getHttpContent fails.
	 */
	public static String fqlQuery(String accessToken, String query)
			throws MalformedURLException, IOException {
		Bundle parameters = new Bundle();
		parameters.putString("query", query);
		parameters.putString("format", "json");
		parameters.putString("method", "fql.query");
		parameters.putString("access_token", accessToken);
		String request = FacebookFunction.encodeUrl(parameters);
		return FacebookFunction.getHttpContent(baseUrl + "?"
				+ request, -1);

	}
}
