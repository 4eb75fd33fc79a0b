package com.selrilor;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.selrilor.adapter.message.view.ThumbnailCache;
import com.selrilor.application.AvatarManager;
import com.selrilor.application.EntityChatManager;
import com.selrilor.application.Factory;
import com.selrilor.application.HandlerManager;
import com.selrilor.application.LogMessage;
import com.selrilor.application.StateConnection;
import com.selrilor.application.XMPPConnectionFactory;
import com.selrilor.entity.EntityManager;
import com.selrilor.feature.FactoryFacebookFeature;
import com.selrilor.service.ServiceChat;
import com.selrilor.service.request.RequestManager;
import com.selrilor.sql.AvatarSqlManager;
import com.selrilor.sql.DbFactory;
import com.selrilor.sql.MediaSqlManager;
import com.selrilor.sql.MessageSqlManager;
import com.selrilor.sql.UserSqlManager;
import com.selrilor.util.AppUtil;
import com.selrilor.widget.FacadeAppWidget;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.provider.ProviderManager;

/**
 * Process-wide singleton that owns the database, the SQL managers, the handlers and the analytics
 * tracker.
 */
public class SimpleChatApplication {
	
	/**
	 * static object used for synchronization.
	 */
	private static Object lock = new Object();
	/**
	 * name to identify the instance of preferences factory
	 */
	private SharedPreferences preferences;
	/**
	 * name to identify the instance of application context
	 */
	private Context context;
	/**
	 * name to identify the instance of application
	 */
	private static SimpleChatApplication application = null;
	/**
	 * name to identify the instance of database
	 */
	private SQLiteDatabase database;
	/**
	 * name to identify the instance of handler manager
	 */
	private HandlerManager handlerManager;
	/**
	 * name to identify the instance of avatarManager
	 */
	private AvatarManager avatarManager;
	/**
	 * name to identify the instance of stateConnection
	 */
	private StateConnection stateConnection;
	/**
	 * name to identify the instance of requestManager
	 */
	private RequestManager requestManager;
	/**
	 * name to identify the instance of logMessage
	 */
	private LogMessage logMessage;
	/**
	 * name to identify the instance of userSqlManager
	 */
	private UserSqlManager userSqlManager;
	/**
	 * name to identify the instance of entityManager
	 */
	private EntityManager entityManager;
	/**
	 * name to identify the instance of mediaManager
	 */
	private MediaSqlManager mediaManager;
	/**
	 * name to identify the instance of facadeWidget
	 */
	private FacadeAppWidget facadeWidget;
	/**
	 * name to identify the instance of bundleLogin
	 */
	private Bundle bundleLogin;
	/**
	 * name to identify the instance of tracker
	 */
	private Tracker tracker;
	/**
	 * name to identify the instance of typeface
	 */
	private Typeface typeface;
	/**
	 * name to identify the instance of factory
	 */
	private Map<String, Factory> factory;
	
	/**
	 * time used for the menu animation.
	 */
	public static final long TIME_ANIMATION_MENU = 400;
	
	/*
	 * application setting value
	 */
	private volatile boolean adEnabled = false;
	private boolean buildPro = false;
	private boolean adMobTest = false;
    
    
    /**
     * Overwrites the ad and pro flags; it runs in build and on every startApp, so values set
     * through the setters last only until the next start.
     */
    private void setting(){
    	adEnabled = true;
    	buildPro = false;
    	adMobTest = false;
    }
	
	/**
	 * create an instance of SimpleChatApplication.
	 * 
	 * @param context the value of context.
	 */
	private SimpleChatApplication(Context context){
		this.context = context;
	}
	
	/**
	 * get a instance of SimpleChatApplication.
	 *	
	 * @param context the value of context.
	 * @return the instance of SimpleChatApplication.
	 */
	public static synchronized SimpleChatApplication getInstance(Context context){
		// The Context passed by the first caller is kept for the whole process; contexts passed
		// later are ignored.
		if(application==null){
			synchronized(lock){
				if(application==null){
					application = new SimpleChatApplication(context); 
					application.build();
				}
			}
		}
		
		return application;
	}
	
