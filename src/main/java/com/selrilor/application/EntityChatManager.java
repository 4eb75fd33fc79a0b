/*
 * Holds the in-memory chat state for the current account and announces every change through
 * HandlerManager events. That state is users by uid, per-contact message lists cached from the
 * LogMessage store, named groups, and per-sender unread counts. Presence changes arrive through
 * update(User, groups), which moves the user in or out of groups, adjusts the inherited online
 * counter, runs installed Feature hooks and stores the user. Incoming messages go through
 * addMessage, which classifies the text with parseType, logs it and puts the sender in the
 * open-conversations group. Favorite status is persisted in UserSqlManager, while group membership
 * lives only in memory. Most public methods are synchronized on the manager, which guards the
 * plain maps they share.
 */
package com.selrilor.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.selrilor.R;
import com.selrilor.SimpleChatApplication;
import com.selrilor.entity.EntityManager;
import com.selrilor.entity.Group;
import com.selrilor.entity.MessageFb;
import com.selrilor.entity.User;
import com.selrilor.sql.UserSqlManager;
import com.selrilor.util.Coordinates;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.validator.routines.UrlValidator;

public class EntityChatManager extends EntityManager {

  /**
   * URL schemes accepted by validator; only http and https bodies are flagged as links in
   * parseType.
   */
  private static final String[] SCHEMAS = { "http", "https" };

  /**
   * Contacts by uid, holding the User objects last passed to update.
   */
  private Map<String, User> users;

  /**
   * Per-uid message cache, seeded from logMessage the first time a uid is read or written.
   */
  private Map<String, LinkedList<MessageFb>> messages;

  /**
   * Group name to Group, kept in GroupComparator order; a group is removed once its last member
   * leaves.
   */
  private Map<String, Group> groups;

  private HandlerManager handlerManager;

  /**
   * Persistent log; every use checks it for null and falls back to the in-memory cache alone.
   */
  private LogMessage logMessage;

  private UserSqlManager userSqlManager;

  private SharedPreferences pref;

  /**
   * Hooks run on a user each time update receives that user, and on every user in updateFeature.
   */
  private List<Feature> features;

  private UrlValidator validator = new UrlValidator(SCHEMAS);

  /**
   * Localized group names resolved in the constructor; they also serve as the keys of the special
   * groups.
   */
  private String labelFavorite;

  private String labelOpenChat;

  private String labelBirthday;

  /**
   * Unread message count per sender uid, incremented by addMessage and cleared only by
   * untickAllMessage; separate from the per-user ticks kept in User and logMessage.
   */
  private Map<String, Integer> notRead;

  // Open conversations first, then favorites, then the rest alphabetically.
  private class GroupComparator implements Comparator<String> {

    /**
     * Returns 0 only for identical strings, so each distinct name keeps its own TreeMap entry; the
     * special labels are tested by equals before the alphabetical fallback.
     */
    @Override
    public int compare(String lhs, String rhs) {
      if (lhs.equals(labelOpenChat) && !rhs.equals(labelOpenChat)) return -1;
      if (rhs.equals(labelOpenChat) && !lhs.equals(labelOpenChat)) return 1;

      if (lhs.equals(labelFavorite) && !rhs.equals(labelFavorite)) return -1;

      if (rhs.equals(labelFavorite) && !lhs.equals(labelFavorite)) return 1;

      return lhs.compareTo(rhs);
    }
  }

  /**
   * Needs a Context that can resolve the three label strings and reach SimpleChatApplication;
   * groups is built with GroupComparator so getGroup returns groups in display order.
   */
  public EntityChatManager(Context context, LogMessage logMessage) {
    super(context);
    pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    labelFavorite = context.getString(R.string.label_preferred);
    labelOpenChat = context.getString(R.string.label_open_conversations);
    labelBirthday = context.getString(R.string.birthdays);
    SimpleChatApplication application =
      SimpleChatApplication.getInstance(context.getApplicationContext());
    this.userSqlManager = application.getUserSqlManager();
    this.logMessage = application.getLogMessage();
    this.handlerManager = application.getHandlerManager();
    this.users = new HashMap<String, User>();
    this.messages = new HashMap<String, LinkedList<MessageFb>>();
    this.groups = new TreeMap<String, Group>(new GroupComparator());
    // Runs after the application lookup so a non-null argument overrides it; passing null keeps
    // the application's log.
    if (logMessage != null) this.logMessage = logMessage;
    this.features = new LinkedList<Feature>();
    this.notRead = new HashMap<String, Integer>();
  }

