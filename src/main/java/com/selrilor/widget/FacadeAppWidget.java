/*
 * Drives the home-screen widget from Handler messages. Each Bundle key names a command in the
 * commands map, and that key's value is passed to the command. A command reads the user, message,
 * online count and unread tick from the application, fills an UpdateAppWidget thread and starts
 * it. The thread builds a RemoteViews and pushes it to every WidgetProvider instance through
 * update.
 */
package com.selrilor.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;

import com.selrilor.ActivityLoginFb;
import com.selrilor.ChatCanvasActivity;
import com.selrilor.SelriLorActivity;
import com.selrilor.R;
import com.selrilor.SimpleChatApplication;
import com.selrilor.application.Command;
import com.selrilor.application.StateConnection;
import com.selrilor.entity.MessageFb;
import com.selrilor.entity.User;
import com.selrilor.util.AppUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class FacadeAppWidget {
	private Context context;
	private AppWidgetManager appWidgetManager;
	private SimpleChatApplication app;
	private Typeface typefaceGrobold;
	private Typeface typefaceComicSans;
	protected HashMap<String, Command> commands;
	/**
	 * Static and replaced by each constructor, so getHandler returns the handler of the most
	 * recently built facade.
	 */
	private static Handler consumer;
	/**
	 * lastUser and lastMessage remember what the widget last showed so update_user can redraw it.
	 * Connection states INITIAL and CONNECTION_FAILED clear them.
	 */
	private User lastUser = null;
	private String lastMessage = null;
    public static final String EXTRA_LOCK_ACTIVATED = "com.hascode.android.lockwidget.activated";
    public static final String ACTION_LOCK = "com.hascode.android.lockwidget.lock";
    public static final String ACTION_UNLOCK = "com.hascode.android.lockwidget.unlock";
    public static final String ACTION_STATUS = "com.hascode.android.lockwidget.status";

	public FacadeAppWidget(Context context, SimpleChatApplication app) {
		super();
		this.context = context;
		this.appWidgetManager = AppWidgetManager.getInstance(context);
		this.app = app;
		this.typefaceGrobold = app.getTypeface();
		// Comic font draws the message body; the application's Grobold typeface draws the title.
		this.typefaceComicSans = Typeface.createFromAsset(context.getAssets(), "comic.ttf");
		commands = new HashMap<String, Command>();
		loadCommands();
		// Created after loadCommands so the first message already finds the map filled. A Handler
		// built this way binds to the constructing thread's Looper, and commands run on that
		// thread.
		consumer = new ApplicationHandler(this);
	}
	
	private void loadCommands () {
		// Data that is not a MessageFb is ignored. Your own messages show the account user; other
		// messages look up the sender by uid.
		commands.put("add_message_chat", new Command() {
			@Override
			public void execute(Object data) {
				if(! (data instanceof MessageFb))
					return;
				
				MessageFb msg = (MessageFb)data;
				User user = null;
				if(msg.isMe()){
					user = app.getEntityManager().getAccount();	
				} else {				
					user = app.getEntityManager().getUser(msg.getUid());		
				}
				lastUser = user;
				lastMessage = msg.getMsg();
				
				UpdateAppWidget runnable = new UpdateAppWidget(app.getEntityManager().getSizeUserOnline(), app.getEntityManager().getTickMessage());
				// For your own message the user is left null, so a click opens ActivityLoginFb. A
				// message from another user opens ChatCanvasActivity with that user.
				if(lastUser.isMe()){
					runnable.setUser(null);
				} else  {
					runnable.setUser(lastUser);
				}
				runnable.setFullName(user.getFullName());
				runnable.setBody(msg.getMsg());
				runnable.setOnline(true);
				runnable.setAvatar(app.getAvatarManager().getBitmap(user));
				runnable.start();
						
			}
		});
		
		// Redraws what was last shown. With nothing remembered, it falls back to the account and
		// the text "Online", and it stores those for later calls.
		commands.put("update_user", new Command() {
			@Override
			public void execute(Object data) {
				UpdateAppWidget runnable = new UpdateAppWidget(app.getEntityManager().getSizeUserOnline(), app.getEntityManager().getTickMessage());
				if(lastUser==null){
					lastUser = app.getEntityManager().getAccount();
				}
				runnable.setAvatar(app.getAvatarManager().getBitmap(lastUser));
				runnable.setFullName(lastUser.getFullName());
				// When lastUser is the account (isMe), a click opens SelriLorActivity.
				runnable.setUser(lastUser);
				
				if(lastMessage==null){
					runnable.setOnline(true);
					lastMessage = "Online";
				}
						
				runnable.setBody(lastMessage);
				runnable.setOnline(true);
				runnable.start();
			}
		});
		
		// Resets the widget to the account with "Online" and the stored avatar bytes, re-reading
		// the tick count from the entity manager. No user is set, so a click opens the login
		// activity. A null account draws nothing.
		commands.put("untick_msg", new Command() {
			@Override
			public void execute(Object data) {
				User user = app.getEntityManager().getAccount();
				UpdateAppWidget runnable = new UpdateAppWidget(app.getEntityManager().getSizeUserOnline(), app.getEntityManager().getTickMessage());
						
				if(user != null){
					lastUser = user;
					lastMessage = "Online";
					
					runnable.setFullName(user.getFullName());
					runnable.setBody("Online");
					runnable.setOnline(true);
					
					byte[] avatar = app.getEntityManager().getAvatarAccount();
					Bitmap bmp = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
					
					runnable.setAvatar(bmp);
					runnable.start();
				}
			}
		});
		
		commands.put("update_connection", new Command() {
			@Override
			public void execute(Object data) {
                // Only INITIAL and CONNECTION_FAILED change the widget. Every other state is ignored.
                int n = app.getStateConnection().getCurrentState();
                switchStateApplication(n);
			}
		});
		
		// Same body as untick_msg: shows the account as "Online" and remembers it for update_user.
		commands.put("update_user_me", new Command() {
			@Override
			public void execute(Object data) {
				User user = app.getEntityManager().getAccount();
				UpdateAppWidget runnable = new UpdateAppWidget(app.getEntityManager().getSizeUserOnline(), app.getEntityManager().getTickMessage());
						
				if(user != null){
					lastUser = user;
					lastMessage = "Online";
					
					runnable.setFullName(user.getFullName());
					runnable.setBody("Online");
					runnable.setOnline(true);
					
					byte[] avatar = app.getEntityManager().getAvatarAccount();
					Bitmap bmp = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
					
					runnable.setAvatar(bmp);
					runnable.start();
				}
			}
		});
	}
	
	/**
	 * Both handled states forget lastUser and lastMessage, so the next update_user falls back to
	 * the account. They draw an offline widget titled with the app name. Counts of 0 hide the
	 * notify icon and blank the user count, and with no user a click opens the login activity.
	 */
	protected void switchStateApplication(int state){
		switch(state) {
			case StateConnection.CONNECTION_FAILED: {
				lastMessage = null;
				lastUser = null;
				UpdateAppWidget updateCon = new UpdateAppWidget(0, 0);
				updateCon.setAvatar(null);
				updateCon.setBody(context.getString(R.string.offline));
				updateCon.setOnline(false);
				updateCon.setFullName(context.getString(R.string.app_name));
				updateCon.start();
				break;
			}
			
			case StateConnection.INITIAL: {
				lastMessage = null;
				lastUser = null;
				UpdateAppWidget update = new UpdateAppWidget(0, 0);
				update.setAvatar(null);
				update.setBody(context.getString(R.string.offline));
				update.setFullName(context.getString(R.string.app_name));
				update.setOnline(false);
				update.start();
				break;
			}
			
			default: break;
		}
	}
	
	/**
	 * Synchronized so that concurrent UpdateAppWidget threads push whole views one at a time; the
	 * last caller's views stay visible. Every widget id of WidgetProvider gets the same views.
	 */
	public synchronized void update(RemoteViews views){
		ComponentName thisAppWidget = new ComponentName(context, WidgetProvider.class);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}

	public Handler getHandler() {
		return consumer;
	}
	
	/**
	 * Holds the facade only weakly, so queued messages do not keep it alive. Once it has been
	 * collected, messages are dropped.
	 */
	protected static class ApplicationHandler extends Handler {
		private WeakReference<FacadeAppWidget> weakApp;
		public ApplicationHandler(FacadeAppWidget service) {
			weakApp = new WeakReference<FacadeAppWidget>(service);
		}
		
		@Override
		public void handleMessage(Message msg) {
			FacadeAppWidget service = weakApp.get();
			if(service == null)
				return;
			
			Bundle bundle = msg.getData();
			// Every key with a matching command runs, in the bundle's iteration order, and unknown
			// keys are skipped. A NullPointerException from one command is caught, so the
			// remaining keys still run.
			Set<String> keys = bundle.keySet();
			Iterator<String> it = keys.iterator();
			
			while(it.hasNext()) {
				String key = it.next();
				if(service.commands.containsKey(key)){
					try {
						service.commands.get(key).execute(bundle.get(key));
					} catch (java.lang.NullPointerException e) {
						
					}
				}
			}
		}
	}
	
	/**
	 * One-shot rendering thread. The setters must be called before start, because run reads the
	 * fields once.
	 */
	protected class UpdateAppWidget extends Thread {
		private Bitmap avatar;
		private String body;
		private String fullName;
		private User user = null;
		private boolean online = false;
		private int tickMessage;
		private int countUser;

		public UpdateAppWidget(int countUser, int tickMessage) {
			super();	
			this.tickMessage = tickMessage;
			this.countUser = countUser;
		}

		@Override
		public void run() {
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget);
			Bitmap bitmapTitle = AppUtil.getFontBitmap(context, typefaceGrobold, "Simple Chat", Color.WHITE, 17f);
			views.setImageViewBitmap(R.id.textViewTitle, bitmapTitle);

			// The body is drawn only when both fullName and body are set. fullName itself is never
			// drawn, and the body is cut to 20 characters.
			if(fullName!=null&&body!=null){
				Bitmap bitmap = AppUtil.getFontBitmap(context, typefaceComicSans, truncate(body, 20), Color.WHITE, 17f);
				views.setImageViewBitmap(R.id.imageText, bitmap);
			}
			
			if(isOnline()){
				views.setImageViewResource(R.id.imageViewStatus, R.drawable.presence_online);
			} else {
				views.setImageViewResource(R.id.imageViewStatus, R.drawable.presence_offline);
			}

			if(avatar!=null){
				views.setImageViewBitmap(R.id.iconWidget, avatar);
			} else {
				views.setImageViewResource(R.id.iconWidget, R.drawable.unknown);
			}

			// A zero or negative tick hides the notify icon but leaves the old count text in
			// place.
			if(tickMessage > 0) {
				views.setViewVisibility(R.id.imageViewNotify, View.VISIBLE);
				views.setTextViewText(R.id.viewCountMessage, ""+tickMessage);
			} else {
				views.setViewVisibility(R.id.imageViewNotify, View.INVISIBLE);
			}

			Intent intent;
			if(user == null){
				intent = new Intent(context, ActivityLoginFb.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			} else if(user.isMe()){
				intent = new Intent(context, SelriLorActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			} else  {
				intent = new Intent(context, ChatCanvasActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				Bundle bundle = new Bundle();
				bundle.putParcelable("user", user);
				intent.putExtras(bundle);
			}
			
			// Request code 0 with FLAG_UPDATE_CURRENT means every update reuses one PendingIntent,
			// and its extras are replaced by the latest intent.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.widgetCanvas, pendingIntent);

			// For example, 3 users shows "- 3", while 0 or a negative count shows empty text.
			views.setTextViewText(R.id.viewCountUser, ""+(countUser >0 ? "- "+countUser : ""));
			update(views);
		}
		
		public void setFullName(String fullName) {
			this.fullName = fullName;
		}

		public void setBody(String body) {
			this.body = body;
		}

		public void setAvatar(Bitmap avatar) {
			this.avatar = avatar;
		}
		
		/**
		 * A 25-character body with length 20 becomes its first 20 characters plus "...", which is
		 * 23 characters. A body of 20 characters or fewer is returned unchanged.
		 */
		private String truncate (String str, int length) {
			if (length < str.length()) {
				str = str.substring(0, length);
				str += "...";
			}
			return str;
		}

		public User getUser() {
			return user;
		}

		public void setUser(User user) {
			this.user = user;
		}

		public boolean isOnline() {
			return online;
		}

		public void setOnline(boolean online) {
			this.online = online;
		}
		
	}

}
