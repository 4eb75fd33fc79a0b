/*
 * Persistent per-contact message log: stores and clears history, tracks unread ticks per uid, and
 * answers counts and last messages. EntityChatManager treats a -1 from getCountMessages as no
 * stored count and falls back to its in-memory list.
 */
package com.selrilor.application;

import com.selrilor.entity.MessageFb;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public interface LogMessage {
	public void logMessage(MessageFb message);
	
	public LinkedList<MessageFb> getMessages(String uid, boolean pack);
	
	public void clearMessage(String uid, Date date);
	
	public void clearMessage(String uid);
	
	public void clearAllMessage();
	
	public void tick(String uid);
	
	public void untick(String uid);
	
	public int getTick(String uid);
	
	public void setTick(String uid, int value);

	public void setAccount(String jid);
	
	public int getCountMessages(String uid);
	
	public MessageFb getLastMessage(String uid);
	
	public List<MessageFb> getOfflineMessage(String jidFrom);

	public int logMessage(List<MessageFb> mess);
	
	public void logThreadsToMap(Map<String, List<MessageFb>> m);

}