	/**
	 * load all components.
	 */
	private void build(){
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Runs before initialite opens the database, so the database file can be deleted while
		// nothing holds it open.
		reset("code_09384");
		this.typeface =  Typeface.createFromAsset(context.getAssets(), "grobold.ttf");
		this.tracker = new Tracker(context);
		XMPPConnectionFactory.configure(ProviderManager.getInstance());	
		this.handlerManager = new HandlerManager();
		this.stateConnection = new StateConnection(handlerManager, StateConnection.INITIAL);
		this.factory = new HashMap<String, Factory>();
		
		this.facadeWidget = new FacadeAppWidget(context, this);
		// Registered under the key "widget", so notifications for that key reach the widget.
		this.handlerManager.addHandler("widget", facadeWidget.getHandler());
		
		setting();
		
		// initialite clears the map and installs the factories again, so the map ends with one
		// FactoryFacebookFeature entry.
		installAllFactory();
		initialite();
	}
	
	/**
	 * clear all settings, avatar and historical chats
	 */
	private void reset(String code){
		// On a run where the flag is not yet set, wipes all preferences, the app folder on
		// external storage and the database.
		try{
		// False on a first run, or whenever the preferences no longer hold this key.
		boolean change = preferences.getBoolean(code, false);
		if(!change){
			SharedPreferences.Editor e = preferences.edit();
			// clear removes every preference, including "enable_log"; the flag is then written
			// back so the wipe does not repeat.
			e.clear();
			e.putBoolean(code, true);
			e.commit();
			
			// The folder is named after the package, on external storage.
			File path =  new File(Environment.getExternalStorageDirectory(), context.getPackageName());
			AppUtil.deleteDirectory(path);
			context.deleteDatabase(context.getString(R.string.dbname));
		}
		}catch(Throwable e){
			e.printStackTrace();
		}
	}
	
	/**
	 * tracked an error event.
	 * 
	 * @param a the activity that has produced the event.
	 * @param category the category of the error.
	 * @param action the type of the error.
	 * 
	 * | Tracker method | Meaning | Example |   
	 *	| category       | The category of the event. | "Online Video" |    
	 *	| action         | The type of the event. | "Play" |   
	 *	| label          | Label of the event. (e.g. the event source or file name) | "SomeVideoFile" |  
	 *	| value          | Arbitrary value associated with this event. | 20 |   
	 *	
	 */
	public void trackError(Activity a,	String category, String action){
		try {
			// Every error event is sent with an empty label and the value 1; tracker failures
			// never reach the caller.
			tracker.track(a, category, action, "", 1);
		} catch (Throwable e) {
			// nothing
		}
	}

	/**
	 * initialize all components.
	 */
	public void initialite(){
		if(database!=null){
			database.close();
		}
		// The database is created first because each SQL manager below takes it.
		database = createSqlDatabase();
		logMessage = createSqlLogMessage(database);
		AvatarSqlManager asql = createAvatarSqlManager(database);
		mediaManager = createMediaSqlManager(database);
		userSqlManager = createUserSqlManager(database, context);
		entityManager = new EntityChatManager(context, logMessage);
		avatarManager = new AvatarManager(asql);
		// The connection state goes back to INITIAL.
		stateConnection.setCurrentState(StateConnection.INITIAL);
		
		factory.clear();
		installAllFactory();
	}
	
	/**
	 * initialize all components and starts service.
	 * 
	 * @param b the bundle value of the user and password
	 */
	public void startApp(Bundle b){
		setting();
		
		// The running service is stopped before its managers are released and replaced.
		if(ServiceChat.isRunning()){
			stopApp();
		}
		
		if(b!=null){
			// Caches are released before initialite replaces the managers that hold them.
			entityManager.release();
			avatarManager.release(true);
			ThumbnailCache.getInstance().clear();
			initialite();
			
			Intent f = new Intent(context, ServiceChat.class);
			f.putExtras(b);
			context.startService(f);
		}
	}
	