  /**
   * Stores the new avatar hash on a known user and broadcasts update_user with a hash flag;
   * unknown uids are ignored.
   */
  @Override
  public synchronized void updateHashAvatar(String uid, String hash) {
    User user = users.get(uid);

    if (user != null) {
      user.setHashAvatar(hash);
      if (isNotify()) {
        Bundle b = new Bundle();
        b.putParcelable("user", user);
        b.putBoolean("hash", true);
        handlerManager.notifyHandler("update_user", b);
      }
    }
  }

  /**
   * Detects presence transitions by comparing with the previously stored User. First seen online,
   * or offline to online, adds the user to each listed group and increments sizeUserOnline; online
   * to offline removes them and decrements it. Example: a stored online user arriving offline with
   * group ["Work"] leaves Favorites and Work, and the counter drops by one.
   */
  @Override
  public synchronized void update(User user, ArrayList<String> group) {
    User us = users.get(user.getUid());
    // Unread count comes from the persistent log, overriding the caller's value; the preview is
    // only replaced when that count is positive.
    if (logMessage != null) {
      user.setCountMsgNotRead(logMessage.getTick(user.getUid()));
      if (user.getCountMsgNotRead() > 0) {
        if (logMessage != null) {
          MessageFb msg = logMessage.getLastMessage(user.getUid());
          if (msg != null) {
            user.setLastMessage(msg.getMsg());
          }
        }
      }
    }

    Bundle b = new Bundle();
    b.putString("uid", user.getUid());
    b.putInt("mode", 1);

    // A user seen for the first time only counts when online; an unknown offline user is just
    // stored.
    if (us == null && user.isOnline()) {
      if (group != null) {
        for (String g : group) {
          addUserToGroup(g, user.getUid());
        }
      }
      sizeUserOnline++;
    } else {
      if (us != null && !us.isOnline() && user.isOnline()) {
        if (group != null) {
          for (String g : group) {
            addUserToGroup(g, user.getUid());
          }
        }
        sizeUserOnline++;
      }
    }

    if (us != null && us.isOnline() && !user.isOnline()) {
      // Favorites are always left on going offline, whether or not the label was in the group
      // list.
      removeUserToGroup(labelFavorite, user.getUid());
      if (group != null) {
        for (String g : group) {
          removeUserToGroup(g, user.getUid());
        }
      }
      sizeUserOnline--;
    }

    // Any pending unread count puts the user in open conversations regardless of presence.
    if (user.getCountMsgNotRead() > 0) {
      addUserToGroup(labelOpenChat, user.getUid());
    }

    // Favorite membership is rebuilt from the database on each online update; with a null group
    // list nothing is added.
    if (user.isOnline() && userSqlManager.isPreferredFriend(user.getUid())) {
      if (group != null) {
        addUserToGroup(labelFavorite, user.getUid());
        // Appending to the caller's list is what carries the label into the update_user event
        // below.
        group.add(labelFavorite);
      }
    }

    loadFeature(user);

    // Birthday grouping is opt-in through the show_group_birthdays preference, default off.
    if (user.isBirthDay()) {
      boolean viewBirthdays = pref.getBoolean("show_group_birthdays", false);
      if (viewBirthdays) {
        if (group != null) {
          addUserToGroup(labelBirthday, user.getUid());
          group.add(labelBirthday);
        }
      }
    }

    // Stored only after the transition checks, because they compare against the previous entry.
    users.put(user.getUid(), user);
    // Offline users are announced without group names.
    if (isNotify()) notifyUser(user, !user.isOnline() ? null : group);

  }

