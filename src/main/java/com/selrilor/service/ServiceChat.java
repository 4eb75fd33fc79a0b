package com.selrilor.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;

import com.selrilor.ChatCanvasActivity;
import com.selrilor.SelriLorActivity;
import com.selrilor.R;
import com.selrilor.SimpleChatApplication;
import com.selrilor.application.AvatarManager;
import com.selrilor.application.Command;
import com.selrilor.application.LogMessage;
import com.selrilor.application.PingPresence;
import com.selrilor.application.Queue;
import com.selrilor.application.StateConnection;
import com.selrilor.application.VCardLoader;
import com.selrilor.application.XMPPConnectionFactory;
import com.selrilor.application.XMPPConnectionWrapper;
import com.selrilor.entity.Login;
import com.selrilor.entity.MessageFb;
import com.selrilor.entity.User;
import com.selrilor.feature.AsyncLoaderNotification;
import com.selrilor.feature.AsyncLoaderUserInfo;
import com.selrilor.feature.FacebookFunction;
import com.selrilor.feature.FacebookManager;
import com.selrilor.feature.FacebookMessenger;
import com.selrilor.service.request.RequestManager;
import com.selrilor.service.request.SimpleCloudMedia;
import com.selrilor.util.AppUtil;
import com.selrilor.util.CompatibilityManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.XMPPConnection;