	/**
	 * stops service.
	 */
	public void stopApp(){
	
		try {
			// The session is closed and a fresh tracker started, so later tracking goes to a new
			// session.
			tracker.close();
			tracker = new Tracker(context);
			
			Intent f = new Intent(context, ServiceChat.class);
			context.stopService(f);
			
			// Defaults to true; when the user has turned logging off, stored messages are cleared
			// on stop.
			boolean enableLog = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enable_log", true);
			
			if(!enableLog && logMessage!=null){
				logMessage.clearAllMessage();
			}
			
		} catch (Throwable e) {
			
		}
	}
	
	/**
	 * restart service.
	 * 
	 * @param b the bundle value of the user and password
	 */
	public void restartApp(Bundle b){
		if(ServiceChat.isRunning()){
			Intent f = new Intent(context, ServiceChat.class);
			context.stopService(f);
		}
		
		if(b!=null){
			Intent f = new Intent(context, ServiceChat.class);
			f.putExtras(b);
			context.startService(f);
		}
		
	}
	
	/**
	 * get the instance manager of user
	 * 
	 * @return the instance manager
	 */
	public UserSqlManager getUserSqlManager(){
		return userSqlManager;
	}
	
	/**
	 * get the instance of LogMessage manager
	 * 
	 * @return the instance of LogMessage manager.
	 */
	public LogMessage getLogMessage(){
		return logMessage;
	}
	
	/**
	 * get the instance of EntityManager manager
	 * 
	 * @return the instance of EntityManager manager.
	 */
	public EntityManager getEntityManager(){
		return entityManager;
	}
	
	/**
	 * get the instance of HandlerManager manager
	 * 
	 * @return the instance of HandlerManager manager.
	 */
	public HandlerManager getHandlerManager(){
		return handlerManager;
	}
	
	/**
	 * get the instance of AvatarManager manager
	 * 
	 * @return the instance of AvatarManager manager.
	 */
	public AvatarManager getAvatarManager(){
		return avatarManager;
	}
	
	/**
	 * get the instance of MediaSqlManager manager
	 * 
	 * @return the instance of MediaSqlManager manager.
	 */
	public MediaSqlManager getMediaManager(){
		return mediaManager;
	}
	
	/**
	 * get the instance of RequestManager manager
	 * 
	 * @return the instance of RequestManager manager.
	 */
	public RequestManager getRequestManager(){
		return requestManager;
	}
	
	/**
	 * set the instance of RequestManager manager
	 * 
	 * @param requestManager the instance of RequestManager.
	 */
	public void setRequestManager(RequestManager requestManager){
		this.requestManager = requestManager;
	}
	
	/**
	 * get the instance of StateConnection 
	 * 
	 * @return the instance of StateConnection.
	 */
	public StateConnection getStateConnection(){
		return this.stateConnection;
	}
	
	/**
	 * register an Handler.
	 * 
	 * @param keyHandler the key of Handler
	 * @param handler the value of handler
	 */
	public void registerHandler(String keyHandler, Handler handler){
		handlerManager.addHandler(keyHandler, handler);
	}
	
	/**
	 * eliminate the instance of Handler.
	 * 
	 * @param handler the key of handler
	 */
	public void unregisterHandler(String handler){
		handlerManager.removeHandler(handler);
	}
	
	/**
	 * create a AvatarSqlManager manager.
	 * 
	 * @param database the database value
	 * @return the instance of AvatarSqlManager
	 */
	private AvatarSqlManager createAvatarSqlManager(SQLiteDatabase database) 
	{
		return new AvatarSqlManager(database);
	}
	
	/**
	 * create a MediaSqlManager manager.
	 * 
	 * @param database the database value
	 * @return the instance of MediaSqlManager
	 */
	private MediaSqlManager createMediaSqlManager(SQLiteDatabase database) {
		return new MediaSqlManager(database);
	}
	
