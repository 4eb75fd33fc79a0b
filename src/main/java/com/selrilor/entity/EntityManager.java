/*
 * Abstract store of the signed-in account's contacts, groups, favorites and messages, plus
 * account-level state shared by all implementations. Subclasses supply every data operation. This
 * class only keeps the account user, its avatar bytes, a notify flag and two counters. The
 * account, avatar and online-count accessors are synchronized on the instance, while the notify
 * flag and message tick count are read and written without a lock. It also declares
 * FacebookManager.CompleteListener but defines none of its methods here.
 */
package com.selrilor.entity;

import android.content.Context;
import android.util.Pair;

import com.selrilor.application.Feature;
import com.selrilor.feature.FacebookManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class EntityManager implements FacebookManager.CompleteListener{

	protected User account;
	/**
	 * Raw avatar bytes of the account, stored and returned as the same array reference with no
	 * copy.
	 */
	protected byte[] avatarAccount; 
	protected boolean notify = true;
	/**
	 * Both counters are only initialised here. Nothing in this class changes them, so subclasses
	 * must keep them current.
	 */
	protected int sizeUserOnline = 0;		
	protected int tickMessage = 0;
	protected Context context;
	
	public EntityManager(Context ctx){
		this.context = ctx;
	}
	
	public synchronized void setAccount(User user) {
		this.account = user;
	}
	

	public synchronized User getAccount() {
		return this.account;
	}

	public synchronized int getSizeUserOnline() {
		return sizeUserOnline;
	}

	/**
	 * Unlike the account accessors, this read takes no lock, so a value written on another thread
	 * may not be seen at once.
	 */
	public int getTickMessage() {
		return tickMessage;
	}
	
	public synchronized byte[] getAvatarAccount() {
		return avatarAccount;
	}
	
	public synchronized void setAvatarAccount(byte[] image) {
		this.avatarAccount = image;
	}
	
	public boolean isNotify() {
		return notify;
	}

	public void setNotify(boolean notify) {
		this.notify = notify;
	}

	public abstract List<User> getUsers();
	public abstract User getUser(String uid);
	public abstract void addMessage(MessageFb message);
	public abstract boolean removeMessage(MessageFb message);
	public abstract void removeAllMessage();
	public abstract List<Group> getGroup();
	public abstract List<User> getUsers(String filter);
	public abstract List<User> getUserOnline(String filter);
	public abstract void update(User user,ArrayList<String> groups);
	public abstract void addUserToGroup(String group,String userUid);
	public abstract void removeUserToGroup(String group,String userUid); 
	/**
	 * Despite their names, these abstract methods carry no lock here; any locking is up to the
	 * subclass.
	 */
	public abstract void synchronizedMessagesToMap(Map<String,List<MessageFb>> messageMap);
	public abstract List<MessageFb> getMessage(String uid);
	public abstract void removeMessages(String uid);
	public abstract void synchronizedFirstMessages(List<MessageFb> list, String uid);
	public abstract void synchronizedMessages(List<MessageFb> list, String uid);
	public abstract int getCountMessages(String uid);
	public abstract boolean isFavorite(String uid);
	public abstract void addFavorite(String uid);
	public abstract void removeFavorite(String uid);
	public abstract void removeAllFavorite();
	public abstract void untickAllMessage();
	public abstract Pair<Integer,Integer> getNotReadMessageAndContact();
	public abstract int untickMessage(String fromUser);
	public abstract void tickMessage(String fromUser, int count);
	public abstract void release();
	public abstract void updateFeature(List<Feature> features);
	public abstract void updateHashAvatar(String uid, String hash);
	public abstract void installFeature(Feature featureBridge);
	public abstract List<User> getUserOffline();
	public abstract List<User> getUserToGroup(String nameGroup);
	public abstract LinkedList<MessageFb> getGroupMessagesCompress(
			String uid);




}
