/*
 * Holds one notification's sender uid, titles, body, link, type, object id, creation time and read
 * state, and carries it between components as a Parcel. CREATOR fills a blank instance field by
 * field in exactly the order writeToParcel writes them, so the two must change together. The id
 * goes through writeValue so that a null id survives, and the unread flag travels as an int.
 */
package com.selrilor.feature;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Facebook notification of the account. Notifications are equal when their ids are.
 */
public class NotificationFb implements Parcelable {

	/**
	 * Boxed so it can be null; two notifications that both lack an id count as equal.
	 */
	private Integer id;
	private String userUid;
	private String titleHtml;
	private String titleText;
	private String bodyText;
	private String href;
	private String type;
	private String objectId;
	private long createdTime;
	private boolean unread;

	public static final Parcelable.Creator<NotificationFb> CREATOR = new Parcelable.Creator<NotificationFb>() {
		public NotificationFb createFromParcel(Parcel src) {
			NotificationFb n = new NotificationFb();
			// readValue reads back the type tag that writeValue stored with the id, so a null id
			// returns as null.
			n.id = (Integer) src.readValue(Integer.class.getClassLoader());
			n.userUid = src.readString();
			n.titleHtml = src.readString();
			n.titleText = src.readString();
			n.bodyText = src.readString();
			n.href = src.readString();
			n.type = src.readString();
			n.objectId = src.readString();
			n.createdTime = src.readLong();
			// writeToParcel writes 1 for unread and 0 otherwise; any nonzero value reads as
			// unread.
			n.unread = src.readInt() != 0;
			return n;
		}

		public NotificationFb[] newArray(int size) {
			return new NotificationFb[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(id);
		dest.writeString(userUid);
		dest.writeString(titleHtml);
		dest.writeString(titleText);
		dest.writeString(bodyText);
		dest.writeString(href);
		dest.writeString(type);
		dest.writeString(objectId);
		dest.writeLong(createdTime);
		dest.writeInt(unread ? 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof NotificationFb)) return false;
		Integer other = ((NotificationFb) obj).id;
		return id == null ? other == null : id.equals(other);
	}

	@Override
	public int hashCode() {
		// Consistent with equals: a null id hashes to 0.
		return id == null ? 0 : id.hashCode();
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getUserUid() {
		return userUid;
	}

	public void setUserUid(String userUid) {
		this.userUid = userUid;
	}

	public void setTitleHtml(String titleHtml) {
		this.titleHtml = titleHtml;
	}

	public String getTitleText() {
		return titleText;
	}

	public void setTitleText(String titleText) {
		this.titleText = titleText;
	}

	public void setBodyText(String bodyText) {
		this.bodyText = bodyText;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	/** Seconds since the epoch. */
	public long getCreatedTime() {
		return createdTime;
	}

	/**
	 * Takes a boxed Long and unboxes it on assignment, so passing null throws
	 * NullPointerException.
	 */
	public void setCreatedTime(Long createdTime) {
		this.createdTime = createdTime;
	}

	public boolean isUnread() {
		return unread;
	}

	public void setUnread(boolean unread) {
		this.unread = unread;
	}
}