	/**
	 * create a LogMessage manager.
	 * 
	 * @param database the database value
	 * @return the instance of LogMessage
	 */
	private LogMessage createSqlLogMessage(SQLiteDatabase database) 
	{
		LogMessage logMessage;
		// Same preference and default as in stopApp; with logging off, the history is cleared each
		// time the database is opened.
		boolean enableLog = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enable_log", true);
		
		logMessage = new MessageSqlManager(database);
		
		if(!enableLog){
			logMessage.clearAllMessage();
		}
		
		return logMessage;
	}
	
	/**
	 * create a UserSqlManager manager.
	 * 
	 * @param database the database value
	 * @param c the context value
	 * @return the instance of UserSqlManager
	 */
	private UserSqlManager createUserSqlManager(SQLiteDatabase database, Context c) {
		return new UserSqlManager(database, c);
	}

	/**
	 * create a instance of database.
	 * 
	 * @return the instance of DataBase
	 */
	private SQLiteDatabase createSqlDatabase() 
	{
		String dbname = context.getString(R.string.dbname);
		return DbFactory.createSimpleChatDatabase(context, dbname);
	}
	
	/**
	 * get current value of adEnabled.
	 *  
	 * @return the value of adEnabled
	 */
	public boolean isAdEnabled() {
		return adEnabled;
	}

	/**
	 * set the new value of adEnabled.
	 * 
	 * @param adEnabled the new value of adEnabled.
	 */
	public void setAdEnabled(boolean adEnabled) {
		this.adEnabled = adEnabled;
	}
	
	/**
	 * check that the instance of application is the PRO version. 
	 * 
	 * @return the value of PRO version
	 */
	public boolean isBuildPro() {
		return buildPro;
	}

	/**
	 * set the value of PRO version.
	 * 
	 * @param pro the value of condition
	 */
	public void setBuildPro(boolean pro) {
		this.buildPro = pro;
	}
	
	/**
	 * get the instance of tracker.
	 * 
	 * @return the instance of Tracker.
	 */
	public Tracker getTracker(){
		return tracker;
	}
	
	/**
	 * get the bundle value for login
	 * 
	 * @return the bundle value of login or null
	 */
	public Bundle getBundleLogin(){
		return bundleLogin;
	}
	
	/**
	 * set the new bundle value for login.
	 * 
	 * @param bundle the value of bundle
	 */
	public void setBundleLogin(Bundle bundle){
		this.bundleLogin = bundle;
	}
	
	/**
	 * get the current value of typeface
	 * 
	 * @return the instance of typeface
	 */
	public Typeface getTypeface(){
		return this.typeface;
	}
	
	/**
	 * create all factory for the application.
	 */
	private void installAllFactory() {
			
		FactoryFacebookFeature facebookFactory = new FactoryFacebookFeature();
		facebookFactory.create(context);
		factory.put(FactoryFacebookFeature.class.getName(), facebookFactory);
	}
	
	/**
	 * get the instance of the factory.
	 * 
	 * @param key the name of the factory to get.
	 * 
	 * @return the instance of the factory.
	 */
	public Factory getFactory(String key){
		// Keys are factory class names, for example FactoryFacebookFeature.class.getName(); an
		// unknown key gives null.
		return factory.get(key);
	}

	/**
	 * return the current value of instance of adMobTest.
	 * 
	 * @return the current value of adMobTest
	 */
	public boolean isAdMobTest() {
		return adMobTest;
	}
	
	/**
     * 
     * @param context the context
     * @return the value of condition that check service active
     */ 
	public static boolean isServiceActive(Context context) {
		
		ActivityManager manager = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
		
		// Integer.MAX_VALUE requests every running service, so none can be cut off from the list.
		List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo service : serviceList) {
			// Compares against the fully qualified name of ServiceChat, ignoring case.
			if (service.service.getClassName().equalsIgnoreCase(ServiceChat.class.getName())) {
				return true;
			}
		}
		
		return false;
	}
	
	
}