  /**
   * A composing flag only signals typing, a null body signals typing stopped, and anything else is
   * a real message that is counted, cached, logged and announced. The two typing events skip the
   * lock and the cache.
   */
  public void addMessage(MessageFb msg) {
    if (msg.isComposing()) {
      if (isNotify()) handlerManager.notifyHandler("msg_composer_chat", msg.getUid());
    } else if (msg.getMsg() == null) {
      if (isNotify()) handlerManager.notifyHandler("msg_stop_composer_chat", msg.getUid());
    } else {
      synchronized (this) {
        User user = users.get(msg.getUid());
        if (user != null) {
          // Messages sent by the account neither tick unread counts nor replace the preview.
          if (!msg.isMe()) {
            user.tickMessage();
            user.setLastMessage(msg.getMsg());
            // Inherited total unread counter, later reduced by untickMessage.
            tickMessage++;
            if (logMessage != null) logMessage.tick(user.getUid());
          }
        }

        LinkedList<MessageFb> list = messages.get(msg.getUid());
        // Seeding from the log before appending keeps the cache a full history, not only this
        // session's messages.
        if (list == null) {
          list = new LinkedList<MessageFb>();
          if (logMessage != null) list.addAll(logMessage.getMessages(msg.getUid(), false));
          messages.put(msg.getUid(), list);
        }

        // parseType sets the url flag and type on the same object before it is cached and logged.
        msg = parseType(msg);

        list.addLast(msg);
        if (logMessage != null) {
          logMessage.logMessage(msg);
        }

        // Messages in either direction open the conversation.
        addUserToGroup(labelOpenChat, msg.getUid());

        if (!msg.isMe()) {
          // Example: a third incoming message from a uid holding 2 stores 3.
          if (notRead.containsKey(msg.getUid())) {
            int count = notRead.get(msg.getUid());
            count++;
            notRead.put(msg.getUid(), count++);
          } else {
            notRead.put(msg.getUid(), 1);
          }
        }

        if (isNotify()) {
          handlerManager.notifyHandler("add_message_chat", new MessageFb(msg));
          // The user update carries only the open-conversations label, not the user's other
          // groups.
          ArrayList<String> openChat = new ArrayList<String>();
          openChat.add(labelOpenChat);
          if (user != null) notifyUser(user, openChat);
        }
      }
    }
  }

  /**
   * A null group list leaves the group key out of the Bundle.
   */
  private void notifyUser(User user, ArrayList<String> group) {
    Bundle b = new Bundle();
    b.putParcelable("user", user);
    if (group != null) {
      b.putStringArrayList("group", group);
    }

    if (isNotify()) {
      handlerManager.notifyHandler("update_user", b);
    }
  }

  /**
   * Returns a copy, so callers can iterate without the lock; an unseen uid is loaded from the log
   * and cached, even when that yields an empty list.
   */
  public synchronized List<MessageFb> getMessage(String uid) {
    if (messages.containsKey(uid)) {
      return new LinkedList<MessageFb>(messages.get(uid));
    } else {
      LinkedList<MessageFb> msg = new LinkedList<MessageFb>();
      if (logMessage != null) {
        msg.addAll(logMessage.getMessages(uid, false));
      }
      messages.put(uid, msg);
      return new LinkedList<MessageFb>(msg);
    }
  }

  public synchronized User getUser(String jid) {
    return users.get(jid);
  }

  /**
   * Online users whose name matches by ultraEquals, sorted by User's natural order; a null or
   * empty filter returns every online user.
   */
  public synchronized List<User> getUserOnline(String str) {
    if (str == null || str.length() == 0) return getUserOnline();

    Collection<User> us = users.values();
    List<User> list = new LinkedList<User>();
    for (User user : us) {
      if (ultraEquals(user.getFullName(), str) && user.isOnline()) {
        list.add(user);
      }
    }
    Collections.sort(list);
    return list;
  }

  private synchronized List<User> getUserOnline() {
    Collection<User> us = users.values();
    List<User> list = new LinkedList<User>();
    for (User user : us) {
      if (user.isOnline()) {
        list.add(user);
      }
    }
    Collections.sort(list);
    return list;
  }

  public synchronized List<User> getUserOffline() {
    Collection<User> us = users.values();
    List<User> list = new LinkedList<User>();
    for (User user : us) {
      if (!user.isOnline()) {
        list.add(user);
      }
    }
    Collections.sort(list);
    return list;
  }

  public synchronized List<User> getUsers() {
    Collection<User> us = users.values();
    List<User> list = new LinkedList<User>();
    for (User user : us) {
      list.add(user);
    }
    Collections.sort(list);
    return list;
  }