@SuppressLint("NewApi")
public class ServiceChat extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
	public static final String TAG="SimpleChat Service";
	
	/**
	 * Running variable static, sharing between all instances of this class, permits to check if
	 * the service is running
	 */
	private static boolean running=false;
	/** variable used to block multithreading*/
	private static Object lock=new Object();
	
	/**
	 * Enables the synchronization of the old messages
	 * of the Facebook account
	 */
	public static volatile boolean IS_MESSENGER=true;
	
	/** Number of messages requested for each page of the synchronization */
	public static final int MESSENGER_OFFSET=20;
	
	/**
	 * Notification ids; a new notification with the same id replaces the shown one.
	 */
	public static final int NOTIFICATION_MESSAGE=0;
	public static final int NOTIFICATION_FAVORITE=1;
	public static final int NOTIFICATION_SERVICE=2;
	
	
	private NotificationManager notificationManager;
		
	/**
	 * Uid of the chat currently open, set by the active_chat command.
	 */
	private String uidActiveChat="";
	
	/**Checked if sound is muted*/
	private boolean mute=false;	
	
	/** User preferences */
	protected SharedPreferences preferences;
	
	/**
	 * Application Fields
	 */
	private Queue<String> queue;
	private XMPPConnectionWrapper connection;
	private List<Thread> listThread;
	
	protected HashMap<String,Command> commands;
	protected Handler handlerReceiver;	
	private BroadcastReceiver receiver;    
	
	private PowerManager.WakeLock wakeLock;
	
	private TelephonyManager telephony;
	private CustomPhoneStateListener phoneListener;
	
	private SimpleChatApplication application;
	private AuthTask authenticate;
	
	/**
	 * Option attributes in the user preference
	 */
	private boolean activeWakeLock=true;
    private long delayReconnection=5000;
    private String labelOpenChat;
	private volatile boolean screenOn=true;
    
	/**
	 * Attributes for the sync old messages
	 */
	private FacebookMessenger messenger=null;    
    
	/**
	 * Access token facebook, used for synchoronize old messages,
	 * manage conversation ...
	 */
	private String accessToken;
	  	
	@Override
	public void onCreate() {
		super.onCreate();
		listThread=new LinkedList<Thread>();
		
		application=SimpleChatApplication.getInstance(getApplicationContext());
		handlerReceiver=new ApplicationHandler();
		preferences=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		preferences.registerOnSharedPreferenceChangeListener(this);
		
		screenOn=preferences.getBoolean("screen_on", true);
		
		//Load Commands
		loadCommands();
		
		//Enable notification Favorite
		registerNotifyFavorite();		

		//Notification manager
		notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		queue=new Queue<String>();
		
		//Label of the open conversations group
		labelOpenChat=getString(R.string.label_open_conversations);
		
		//Cancel all notify in the init state
		notificationManager.cancelAll();
		
		//Enable wake lock
		if(activeWakeLock){
			PowerManager powerManager=(PowerManager)getSystemService(Context.POWER_SERVICE);
			// Created only when activeWakeLock is set at creation. Acquiring it wakes the screen
			// dimmed.
			wakeLock=powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
		}
		//Active mute listener
		setAudioManager();
		
		//Listener for the phone state
		phoneListener=new CustomPhoneStateListener(this);
		telephony=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		telephony.listen(phoneListener, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
	}
	
	/**
	 * Configure the application for the event mute
	 */
	protected void setAudioManager(){
		/**
		 * AudioManager audioManager is used to check if the chat sound
		 * is muted or not
		 */
		final AudioManager audioManager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
		int ringerMode=audioManager.getRingerMode();
		
		// Vibrate and silent both count as muted. The receiver below keeps the flag current while
		// the service lives.
		if(ringerMode==AudioManager.RINGER_MODE_VIBRATE || ringerMode==AudioManager.RINGER_MODE_SILENT){
			mute=true;
		}else{
			mute=false;
		}
		
		receiver=new BroadcastReceiver() {			
			@Override
			public void onReceive(Context context, Intent intent) {
				int ringerMode=audioManager.getRingerMode();
				if(ringerMode==AudioManager.RINGER_MODE_VIBRATE || ringerMode==AudioManager.RINGER_MODE_SILENT){
					mute=true;
				}else{
					mute=false;
				}
			}
		};
		IntentFilter filter=new IntentFilter("android.media.RINGER_MODE_CHANGED");
		registerReceiver(receiver, filter);
	}
	
	
	/**
	 * Removes any pending message with what 0 first, so only one delayed reconnect is ever
	 * waiting. The "reconnect" key routes to the command that reconnects only when the service is
	 * not running.
	 */
	protected void reconnect(long delay){
		handlerReceiver.removeMessages(0);
		Message message=handlerReceiver.obtainMessage(0);
		Bundle reconnectBundle=new Bundle();
		reconnectBundle.putString("reconnect", "");
		message.setData(reconnectBundle);
		handlerReceiver.sendMessageDelayed(message, delay);
	}
	
	/**
	 * Permits to load the basic command
	 */
	protected void loadCommands(){
		//Load command 
		commands=new HashMap<String,Command>();
		commands.put("send_message", new SendMessage());
		commands.put("untick_msg", new UntickMessage());
		commands.put("untick_all_msg", new UntickAllMessage());
		commands.put("add_message_chat", new AddMessage());
		commands.put("active_chat", new ActiveChat());
		commands.put("delete_message_user", new ClearMessage());		
		commands.put("synchronize_message", new SynchronizedMessage());
		
		//Command to manage connection
		commands.put("update_connection", new Command() {			
			@Override
			public void execute(Object value) {
				// The value must be a decimal string; anything else throws NumberFormatException.
				int newState=Integer.parseInt((String)value);
				// SUCCESSFUL puts the service in the foreground, starts the periodic tasks, resets
				// the retry delay and saves state_running.
				if(newState==StateConnection.SUCCESSFUL){
					Notification notification=NotificationFactory.startNotifyService(ServiceChat.this, SelriLorActivity.class);
					//Active foreground
					startForeground(NOTIFICATION_SERVICE, notification);
					
					//Start the AsyncTask Manager
					startSchedulerTask();
					
					//Reset the delay
					delayReconnection=5000;
					
					//Update the state in the preference
					SharedPreferences.Editor editPreference=preferences.edit();
					editPreference.putBoolean("state_running", true);
					editPreference.commit();
					
					
					if(messenger!=null){
						registerThread(messenger);
						if(messenger.getState() == Thread.State.NEW){
							messenger.start();
						}
					}
										
				}else{					
					boolean state=preferences.getBoolean("state_running", false);
					// CONNECTION_CLOSED and CONNECTION_FAILED only tear down and retry when
					// state_running was already saved as true, which this class does only in the
					// SUCCESSFUL branch. The delay grows by 2000 ms per retry from 5000 ms: 5000,
					// 7000, 9000 and so on. The last step starts at 119000 and ends at 121000,
					// after which the delay stays there until SUCCESSFUL resets it.
					if((newState==StateConnection.CONNECTION_CLOSED || newState==StateConnection.CONNECTION_FAILED) && state){
						//reset the notification
				        notificationManager.notify(ServiceChat.NOTIFICATION_SERVICE, NotificationFactory.updateNotificationError(ServiceChat.this,SelriLorActivity.class,true));
						exit();
						reconnect(delayReconnection);
						
						//Increase the reconnection delay up to 120s
						if(delayReconnection<120000){
							delayReconnection+=2000;
						}
						
					}
				}
			}
		});
				
		commands.put("reconnect", new Command() {				
			@Override
			public void execute(Object value) {
				if(!isRunning()){
					Log.i("Debug Reconnect","Is running reconnect");
					reconnect();
				}else{
					Log.i("Debug Reconnect","Not running");
				}
			}
		});
		
		commands.put("reconnect_ghost", new Command() {				
			@Override
			public void execute(Object value) {
				if(isRunning()){
					Log.i("Debug Reconnect","Is running reconnect ghost");
					reconnect();
				}else{
					Log.i("Debug Reconnect","Not running");
				}
			}
		});
		
		commands.put("close_chat", new Command() {			
			@Override
			public void execute(Object value) {
				String uidUser=(String)value;
				application.getEntityManager().removeUserToGroup(labelOpenChat, uidUser);
			}
		});
	}
		
	/**
	 * Synchronized on the service, so two reconnects cannot interleave. INITIAL, CONNECTION_FAILED
	 * and CONNECTION_CLOSED are the only states that restart. The login bundle is read before
	 * exit(), and exit() clears running, which lets startChat pass its guard.
	 */
	private synchronized void reconnect(){
		int state=application.getStateConnection().getCurrentState();
		if(state==StateConnection.INITIAL || state==StateConnection.CONNECTION_FAILED || state==StateConnection.CONNECTION_CLOSED){
			//Update notification
			notificationManager.notify(ServiceChat.NOTIFICATION_SERVICE, NotificationFactory.updateNotificationError(ServiceChat.this,SelriLorActivity.class,true));			
			Bundle bundle=application.getBundleLogin();
			/**
			 * First stop the current session,
			 * then start the chat again
			 */			
			exit();
			startChat(bundle);
		}
	}
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if(intent!=null){
			Bundle bundle=intent.getExtras();
			startChat(bundle);
		}
	}
	
	private void startChat(Bundle bundle){
		// The check and the set happen under one lock, so two concurrent starts cannot both pass.
		// The bundle must be non-null and carry a "login" parcelable.
		synchronized (lock) {
			if(running){
				Log.e("Service Simple Chat","Attempting to start the service, the service is already running");
				return;
			}else{
				running=true;
			}
		}
		// Register the Handler with application
		application.registerHandler(TAG, handlerReceiver);
		// exit() unregisters the option listener, so a restart registers it again.
		preferences.registerOnSharedPreferenceChangeListener(this);
		
		// Read again at every start. The sync log is cleared only when sync is on.
		IS_MESSENGER=preferences.getBoolean("sync_messages", true);
		if(IS_MESSENGER){
			//Clear field synchronized
			LogMessage logMessage=application.getLogMessage();
			if(logMessage!=null){
				logMessage.clearAllMessage();
			}
		}
    	//Login
		Login login=bundle.getParcelable("login");
    	String type=login.getType();
		
		//Create the connection
		XMPPConnection xmppConnection=XMPPConnectionFactory.createConnection(getApplicationContext(), type);
		
		
		//Init Vcard loader and connection
		VCardLoader loader=new VCardLoader(application.getHandlerManager(),application.getAvatarManager(),application.getEntityManager());
		connection=new XMPPConnectionWrapper(application.getEntityManager(),xmppConnection,loader);		
		
		//Set the extension for the chat
		connection.setLoginExtension(getString(R.string.login_extension));
		
		//Get the challenger for the auth
		authenticate=new AuthTask(this, connection, login);
		authenticate.addTask(new UpdateAccount());
		
		//Get Access Token
		this.accessToken=login.getPassword();
		
		//Feature Manager in entity, facebook account
		application.getEntityManager().installFeature(new FacebookManager.UserInfoFeature());
		
		//Asyc Loader User Info 
		AsyncLoaderUserInfo taskUserInfo=new AsyncLoaderUserInfo(application.getEntityManager(),accessToken);
		authenticate.addTaskPostLogin(taskUserInfo);
		
		//Asyc Loader Notification
		AsyncLoaderNotification taskNotification=new AsyncLoaderNotification(ServiceChat.this,accessToken);
		authenticate.addTaskPostLogin(taskNotification);
		
		//Asyc Loader Sync Old Messages
		if(IS_MESSENGER){
			messenger=new FacebookMessenger(application.getEntityManager(), accessToken);
			messenger.setAsyncDownload(false);
			authenticate.addTaskPostLogin(messenger);
			// The messenger itself is added as a post-login task. Only its downloader is
			// registered here; the messenger thread is registered and started when the connection
			// reaches SUCCESSFUL.
			registerThread(messenger.getThreadDownloader());
		}		
		
		//Add the background threads from the threads, the threads are run automaticaly
		registerThread(authenticate);
		registerThread(loader.getThread());		
		registerThread(new PingPresence(xmppConnection));
		registerThread(new RingtoneService(queue));
		
		//Set the request manager to the application
		RequestManager manager=new RequestManager(application.getHandlerManager());
		application.setRequestManager(manager);
		
		Log.d("Service Simple Chat", "Running Service Login");
        
        // Register the Handler with application
        application.registerHandler(TAG, handlerReceiver);
        
        //Call Garbage collector
       System.gc();
        
      //Run Thread RequestManager
      manager.start();
      
      //Run all threads register to the queue
      startThreads();
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();		
		exit();

		//Clear pending request
		handlerReceiver.removeCallbacksAndMessages(null);
		stopForeground(true);
		notificationManager.cancelAll();
		
		//Clean listener phone state
		telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		
		//deactive sound mute
		unregisterReceiver(receiver);
        
        //Reset cloud server domain to null
        SimpleCloudMedia.BASE_CLOUD_SERVICE=null;        
	}
	
	/**
	 * Stop all background thread and exit from the application
	 */
	protected void exit(){
		// Any throwable is caught and logged. A failure before the last block leaves running as it
		// was, so a later startChat is refused.
		try{
			Log.d("Service Simple Chat", "Service closed Start");
			authenticate.setRunning(false);
			
			// Teardown is serialized with any other code that locks the same AuthTask.
			// setRunning(false) is called outside the lock so the task sees the stop request
			// without waiting for it.
			synchronized (authenticate) {
				//Unregister the handler from the application
				application.unregisterHandler(TAG);
				Log.d("Service Simple Chat", "Remove Connection Listener");
				connection.removeConnectionListener(authenticate);
				Log.d("Service Simple Chat", "Remove Connection Listener Done");
				Log.d("Service Simple Chat", "Stopped Threads");
				stopThreads();
				Log.d("Service Simple Chat", "Stopped Done");
				Log.d("Service Simple Chat", "Stopped Connection");
				connection.close();
				Log.d("Service Simple Chat", "Stopped Connection Done");
				
				application.getStateConnection().setCurrentState(StateConnection.INITIAL);
				Log.d("Service Simple Chat", "Service closed Done");
				
				//Unregister the listener for the option change
				preferences.unregisterOnSharedPreferenceChangeListener(this);
			}
			
			// Cleared last, after threads and connection are stopped, so a new session cannot
			// start on top of the old one.
			synchronized (lock) {
				running=false;
			}
		}catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * These copies run in auto mode, unlike the one-shot ones queued as post-login tasks in
	 * startChat.
	 */
	private void startSchedulerTask(){
		//Asyc Loader Notification
		AsyncLoaderNotification taskNotification=new AsyncLoaderNotification(ServiceChat.this,accessToken);
		taskNotification.setAutoTask(true);
		
		//Asyc Loader
		AsyncLoaderUserInfo taskUserInfo=new AsyncLoaderUserInfo(application.getEntityManager(),accessToken);
		taskUserInfo.setAutoTask(true);
		
		registerThread(taskNotification);
		registerThread(taskUserInfo);
		
		//Start the task
		taskNotification.start();
		taskUserInfo.start();
	}
	
	/**
	 * Permits to run all background threads registred in the queue,
	 * this method must alway runn after the registerThread(Tread thread)
	 */
	private void startThreads(){
		// isAlive guards only running threads. A Java thread can be started once, so stopThreads
		// clears the list and each session registers new instances.
		for (Thread thread : listThread) {
			if(!thread.isAlive()){
				thread.start();
			}
		}
	}
	
	/**
	 * Permits to register a thread
	 * @param thread The instance of thread, this thread is queued for the background process
	 */
	private void registerThread(Thread thread){
		if(!listThread.contains(thread)){
			listThread.add(thread);
		}
	}
	
	/**
	 * Permits to stop all pending thread
	 */
	private void stopThreads(){	
		for (Thread thread : listThread) {
			try{
				// Interrupt is the only stop signal. A thread that never checks for it keeps
				// running after the list is cleared.
				thread.interrupt();
			}catch (Throwable e) {}
		}
		listThread.clear();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static boolean isRunning(){
		synchronized (lock) {
			return running;
		}
	}

	
	//------- Class for the update Message ----------//
	
	/**
	 * Handles an incoming message: plays the sound if its chat is open,
	 * otherwise shows the notification
	 */
	private class AddMessage implements Command{
		@Override
		public void execute(Object value) {
			try{
				// The screen is woken for 4000 ms per incoming message, unless the lock is already
				// held.
				if(activeWakeLock && !wakeLock.isHeld()){
					new ActiveWakeLock(4000).start();
				}
			}catch (Throwable e) {}				
			
			if(value instanceof MessageFb){
				MessageFb message=(MessageFb)value;
				boolean notificationChat=preferences.getBoolean("checkbox_preference", true);
				
				//Check for the ActiveTabItem
				//Insert user ID == Current Chat?
				if(uidActiveChat.equals(message.getUid())){
					//This chat is open, untick all messages for the user
					application.getEntityManager().untickMessage(message.getUid());
										
					if(!message.isMe()){
						String uri=preferences.getString("sound_preference", "content://settings/system/notification_sound");
						queue.push(uri);
					}
					notificationChat=false;
				}
				
				/**
				 * Number of not read messages (first) and of contacts with not read messages (second)
				 */
				Pair<Integer,Integer> pair=application.getEntityManager().getNotReadMessageAndContact();
				
				/** 
				 * Notification for the new message
				 */
				if(notificationChat){
					String uidContact=message.getUid();
					User user=application.getEntityManager().getUser(uidContact);
					
					if(user!=null){
						Bitmap bitmap=application.getAvatarManager().getBitmap(user);
						//A single contact gets the chat notification, more contacts the summary
						Notification notification=null;
						
						// Exactly one contact with unread messages gets the per-contact
						// notification. Zero or several contacts get the summary with both counts.
						if(pair.second==1){
							if(!CompatibilityManager.isHoneycomb()){
								notification=NotificationFactory.createNotification(ServiceChat.this,
										ChatCanvasActivity.class, user, message, 
										uidActiveChat, preferences, bitmap,queue);
							}else{
								notification=NotificationFactory.createNotificationBuilderRemoteView(ServiceChat.this,
										ChatCanvasActivity.class, user,message,
										uidActiveChat,preferences,bitmap,queue);
							}
						}else{							
							notification=NotificationFactory.createSimpleNotification(ServiceChat.this, 
									SelriLorActivity.class, pair.first, pair.second, user, message,preferences,queue);
						}
						
						try{
							if(ServiceChat.this!=null){
								// Every message notification uses id 0, so each one replaces the
								// previous. The untick commands cancel that same id.
								notificationManager.notify(NOTIFICATION_MESSAGE, notification);
							}
						}catch (Throwable e) {}
					}
				}
			}		
		}
	}
	
		
	/**
	 * Permits to remove the messages of a contact or a single message
	 */
	private class ClearMessage implements Command{
		@Override
		public void execute(Object value) {
			if(value instanceof String){
				String uidContact=(String)value;
				application.getEntityManager().removeMessages(uidContact);
			}else if(value instanceof MessageFb){
				MessageFb message=(MessageFb)value;
				application.getEntityManager().removeMessage(message);				
			}
		}
	}
	
	private class SendMessage implements Command{
		@Override
		public void execute(Object value) {
			if(value instanceof MessageFb){
				MessageFb message=(MessageFb)value;
				// A copy is sent. Failures from a missing connection are logged and the message is
				// dropped without retry.
				MessageFb messageChat=new MessageFb(message);
				
				try {
					if(messageChat.isComposing()){
						connection.sendMessageComposing(messageChat.getUid());
					}else{
						connection.sendMessageToChat(messageChat.getUid(), messageChat.getMsg());
					}															
				} catch (IOException e) {
					Log.d(TAG, "No send, service not connected");
				}catch (NullPointerException e) {}catch (IllegalStateException e) {
					Log.d(TAG, "Not send, service not connected, illegale state");
				}
			}else{
				Log.d(TAG, "Is Data not instance of MessageFb for send message");
			}
		}
	}
	
	
	private class UpdateAccount implements Command{
		@Override
		public void execute(Object value) {
			//Update the account
			User account=Login.loadUserAccount(preferences);
			//Update account from server
			if(account==null){
				// With no stored account, the value must be the access token string used to fetch
				// the profile.
				String accessToken=(String)value;
				account=FacebookFunction.getMe(accessToken);
				//Set data user facebook
				SharedPreferences.Editor edit=preferences.edit();
				edit.putString("full_name_facebook_connect",account.getFullName());
				edit.putString("user_last_uid", account.getUid());
				edit.commit();
		    }
			
			byte[] datas=FacebookFunction.getIcon(account.getUid(), 1);
						
			// Without a downloaded icon, the bundled unknown image is used. Both paths crop with
			// 20 and store PNG bytes, where quality 100 has no effect since PNG is lossless.
			if(datas==null){
				Bitmap bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.unknown);
				bitmap=AvatarManager.getCroppedBitmap(bitmap, 20);
				ByteArrayOutputStream bytes=new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
				datas=bytes.toByteArray();
			}else{
				Bitmap bitmap=BitmapFactory.decodeByteArray(datas, 0, datas.length);
				bitmap=AvatarManager.getCroppedBitmap(bitmap, 20);
				ByteArrayOutputStream bytes=new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
				datas=bytes.toByteArray();
			}
			
			try{
				Login.saveUserAccount(getApplicationContext(),preferences,account,datas);	
				application.getEntityManager().setAvatarAccount(datas);
				application.getEntityManager().setAccount(account);
			}catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}
	
	private class UntickMessage implements Command{
		@Override
		public void execute(Object value) {
			if(value instanceof String){
				String uid=(String)value;
				int read=application.getEntityManager().untickMessage(uid);
				// The notification is cancelled only when at least one message was actually
				// unticked.
				if(read>0){
					notificationManager.cancel(NOTIFICATION_MESSAGE);
				}
			}
		}
	}
	
	private class ActiveChat implements Command{
		@Override
		public void execute(Object value) {
			if(value instanceof String){
				String uidUser=(String)value;
				uidActiveChat=uidUser;
			}
		}
	}
	
	private class UntickAllMessage implements Command{
		@Override
		public void execute(Object value) {
			application.getEntityManager().untickAllMessage();
			notificationManager.cancel(NOTIFICATION_MESSAGE);
		}
	}
	
	@SuppressLint("Wakelock")
	protected class ActiveWakeLock extends Thread{

		private int sleep=4000;
		
		public ActiveWakeLock(int sleep){
			this.sleep=sleep;
		}
		
		@Override
		public void run() {
			// Does nothing while the screen_on option is off. Otherwise holds the lock for the
			// given milliseconds.
			if(screenOn){
				try{
					wakeLock.acquire();				
					Thread.sleep(sleep);				
					wakeLock.release();				
				}catch (Throwable e) { }
			}
		}
	}
	
	private class RingtoneService extends Thread{

		private Queue<String> queue;
		
		public RingtoneService(Queue<String> queue){
			this.queue=queue;
		}
		
		@Override
		public void run() {
			try{
				while(true){
					// The outer catch is the only way out of this loop, and it can only be reached
					// when pop throws InterruptedException. Playback failures are logged and the
					// loop goes on.
					String uri=queue.pop();
					
					try{
						if(!mute){
							MediaPlayer player=MediaPlayer.create(ServiceChat.this.getApplicationContext(), Uri.parse(uri));
							player.setAudioStreamType(AudioManager.STREAM_MUSIC);					
							//Duration ringtime
							int duration=player.getDuration();
							//Start ringtone
							player.start();	
							// Sleeps for the length of the sound, then empties the queue. Sounds
							// queued during playback are dropped rather than played one after
							// another. When muted, each popped uri is simply discarded.
							Thread.sleep(duration);
							player.release();
							//Remove all from the queue
							queue.clear();
						}						
					}catch (Exception e) {
						Log.e("Play Ringtone Failed", "Uri : "+uri);
					}
				}	
			}catch (InterruptedException iex){}
		}		
	}
	
	/**
	 * Handler receiver, runs the command registered for each key of the received bundle
	 */
	@SuppressLint("HandlerLeak")
	protected class ApplicationHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle=msg.getData();
			Set<String> keys=bundle.keySet();
			// Every key with a registered command runs, so one bundle can trigger several commands
			// in keySet order. Unknown keys are ignored.
			for (String key : keys) {
				if(commands.containsKey(key)){
					commands.get(key).execute(bundle.get(key));
				}
			}
		}
	}
	
	private void registerNotifyFavorite(){
		commands.put("manage_favorite", new ManageFavorite());
		commands.put("add_favorite", new Command() {			
			@Override
			public void execute(Object value) {
				String uid=(String)value;
				// Only favorites notify, and only while favorite_enable_notify is on. All favorite
				// notifications share id 1, so a new one replaces the old.
				if(application.getEntityManager().isFavorite(uid)){
					boolean notify=preferences.getBoolean("favorite_enable_notify", true);
					if(notify){
						User user=application.getEntityManager().getUser(uid);
						Notification notification=NotificationFactory.createNotificationFavorite(ServiceChat.this, SelriLorActivity.class, user, preferences, true, queue);
						notificationManager.notify(NOTIFICATION_FAVORITE, notification);
					}
				}
			}
		});
		commands.put("remove_favorite", new Command() {			
			@Override
			public void execute(Object value) {
				String uid=(String)value;
				if(application.getEntityManager().isFavorite(uid)){
					boolean notify=preferences.getBoolean("favorite_enable_notify", true);
					if(notify){
						User user=application.getEntityManager().getUser(uid);
						Notification notification=NotificationFactory.createNotificationFavorite(ServiceChat.this, SelriLorActivity.class, user, preferences, false, queue);
						notificationManager.notify(NOTIFICATION_FAVORITE, notification);
					}
				}
			}
		});
	}
	
	private class ManageFavorite implements Command{
		@Override
		public void execute(Object value) {
			if(value instanceof Bundle){
				Bundle bundle=(Bundle)value;
				String uidContact=bundle.getString("user");
				// A missing "add" reads as false and removes the favorite.
				boolean add=bundle.getBoolean("add");
				if(add){
					application.getEntityManager().addFavorite(uidContact);
				}else{
					application.getEntityManager().removeFavorite(uidContact);
				}
			}
		}
	}
	
	@Override
	public void onLowMemory() {
		Log.e("Service Simple Chat", "Warning On LowMemory, AdMob Disable");
		super.onLowMemory();
	}
	
	protected void timerEnabledAdMob(final long sleep){
	  	// Ads are re-enabled even when the sleep is interrupted. Because the thread is registered,
	  	// stopThreads re-enables them early.
	  	Thread thread=new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					application.setAdEnabled(false);
					Thread.sleep(sleep);
				}catch (Exception e) {
					e.printStackTrace();
				}				
				application.setAdEnabled(true);				
			}
		});
		registerThread(thread);
		thread.start();
	}
	
	/**
	 * Changing of the shared preferences, for the option checkbox on the time of
	 * application running
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only screen_on is tracked. exit() unregisters this listener.
		if(key.equals("screen_on")){
			screenOn=sharedPreferences.getBoolean(key, true);
		}
	}
	
	protected void synchronizeOldMode(){
	}
	
	protected void synchronizeNewMode(final String jid,final int start,final int max){
		Thread thread=new Thread(new Runnable() {			
			@Override
			public void run() {
				String uidAccount=AppUtil.getUidFacebook(jid);
				//Get ID conversation
				String threadId=messenger.getThreadId(uidAccount);
				
				if(threadId!=null){
					String uid=application.getEntityManager().getAccount().getUid();
					
					List<MessageFb> listMessage=null;
					LinkedList<MessageFb> messages=new LinkedList<MessageFb>();
					// Requests pages of MESSENGER_OFFSET messages from start while the index is
					// below start+max. With start 0 and max 30, the indexes are 0 and 20, so up to
					// 40 messages are requested. Null pages are skipped.
					for(int index=start;index<start+max;index+=MESSENGER_OFFSET){
						listMessage=FacebookFunction.getMessages(accessToken, jid, threadId, uidAccount, uid, index, MESSENGER_OFFSET);
						if(listMessage!=null){
							messages.addAll(listMessage);
						}
					}
					
					SharedPreferences.Editor edit=preferences.edit();
					edit.putBoolean("sync_"+jid, false);
					edit.commit();
					//Start
					if(messages!=null && messages.size()>0){
						if(start==0){
							application.getEntityManager().synchronizedMessages(messages, jid);	
						}else{
							application.getEntityManager().synchronizedFirstMessages(messages, jid);
						}
					}else{
						application.getEntityManager().synchronizedFirstMessages(messages, jid);
					}
				}else{					
					application.getEntityManager().synchronizedFirstMessages(null,jid);
				}
			}
		});
		
		/**
		 * Queue the thread in the messenger
		 */
		if(messenger!=null){
			messenger.addThread(thread);
		}
	}
	
	
	private class SynchronizedMessage implements Command {		
		@Override
		public void execute(Object value) {
			// The value must be a Bundle with "uid". A missing "mode" reads as 0 and takes the
			// full-sync branch.
			final Bundle bundle=(Bundle)value;
			final String jid=bundle.getString("uid");
			int mode=bundle.getInt("mode");
			
			// Mode 1 defaults to start 0 and max 30, and does nothing while message sync is off.
			if(mode==1){
				int start=0;
				int max=30;
				
				if(bundle.containsKey("start")){
					start=bundle.getInt("start");
				}
				if(bundle.containsKey("max")){
					max=bundle.getInt("max");
				}
				
				if(IS_MESSENGER){
					synchronizeNewMode(jid,start,max);
				}
			}else{			
				// Full sync of at most 210 messages. The thread is added straight to listThread
				// without the duplicate check, so stopThreads interrupts it, and it starts at
				// once. An empty result only asks the UI to reload.
				Thread thread=new Thread(){
					@Override
					public void run() {
						String uidFacebook=AppUtil.getUidFacebook(jid);
						String uid=application.getEntityManager().getAccount().getUid();
						
						//Synchronize at most 210 messages
						List<MessageFb> messages=FacebookFunction.getAllMessage(accessToken, jid, uidFacebook, uid, 210);
						SharedPreferences.Editor edit=preferences.edit();
						edit.putBoolean("sync_"+jid, false);
						edit.commit();							
						
						if(messages!=null && messages.size()>0){
							application.getEntityManager().synchronizedMessages(messages, jid);	
						}else{
							application.getHandlerManager().notifyHandler("reload_messages", jid);
						}
					}
				};
				listThread.add(thread);
				thread.start();
			}
			
		}
	}
	
}
