/*
 * A plain value holder keyed by uid, with no logic of its own. The constructor sets uid, birthday
 * and status; devices starts null and is filled only by setDevices. Every field can be changed
 * after construction.
 */
package com.selrilor.feature;

import java.util.GregorianCalendar;

/**
 * What Facebook tells of a friend beyond the chat: birthday, status text and device.
 */
public class UserInfo {

	private String uid;
	private GregorianCalendar birthday;
	private String status;
	private String devices;

	public UserInfo(String uid, GregorianCalendar birthday, String status) {
		this.uid = uid;
		this.birthday = birthday;
		this.status = status;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public GregorianCalendar getBirthday() {
		return birthday;
	}

	public void setBirthday(GregorianCalendar birthday) {
		this.birthday = birthday;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDevices() {
		return devices;
	}

	public void setDevices(String devices) {
		this.devices = devices;
	}
}