  /**
   * Same matching as getUserOnline(String) but includes offline users.
   */
  public synchronized List<User> getUsers(String str) {
    if (str == null || str.length() == 0) return getUsers();
    Collection<User> us = users.values();
    List<User> list = new LinkedList<User>();
    for (User user : us) {
      if (ultraEquals(user.getFullName(), str)) {
        list.add(user);
      }
    }
    Collections.sort(list);
    return list;
  }

  /**
   * Builds the member list by looking each uid up in users; returns null, not an empty list, for
   * an unknown group name.
   */
  public synchronized List<User> getUserToGroup(String nameGroup) {
    Group group = groups.get(nameGroup);
    if (group != null) {
      List<User> list = new LinkedList<User>();
      for (String str : group.getUsers()) {
        list.add(users.get(str));
      }
      return list;
    }
    return null;
  }

  /**
   * Returns newly built Group objects in comparator order, so changing one does not alter the
   * manager's live membership.
   */
  public synchronized List<Group> getGroup() {
    List<Group> list = new LinkedList<Group>();
    Collection<Group> coll = groups.values();
    for (Group gr : coll) {
      Group group = new Group(gr.getName());
      for (String str : gr.getUsersGroup()) {
        group.addUser(str);
      }
      list.add(group);
    }
    return list;
  }

  /**
   * Leaves notRead, installed features and the inherited counters as they are.
   */
  public synchronized void release() {
    this.users.clear();
    this.messages.clear();
    this.groups.clear();
  }

  /**
   * Points the log and the SQL store at the new account's uid after the base class records it,
   * then announces update_user_me.
   */
  public synchronized void setAccount(User user) {
    super.setAccount(user);
    if (logMessage != null) logMessage.setAccount(account.getUid());
    if (userSqlManager != null) userSqlManager.setAccount(user.getUid());

    if (isNotify()) handlerManager.notifyHandler("update_user_me", user);
  }

  /**
   * Creates the group on first use; any add to the favorites label also broadcasts ADD_FAVORITE,
   * even when the user was already a member.
   */
  public synchronized void addUserToGroup(String group, String userUid) {
    Group gr = groups.get(group);
    if (gr == null) {
      gr = new Group(group);
      gr.addUser(userUid);
      groups.put(group, gr);
    } else {
      gr.addUser(userUid);
    }

    if (group.equals(labelFavorite)) {
      if (isNotify()) handlerManager.notifyHandler(HandlerManager.ADD_FAVORITE, userUid);
    }
  }

  /**
   * Deletes a group once it empties so it stops appearing in getGroup; REMOVE_FAVORITE is sent for
   * the favorites label even when the user wasn't a member.
   */
  public synchronized void removeUserToGroup(String group, String userUid) {
    Group gr = groups.get(group);
    if (gr != null) {
      gr.removeUser(userUid);
      if (gr.isEmpty()) groups.remove(group);
    }
    if (group.equals(labelFavorite)) {
      if (isNotify()) handlerManager.notifyHandler(HandlerManager.REMOVE_FAVORITE, userUid);
    }
  }

  /**
   * Subtracts the contact's count from the inherited total, clears the user's count and preview,
   * and clears the log's tick; notRead is not touched. Returns the count cleared, 0 for an unknown
   * uid. Example: total 5 and a user with 2 unread returns 2 and leaves 3.
   */
  public synchronized int untickMessage(String jid) {
    User user = users.get(jid);

    int countUntick = 0;
    if (user != null) {
      countUntick = user.getCountMsgNotRead();
      if (tickMessage > 0) {
        tickMessage -= user.getCountMsgNotRead();
      }
      user.untickMessage();
      user.setLastMessage("");
      if (logMessage != null) logMessage.untick(jid);
    }

    return countUntick;
  }

  public boolean isFavorite(String jid) {
    return userSqlManager.isPreferredFriend(jid);
  }

  /**
   * Persists the favorite flag, adding a new row with the flag set when the jid isn't yet
   * preferred, then runs update with the favorites label so grouping and events follow the normal
   * path.
   */
  public synchronized void addFavorite(String jid) {
    if (!isFavorite(jid)) userSqlManager.addUser(jid, true);
    else userSqlManager.setPreferredFriend(jid, true);

    User user = users.get(jid);
    ArrayList<String> list = new ArrayList<String>();
    list.add(labelFavorite);

    update(user, list);
  }

