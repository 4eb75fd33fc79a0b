/*
 * Named set of user ids, kept as a HashMap whose key and value are the same id, so membership
 * checks are hashed lookups. Adding an id twice keeps one entry, and the order of ids is not kept.
 */
package com.selrilor.entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Group {

	private String name;
	
	private Map<String,String> users;
	
	public Group(String name){
		users = new HashMap<String, String>();
		this.name = name;
	}
	
	public void addUser(String userID){
		users.put(userID, userID);
	}
	
	
	public void removeUser(String userID){
		users.remove(userID);
	}
	
	public boolean contains(String uid){
		return users.containsKey(uid);
	}

	public Collection<String> getUsers() {
		// Returns the map's live values view, so it reflects later adds and removes.
		return users.values();
	}

	/**
	 * The caller's map is stored as is and may be null. isEmpty allows for null, but the other
	 * member methods call straight into the map.
	 */
	public void setUsers(Map<String, String> users) {
		this.users = users;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}
	
	public boolean isEmpty(){
		return ((users == null) || (users.size() == 0));
	}
	
	/**
	 * Copies the keys into a new list, so changing the list leaves the group untouched.
	 */
	public List<String> getUsersGroup (){
		List<String> list = new LinkedList<String>();
		for(String user : users.keySet()){
			list.add(user);
		}
		return list;
		
	}

	
	@Override
	public String toString() {
		return "Group [name=" + name + ", users=" + users + "]";
	}
	
	
}
