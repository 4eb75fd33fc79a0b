/*
 * Keeps one contact's presence, unread count, last message, status, device and birthday, and moves
 * the whole record between Android components as a Parcel. The Parcel constructor and
 * writeToParcel must stay in step, field for field. The four flags travel together in one boolean
 * array, and a missing birthday travels as -1. The unread count grows through tickMessage and
 * drops to zero through untickMessage.
 */
package com.selrilor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.GregorianCalendar;

/**
 * A chat contact, or the account itself when me is set. The uid is the chat JID
 * ("-123@chat.facebook.com"); users are equal when their uids are equal and sort by full name.
 */
public class User implements Parcelable, Comparable<User> {

	private String uid;
	private String fullName;
	private String hashAvatar;
	private boolean online = false;
	private boolean away = false;
	private boolean me = false;
	/**
	 * Starts at 0. Each tickMessage call adds one and untickMessage sets it back to 0, so three
	 * ticks followed by an untick leave 0.
	 */
	private int countMsgNotRead = 0;
	private String lastMessage;
	private String status;
	private String device;
	/**
	 * Set only through setIsBirthday; nothing here derives it from the birthday field.
	 */
	private boolean isBirthday = false;
	/**
	 * Null when unknown; writeToParcel sends that case as -1.
	 */
	private GregorianCalendar birthday;

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		public User createFromParcel(Parcel src) {
			return new User(src);
		}

		public User[] newArray(int size) {
			return new User[size];
		}
	};

	public User(String uid) {
		this.uid = uid;
	}

	/**
	 * The order must match writeToParcel.
	 */
	private User(Parcel src) {
		uid = src.readString();
		fullName = src.readString();
		hashAvatar = src.readString();
		// Four slots, in the same length and order as the array writeToParcel writes: online,
		// away, me, isBirthday.
		boolean[] b = new boolean[4];
		src.readBooleanArray(b);
		online = b[0];
		away = b[1];
		me = b[2];
		isBirthday = b[3];
		countMsgNotRead = src.readInt();
		lastMessage = src.readString();
		status = src.readString();
		device = src.readString();
		// -1 is the mark writeToParcel uses for no birthday, so in that case the field stays null.
		long millis = src.readLong();
		if (millis != -1) {
			// Only the instant crosses the Parcel, so the rebuilt calendar uses the receiving
			// side's default time zone.
			birthday = new GregorianCalendar();
			birthday.setTimeInMillis(millis);
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uid);
		dest.writeString(fullName);
		dest.writeString(hashAvatar);
		dest.writeBooleanArray(new boolean[] { online, away, me, isBirthday });
		dest.writeInt(countMsgNotRead);
		dest.writeString(lastMessage);
		dest.writeString(status);
		dest.writeString(device);
		dest.writeLong(birthday == null ? -1 : birthday.getTimeInMillis());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Alphabetical by full name, ignoring case, with users without a name last; the uid breaks
	 * ties, so only equal users compare as 0.
	 */
	@Override
	public int compareTo(User another) {
		// When one name is null, that side sorts after the other: null against "Bob" gives 1. When
		// both are null, the comparison falls through to the uid.
		if (fullName == null || another.fullName == null) {
			if (fullName != another.fullName) return fullName == null ? 1 : -1;
		} else {
			// Case is ignored, so "anna" sorts before "Bob" even though 'a' > 'B' in plain
			// compareTo.
			int byName = fullName.compareToIgnoreCase(another.fullName);
			if (byName != 0) return byName;
		}
		// A null uid sorts after a non-null one, just as a missing name does.
		if (uid == null || another.uid == null) {
			return uid == another.uid ? 0 : (uid == null ? 1 : -1);
		}
		return uid.compareTo(another.uid);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof User)) return false;
		User other = (User) obj;
		// Only the uid counts, so two copies of a contact with different presence or counts are
		// equal and hash alike.
		return uid == null ? other.uid == null : uid.equals(other.uid);
	}

	@Override
	public int hashCode() {
		return uid == null ? 0 : uid.hashCode();
	}

	public void tickMessage() {
		countMsgNotRead++;
	}

	public void untickMessage() {
		countMsgNotRead = 0;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getHashAvatar() {
		return hashAvatar;
	}

	public void setHashAvatar(String hashAvatar) {
		this.hashAvatar = hashAvatar;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public boolean isAway() {
		return away;
	}

	public void setAway(boolean away) {
		this.away = away;
	}

	public boolean isMe() {
		return me;
	}

	public void setMe(boolean me) {
		this.me = me;
	}

	public int getCountMsgNotRead() {
		return countMsgNotRead;
	}

	public void setCountMsgNotRead(int countMsgNotRead) {
		this.countMsgNotRead = countMsgNotRead;
	}

	public String getLastMessage() {
		return lastMessage;
	}

	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public boolean isBirthDay() {
		return isBirthday;
	}

	public void setIsBirthday(boolean isBirthday) {
		this.isBirthday = isBirthday;
	}

	public void setBirthday(GregorianCalendar birthday) {
		this.birthday = birthday;
	}
}