  /**
   * Clears the stored flag only for a jid already in the friends table, but always drops it from
   * the in-memory favorites group.
   */
  public synchronized void removeFavorite(String jid) {
    if (userSqlManager.indexOfFriend(jid) > -1) userSqlManager.setPreferredFriend(jid, false);

    removeUserToGroup(labelFavorite, jid);
  }

  /**
   * Case-insensitive prefix match against each space-separated word of the name, then the whole
   * name. Example: "fo" matches "Red Fox" through its second word; "red f" matches only through
   * the whole-name check.
   */
  public static boolean ultraEquals(String user, String filter) {
    String[] part = user.toLowerCase(Locale.getDefault()).split(" ");
    filter = filter.toLowerCase(Locale.getDefault());
    for (String str : part) {
      if (str.startsWith(filter)) {
        return true;
      }
    }
    return user.toLowerCase(Locale.getDefault()).startsWith(filter);
  }

  /**
   * Drops the whole favorites group without sending REMOVE_FAVORITE for each user.
   */
  public synchronized void removeAllFavorite() {
    userSqlManager.clearPreferred();
    groups.remove(labelFavorite);
  }

  /**
   * Sends no reload event, unlike removeMessages.
   */
  public synchronized void removeAllMessage() {
    if (logMessage != null) logMessage.clearAllMessage();
    this.messages.clear();
  }

  /**
   * Removing the cache entry makes the next read reload from the log, which is cleared for that
   * uid on the next line.
   */
  public synchronized void removeMessages(String uid) {
    messages.remove(uid);

    if (logMessage != null) logMessage.clearMessage(uid);

    handlerManager.notifyHandler("reload_messages", uid);
  }

  /**
   * Deletes from the log by uid and date, then from the cache by equals. DELETE_MESSAGE is sent
   * when the cached copy was removed or no cache existed; returns true only for a removal from the
   * cache.
   */
  public synchronized boolean removeMessage(MessageFb msg) {
    LinkedList<MessageFb> mess = messages.get(msg.getUid());

    if (logMessage != null) logMessage.clearMessage(msg.getUid(), msg.getDate());

    boolean r = false;
    if (mess != null) {
      r = mess.remove(msg);
      if (r) handlerManager.notifyHandler(HandlerManager.DELETE_MESSAGE, msg);
    } else {
      handlerManager.notifyHandler(HandlerManager.DELETE_MESSAGE, msg);
    }

    return r;
  }

  /**
   * Runs every given feature on every known user under the lock; update() passes the installed
   * features.
   */
  public synchronized void updateFeature(List<Feature> features) {
    Collection<User> us = users.values();
    for (User user : us) {
      for (Feature feature : features) {
        feature.updateFeature(user);
      }
    }
  }

  /**
   * A newly installed feature reaches a user on that user's next update, or every user on the next
   * update() call.
   */
  public synchronized void installFeature(Feature feature) {
    this.features.add(feature);

  }

  private void loadFeature(User user) {
    for (Feature f : features) {
      f.updateFeature(user);
    }
  }

  /**
   * Reapplies installed features to all users, then broadcasts PING with an empty value.
   */
  public void update() {
    updateFeature(features);
    handlerManager.notifyHandler(HandlerManager.PING, "");
  }

  /**
   * Reads straight from the log with the pack flag set, bypassing the cache; empty when there is
   * no log.
   */
  public synchronized LinkedList<MessageFb> getGroupMessagesCompress(String uid) {
    LinkedList<MessageFb> msg = new LinkedList<MessageFb>();
    if (logMessage != null) {
      msg = logMessage.getMessages(uid, true);
    }
    return msg;
  }

  /**
   * Resets only the per-sender counts behind getNotReadMessageAndContact; user ticks and the log
   * are unchanged.
   */
  public synchronized void untickAllMessage() {
    notRead.clear();
  }

