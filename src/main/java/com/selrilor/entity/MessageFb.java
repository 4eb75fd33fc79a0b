/*
 * A chat message with its text, date, owner uid, account id, type code and flags. It can be
 * parceled, copied, loaded from a database cursor and sorted by date. The parcel layout is fixed:
 * text, the date wrapped in ParcelableDate, six flags as one boolean array, then type, account id
 * and uid. readFromParcel must follow that order. Equality and hashing use only the date and uid,
 * so two messages for the same uid at the same moment count as equal even with different text.
 */
package com.selrilor.entity;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.selrilor.util.ParcelableDate;

import java.util.Comparator;
import java.util.Date;

/**Class for indicating a message between two user fb**/
public class MessageFb implements Parcelable, Comparable<MessageFb>{

	/**
	 * Type codes kept in the type field and read from cursor column 9. New messages start as
	 * NORMAL.
	 */
	public final static int DATA_GROUP = 0;
	public final static int NORMAL = 1;
	public final static int URL = 3;
	public final static int LOCATION = 5;
	public final static int YOUTUBE = 7;
	public static String TABLE_NAME = "message";
	
	public static final String TIME_TODAY = "today";
	public static final String TIME_YESTERDAY = "yesterday";
	public static final String TIME_LAST_MINUTE = "last_minute";


	public MessageFb(Parcel src){
		this.readFromParcel(src);
	}
	
	/**
	 * Copies by writing the source into a fresh parcel, rewinding it with setDataPosition(0) and
	 * reading it back; recycle then returns the parcel to the pool. The tag is not parceled, so
	 * the copy's tag is null.
	 */
	public MessageFb(MessageFb request){
		Parcel p = Parcel.obtain();
		request.writeToParcel(p, 0);
		p.setDataPosition(0);
		readFromParcel(p);
		p.recycle();
	}
	
	public static final Parcelable.Creator<MessageFb> CREATOR = new Parcelable.Creator<MessageFb>() {
		public MessageFb createFromParcel(Parcel src) {
			return new MessageFb(src);
		}

		public MessageFb[] newArray(int size) {
			return new MessageFb[size];
		}
	};
	/** Message **/
	private String msg;
	/** Date Message **/
	private Date date;
	/**Read message**/
	private boolean read = false;
	/**Belongs to me**/
	private boolean me = false;
	/**Message send**/
	private boolean send = false;
	/**Contains url**/
	private boolean url = false;
	/**User is writing a message**/
	private boolean composing = false;
	/**Enable and disable notification**/
	private boolean notify = true;
	/**Type message**/
	private int type = NORMAL;

	/**Whene send message create relation with account facebook**/
	private int accountID;
	/**To indicate uid of relation facebook user**/
	private String uid;

	/**
	 * Free slot for a caller's object. It is never parceled, compared or printed.
	 */
	private Object tag;

	public MessageFb(String msg, Date date) {
		super();
		this.msg = msg;
		this.date = date;
	}
	
	
	
	public boolean isUrl() {
		return url;
	}

	public void setUrl(boolean url) {
		this.url = url;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	private  void readFromParcel(Parcel src){
		msg = src.readString();
		ParcelableDate d = src.readParcelable(new ParcelableDate.ClassLoaderParcelableDate());
		date = d.getDate();
		// The flags come back in the order writeToParcel packs them: read, me, send, composing,
		// notify, url.
		boolean[] b =new boolean[6];
		src.readBooleanArray(b);
		read = b[0];
		me= b[1];
		send = b[2];
		composing = b[3];
		notify = b[4];
		url = b[5];
		type = src.readInt();
		accountID = src.readInt();
		uid = src.readString();
	}
	
	@Override
	   public void writeToParcel(Parcel dest, int flags) {
	      dest.writeString(msg);
	      dest.writeParcelable(new ParcelableDate(date), 0);
	      boolean[] b = new boolean[]{read,me,send,composing,notify,url};
	      dest.writeBooleanArray(b);
	      dest.writeInt(type);
	      dest.writeInt(accountID);
	      dest.writeString(uid);
	      		
	}

	public boolean isSend() {
		return send;
	}

	public void setSend(boolean send) {
		this.send = send;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	// Getter and setter
	public String getMsg() {
		return msg;
	}

	public Date getDate() {
		return date;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isMe() {
		return me;
	}

	public void setMe(boolean me) {
		this.me = me;
	}

	public int getAccountID() {
		return accountID;
	}

	public void setAccountID(int idRelation) {
		this.accountID = idRelation;
	}


	public String getUid() {
		return uid;
	}


	public void setUid(String uid) {
		this.uid = uid;
	}

	public boolean isComposing() {
		return composing;
	}

	public void setComposing(boolean composing) {
		this.composing = composing;
	}
	
	
	
	/** Load message from database **/
	public static MessageFb getMessageFromCursor(Cursor c){
		// Columns are read by index: 2 uid, 3 date text for Date.parse, 4 send, 5 me, 6 text, 7
		// read, 8 url, 9 type. Each flag is true only for the value 1. Account id, composing and
		// notify keep their defaults of 0, false and true.
		Date d = new Date(Date.parse(c.getString(3)));
		MessageFb msg = new  MessageFb(c.getString(6),d );
		msg.setUid(c.getString(2));
		msg.setType(c.getInt(9));
		msg.setMe((c.getInt(5) == 1)? true:false);
		msg.setSend((c.getInt(4) == 1)? true:false);
		msg.setRead((c.getInt(7) == 1)? true:false);
		msg.setUrl((c.getInt(8) == 1)? true:false);
		return msg;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	public boolean isNotify() {
		return notify;
	}

	public void setNotify(boolean notify) {
		this.notify = notify;
	}
	
	@Override
	public String toString() {
		return "MessageFb [msg=" + msg + ", date=" + date + ", read=" + read
				+ ", me=" + me + ", send=" + send + ", composing="
				+ composing + ", accountID=" + accountID + ", uid=" + uid
				+ "]";
	}

	@Override
	public int compareTo(MessageFb another) {
		// Orders by date, earlier first. Both dates must be non-null.
		return this.getDate().compareTo(another.getDate());
	}

	
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the fields that equals compares.
		result = prime * result + ((date == null) ? 0 : date.hashCode());
		result = prime * result + ((uid == null) ? 0 : uid.hashCode());
		return result;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * Gives the same date order as compareTo wherever an explicit Comparator is needed.
	 */
	public static class ComparatorMessageFb implements Comparator<MessageFb>{

		@Override
		public int compare(MessageFb object1, MessageFb object2) {
			return object1.compareTo(object2);
		}
		
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MessageFb other = (MessageFb) obj;
		// This message's date and uid must be non-null for the comparison; the other's may be null
		// and then make the result false.
		if (!this.getDate().equals(other.getDate())
				|| !this.getUid().equals(other.getUid()))
			return false;
		
		return true;
	}
}
