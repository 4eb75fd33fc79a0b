/*
 * Runs the login sequence on its own thread. It runs the pre-connection commands, connects, logs
 * in, loads data, refreshes presence, and then runs the post-login commands. Each stage is
 * published through the application's StateConnection. The running flag is checked around every
 * blocking step, so another thread can call setRunning(false) to stop the sequence from moving
 * forward. Once registered, the task also acts as the connection listener and marks the state
 * failed when the connection closes.
 */
package com.selrilor.service;

import android.content.Context;
import android.util.Log;

import com.selrilor.SimpleChatApplication;
import com.selrilor.application.Command;
import com.selrilor.application.StateConnection;
import com.selrilor.application.XMPPConnectionWrapper;
import com.selrilor.entity.Login;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.ConnectionListener;

public class AuthTask extends Thread implements ConnectionListener{

	public static int testInstance = 0;
	
	private XMPPConnectionWrapper connection;
	
	/**
	 * Plain LinkedLists that run() walks without locking, so commands should be added before
	 * start().
	 */
	private List<Command> tasks;
	
	private List<Command> tasksPostLogin;
	
	private Login login;
	
	private SimpleChatApplication application;
	
	/**
	 * This is an AtomicBoolean, so a setRunning(false) from another thread is seen by the checks
	 * inside run().
	 */
	private AtomicBoolean running;

	public AuthTask(Context context, XMPPConnectionWrapper connection, Login login) {
		super();
		this.connection = connection;
		this.login = login;
		application = SimpleChatApplication.getInstance(context.getApplicationContext());
		running = new AtomicBoolean(false);
		tasks = new LinkedList<Command>();
		tasksPostLogin = new LinkedList<Command>(); 
	}
	
	public void addTaskPostLogin(Command c){
		tasksPostLogin.add(c);
	}
	
	public void addTask(Command c){
		tasks.add(c);
	}
	
	@Override
	public void run() {
		try {
			
			// Marks the task live first; every later isRunning() guard depends on this.
			setRunning(true);
			application.getStateConnection().setCurrentState(StateConnection.START_CONNECTION);
			
			// Each command gets the login password, and a failing command is only printed, so the
			// remaining commands still run.
			for (Command c : tasks) {
				try {
					c.execute(login.getPassword());
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			
			synchronized (this) {				
				Log.d("Service Simple Chat","Connecting");
				
				// The flag is re-checked after connect() returns, so a task cancelled during the
				// blocking call does not go on to log in.
				if (isRunning() && 
						connection.connect() && 
						isRunning()) {
					
					Log.d("Service Simple Chat","Connecting Done");
					
					connection.registerConnectionListener(this);
					application.getStateConnection().setCurrentState(StateConnection.CONNECT);

					Log.d("Service Simple Chat","Login");
					
					if (isRunning() &&
						connection.login(login.getUsername(),
								login.getPassword()) &&
						isRunning()
						){
						Log.d("Service Simple Chat","Login Done");
						application.getStateConnection().setCurrentState(StateConnection.AUTHENTICATE);

						connection.registerConnectionListener(this);
						
						if(isRunning()){
							Log.d("Service Simple Chat","Load Presence");
							
							if (isRunning()) {
								connection.loadData();
							}
							
							if (isRunning()) {
								connection.refreshPresence(false);
							}
							
							if (isRunning()) {
								for (Command c : tasksPostLogin) {
									try {
										c.execute(login.getPassword());
									} catch (Throwable e) {
										e.printStackTrace();
									}
								}
							}

							Log.d("Service Simple Chat","Successfull");
							
							if (isRunning()) {
								application.getStateConnection().setCurrentState(StateConnection.SUCCESSFUL);
							}
						}
					} else if(isRunning()) {
						Log.d("Service Simple Chat","Login Failed");
						application.getStateConnection().setCurrentState(StateConnection.LOGIN_FAILED);
					}
				} else if(isRunning()) {
					Log.d("Service Simple Chat","Connection Failed");
					application.getStateConnection().setCurrentState(StateConnection.CONNECTION_FAILED);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception escaping the sequence sets CONNECTION_FAILED even when the task was
			// already stopped.
			Log.d("Service Simple Chat","Connection Failed");
			application.getStateConnection().setCurrentState(StateConnection.CONNECTION_FAILED);
		}
	}
	
	/**
	 * Normal and error closes both set CONNECTION_FAILED. The reconnection callbacks below deliberately
	 * change nothing.
	 */
	@Override
	public void connectionClosed() {
		Log.d("Service Simple Chat","Connection Closed");
		application.getStateConnection().setCurrentState(StateConnection.CONNECTION_FAILED);
	}

	@Override
	public void connectionClosedOnError(Exception ex) {
		Log.d("Service Simple Chat","Connection Failed");
		application.getStateConnection().setCurrentState(StateConnection.CONNECTION_FAILED);
	}

	@Override
	public void reconnectingIn(int seconds) {
		
	}

	@Override
	public void reconnectionFailed(Exception ex) {
		
	}

	@Override
	public void reconnectionSuccessful() {
	}

	public boolean isRunning() {
		return running.get();
	}

	public void setRunning(boolean running) {
		this.running.set(running);
	}
	
}