  /**
   * Returns total unread messages and the number of senders with an entry. Example: notRead {a:2,
   * b:1} gives (3, 2); only positive counts are summed.
   */
  public synchronized Pair<Integer, Integer> getNotReadMessageAndContact() {
    int countMessage = 0;
    for (Integer i : notRead.values()) {
      int k = i;
      if (k > 0) countMessage += k;
    }
    return new Pair<Integer, Integer>(countMessage, notRead.size());
  }

  /**
   * A valid http(s) URL is flagged as a link and typed LOCATION when its q parameter parses as
   * coordinates, YOUTUBE when it has a v parameter and a youtube authority, else URL. Separately,
   * a body that itself parses as coordinates becomes LOCATION, overriding the URL branch.
   */
  protected MessageFb parseType(MessageFb message) {

    if (validator.isValid(message.getMsg())) {

      Uri uri = Uri.parse(message.getMsg());
      message.setUrl(true);

      String value = uri.getQueryParameter("q");
      if (value != null && new Coordinates().parse(value)) {
        message.setType(MessageFb.LOCATION);
      } else if (uri.getQueryParameter("v") != null && uri.getAuthority().contains("youtube")) {
        message.setType(MessageFb.YOUTUBE);
      } else {
        message.setType(MessageFb.URL);
      }
    } else {
      message.setUrl(false);
    }

    if (new Coordinates().parse(message.getMsg())) {
      message.setType(MessageFb.LOCATION);
    }
    return message;
  }

  /**
   * Writes the unread tick to the log only; the in-memory User count is left unchanged.
   */
  public void tickMessage(String jid, int count) {
    if (logMessage != null) {
      logMessage.setTick(jid, count);
    }
  }

  /**
   * Merges a batch of older messages with the cached list and sorts it, then sends RELOAD_MESSAGES
   * with size, uid and the duplicate count from the log, -1 without a log. A null or empty batch
   * sends end=true instead of size.
   */
  public synchronized void synchronizedFirstMessages(List<MessageFb> mess, String jid) {
    Bundle b = new Bundle();
    List<MessageFb> list = messages.get(jid);
    int duplicated = -1;
    if (mess != null && mess.size() > 0) {
      if (logMessage != null) duplicated = logMessage.logMessage(mess);
      if (list == null) list = new LinkedList<MessageFb>();
      list.addAll(mess);
      Collections.sort(list);
      b.putInt("size", mess.size());
    } else {
      b.putBoolean("end", true);
    }
    b.putString("uid", jid);
    b.putInt("count_duplicate", duplicated);
    handlerManager.notifyHandler(HandlerManager.RELOAD_MESSAGES, b);
  }

  /**
   * Replaces both the logged and cached history for jid with the given list, then announces the
   * uid.
   */
  public synchronized void synchronizedMessages(List<MessageFb> mess, String jid) {
    if (logMessage != null) {
      logMessage.clearMessage(jid);
      logMessage.logMessage(mess);
    }
    messages.put(jid, new LinkedList<MessageFb>(mess));
    handlerManager.notifyHandler(HandlerManager.RELOAD_MESSAGES, jid);
  }

  /**
   * Logs a map of thread to messages and caches each non-empty thread under the uid of its first
   * message; a null map does nothing and sends no event.
   */
  public synchronized void synchronizedMessagesToMap(Map<String, List<MessageFb>> m) {
    if (m != null) {
      if (logMessage != null) logMessage.logThreadsToMap(m);
      for (String thread : m.keySet()) {
        List<MessageFb> mess = m.get(thread);
        if (mess != null && mess.size() > 0) messages.put(mess.get(0).getUid(),
          new LinkedList<MessageFb>(mess));
      }
    } else {
      return;
    }
    handlerManager.notifyHandler(HandlerManager.RELOAD_MESSAGES, "");
  }

  /**
   * Prefers the log's count; a -1 from the log, or no log, falls back to the cached list size, and
   * 0 when nothing is cached.
   */
  public int getCountMessages(String jid) {
    int count = 0;
    if (logMessage != null) {
      int stored = logMessage.getCountMessages(jid);
      if (stored != -1) {
        count = stored;
      } else {
        List<MessageFb> list = messages.get(jid);
        if (list != null) count = list.size();
      }
    } else {
      List<MessageFb> list = messages.get(jid);
      if (list != null) count = list.size();
    }
    return count;
  }

}
