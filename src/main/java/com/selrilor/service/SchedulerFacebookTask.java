/*
 * Collects Command objects through addTask. The constructor argument and onReceive leave the list
 * and other state untouched.
 */
package com.selrilor.service;

import android.content.Context;
import android.content.Intent;

import com.selrilor.application.Command;

import java.util.LinkedList;
import java.util.List;

public class SchedulerFacebookTask {
	
	private List<Command> tasks = new LinkedList<Command>();
	
	public SchedulerFacebookTask(String accessToken) {
	}
	
	public void addTask(Command c) {
		tasks.add(c);
	}
	
	public void onReceive(Context context, Intent intent) {
	}

}
