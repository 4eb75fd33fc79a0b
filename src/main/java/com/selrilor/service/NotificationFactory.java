/*
 * Static builders for the app's status-bar notifications: the ongoing service notice with its
 * reconnecting variant, contact online/offline alerts, and new-message alerts in several styles.
 * The message builders return null for the user's own messages or a null user. No builder sets a
 * sound on the notification. Instead, each alert builder pushes the chosen sound URI onto the
 * caller's queue. LED and vibration come from the supplied preferences. Every PendingIntent uses
 * request code 0 with FLAG_UPDATE_CURRENT. Because extras do not distinguish intents, a newer
 * notification for the same activity replaces the extras an older one's tap would deliver.
 */
package com.selrilor.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import com.selrilor.ChatCanvasActivity;
import com.selrilor.SelriLorActivity;
import com.selrilor.R;
import com.selrilor.application.Queue;
import com.selrilor.entity.MessageFb;
import com.selrilor.entity.User;
import com.selrilor.util.AppUtil;
import com.selrilor.util.BitmapUtil;

public class NotificationFactory {
	
	public static final String NOTIFY_MESSAGE = "start_service";
	public static final String START_NOTIFY_SERVICE = "start_service";
	public static final String NAME_KEY_UID = "uid_value";
	
	/**
	 * This is the fallback for "sound_preference" in the message builders. Favorite alerts fall
	 * back to the system ringtone URI instead.
	 */
	public static final String DEFAULT_SOUND_URI = "content://settings/system/notification_sound";
	
	/**
	 * Builds an ongoing notification that shows the app name as ticker, title and text. SINGLE_TOP
	 * reuses an instance of destActivity already at the top instead of stacking a new one.
	 */
	public static Notification startNotifyService(Context context, Class<SelriLorActivity> destActivity){
		Notification startNotify = new Notification(R.drawable.logo,context.getString(R.string.app_name),System.currentTimeMillis());
		startNotify.flags |= Notification.FLAG_ONGOING_EVENT;
		Intent notificationIntent = new Intent(context, destActivity);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent intent = PendingIntent.getActivity(context, 0,notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		startNotify.setLatestEventInfo(context, context.getString(R.string.app_name), context.getString(R.string.app_name), intent);
		return startNotify;
	}
	
	/**
	 * With reconnect false the result matches startNotifyService. With reconnect true only the
	 * icon and the text ("reconnecting" plus "...") change.
	 */
	public static Notification updateNotificationError(Context context, Class<SelriLorActivity> destActivity, boolean reconnect){
		
		int idLogoError = R.drawable.logo;
		String content = context.getString(R.string.app_name);
		
		if(reconnect){
			idLogoError=R.drawable.logo_error;
			content=context.getString(R.string.reconnecting)+"...";
		}
		
		Notification startNotify = new Notification(idLogoError,context.getString(R.string.app_name),System.currentTimeMillis());
		startNotify.flags |= Notification.FLAG_ONGOING_EVENT;
		Intent notificationIntent = new Intent(context, destActivity);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent intent = PendingIntent.getActivity(context, 0,notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		startNotify.setLatestEventInfo(context, context.getString(R.string.app_name), content, intent);
		return startNotify;
	}
	
	/**
	 * A contact's online/offline alert. LED and vibration default to on here, unlike the message
	 * builders. The LED colour comes from "color_led", defaulting to green, and blinks 300 ms on
	 * and 1000 ms off.
	 */
	public static Notification createNotificationFavorite(Context context, Class<SelriLorActivity> destActivity, User user, SharedPreferences pref, boolean online, Queue<String> queueSound){
		
		boolean led = pref.getBoolean("favorite_led",true);
		boolean vibrate = pref.getBoolean("favorite_vibrate", true);
		int idFavoriteIcon = online?android.R.drawable.star_on:android.R.drawable.star_off;
		
		String status = "Online";
		if(!online){
			status = "Offline";
		}
		
		Notification notificationUpdate = new Notification(idFavoriteIcon, user.getFullName(), System.currentTimeMillis());
		
		if(vibrate) {
			notificationUpdate.defaults |= Notification.DEFAULT_VIBRATE;
		}
		
		if(led) {
			int color = pref.getInt("color_led", Color.GREEN);
			notificationUpdate.ledARGB = color;
			notificationUpdate.ledOnMS = 300;
			notificationUpdate.ledOffMS = 1000;
			// This assignment replaces the whole flags value, which is why FLAG_AUTO_CANCEL is
			// ORed in only afterwards.
			notificationUpdate.flags = Notification.FLAG_SHOW_LIGHTS;
		}
		    
		String uriSound = pref.getString("favorite_sound_notify", Settings.System.DEFAULT_RINGTONE_URI.toString());
		
		// The sound URI is handed to the caller's queue rather than set on the notification.
		queueSound.push(uriSound);
		
		notificationUpdate.flags |= Notification.FLAG_AUTO_CANCEL;
		
		
		
		// The ticker is the truncated name plus " Online" or " Offline".
		notificationUpdate.tickerText = AppUtil.truncateFullName(user.getFullName(),-1)+" "+status;
		Intent intent = new Intent(context, destActivity);
		// Tapping opens destActivity with no extras.
		PendingIntent nIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		notificationUpdate.setLatestEventInfo(context, user.getFullName(), status, nIntent);
		return notificationUpdate;
	}
	
	/**
	 * Fills the custom_notification layout's image, title and message views for use as a
	 * notification's content view.
	 */
	public static RemoteViews createRemoteView(Context context, Bitmap icon, String title, String message){
		RemoteViews mContentView = new RemoteViews(context.getPackageName(),R.layout.custom_notification);
		mContentView.setImageViewBitmap(R.id.image, icon);
		mContentView.setTextViewText(R.id.message, message);
		mContentView.setTextViewText(R.id.title, title);
		return mContentView;
	}
	
	/**
	 * A per-contact message alert. The unread count is shown only when it is above zero. Tapping
	 * opens the chat with the user parcel and notify=true. NEW_TASK allows launching from outside
	 * an activity, and CLEAR_TOP drops activities above an existing chat instance.
	 */
	public static Notification createNotification(Context context, Class<ChatCanvasActivity> destActivity, User user, MessageFb message, String thirdId, SharedPreferences pref, Bitmap iconUser, Queue<String> queueSound){
		
		// message.isMe() is evaluated first, so message must be non-null. Only a null user takes
		// the short-circuit.
		if(message.isMe() || user==null){
			return null;
		}

		boolean led = pref.getBoolean("setting_led",false);
		boolean vibrate = pref.getBoolean("vibrate", false);
		
		Notification notificationUpdate = new Notification(R.drawable.icona_mess_verde, user.getFullName(), System.currentTimeMillis());
		if(vibrate) {
			notificationUpdate.defaults |= Notification.DEFAULT_VIBRATE;
		}
		
		if(led) {
			int color = Color.GREEN;
			notificationUpdate.ledARGB = color;
			notificationUpdate.ledOnMS = 300;
			notificationUpdate.ledOffMS = 1000;
			// This replaces all flags set so far; auto-cancel is ORed back in further down.
			notificationUpdate.flags = Notification.FLAG_SHOW_LIGHTS;
		}
		
	    if(user.getCountMsgNotRead()>0){
	    	notificationUpdate.number = user.getCountMsgNotRead();
	    }
	    
	    String uriSound = pref.getString("sound_preference", DEFAULT_SOUND_URI);
	    
	    queueSound.push(uriSound);
	    
	    notificationUpdate.flags |= Notification.FLAG_AUTO_CANCEL;

	    notificationUpdate.tickerText = AppUtil.truncateFullName(user.getFullName(),-1)+": "+message.getMsg();

		Intent intent = new Intent(
				context,
				destActivity);
		
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		Bundle bundle = new Bundle();
		bundle.putParcelable("user", user);
		bundle.putBoolean("notify", true);
		intent.putExtras(bundle);
		
		PendingIntent nIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		notificationUpdate.setLatestEventInfo(context, user.getFullName(), message.getMsg(), nIntent);
	    return notificationUpdate;
		
	}
	
	/**
	 * Same content as createNotification, but the view is the custom layout with the contact
	 * picture. Only contentIntent is set, and the launch uses SINGLE_TOP instead of
	 * NEW_TASK|CLEAR_TOP.
	 */
	public static Notification createNotificationRemoteView(Context context, Class<ChatCanvasActivity> destActivity, User user, MessageFb message, String thirdId, SharedPreferences pref, Bitmap iconUser, Queue<String> queueSound){
		
		if(message.isMe() || user==null){
			return null;
		}

		boolean led = pref.getBoolean("setting_led",false);
		boolean vibrate = pref.getBoolean("vibrate", false);
		
		Notification notificationUpdate = new Notification(R.drawable.icona_mess_verde, user.getFullName(), System.currentTimeMillis());
		if(vibrate) {
			notificationUpdate.defaults |= Notification.DEFAULT_VIBRATE;
		}
		
		if(led) {
			int color = Color.GREEN;
			notificationUpdate.ledARGB = color;
			notificationUpdate.ledOnMS = 300;
			notificationUpdate.ledOffMS = 1000;
			notificationUpdate.flags = Notification.FLAG_SHOW_LIGHTS;
		}
		
	    if(user.getCountMsgNotRead()>0){
	    	notificationUpdate.number = user.getCountMsgNotRead();
	    }
	    
	    String uriSound = pref.getString("sound_preference", DEFAULT_SOUND_URI);
	    
	    queueSound.push(uriSound);

	    notificationUpdate.contentView = createRemoteView(context, iconUser, user.getFullName(), message.getMsg());
	    notificationUpdate.flags |= Notification.FLAG_AUTO_CANCEL;

	    notificationUpdate.tickerText = AppUtil.truncateFullName(user.getFullName(),-1)+": "+message.getMsg();

		Intent intent = new Intent(
				context,
				destActivity);
		Bundle bundle = new Bundle();
		bundle.putParcelable("user", user);
		bundle.putBoolean("notify", true);
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent nIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		notificationUpdate.contentIntent=nIntent;
	    return notificationUpdate;
		
	}
	
	/**
	 * Compat-builder variant. It scales the contact picture to the screen density and shows the
	 * unread count as content info. Vibration and lights go through builder calls.
	 */
	public static Notification createNotificationBuilderRemoteView(Context context, Class<ChatCanvasActivity> destActivity, User user, MessageFb message, String thirdId, SharedPreferences pref, Bitmap iconUser, Queue<String> queueSound){
		
		if(message.isMe() || user==null){
			return null;
		}
		
		boolean led = pref.getBoolean("setting_led",false);
		boolean vibrate = pref.getBoolean("vibrate", false);
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		
		Resources res = context.getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();
		double logicalDensity = metrics.density;
		// A zero density is treated as 1, so the scaled picture never collapses to zero size.
		if(logicalDensity==0) {
			logicalDensity = 1;
		}

		// scale the contact picture to the screen density
		if(iconUser!=null && logicalDensity>0 && iconUser.getHeight()>0 && iconUser.getWidth()>0){
			// For example, a 48x48 picture at density 2.0 becomes 96x96, and at 1.5 it becomes
			// 72x72.
			int newHeight = (int)(iconUser.getHeight() * logicalDensity); 
			int newWidth = (int)(iconUser.getWidth() * logicalDensity); 
			iconUser = BitmapUtil.getResizedBitmap(iconUser, newHeight, newWidth, true);
		}
		
	    if(user.getCountMsgNotRead()>0){
	    	mBuilder.setNumber(user.getCountMsgNotRead());
	    }
	    
		String uriSound = pref.getString("sound_preference", DEFAULT_SOUND_URI);
	    
		mBuilder.setContentTitle(user.getFullName());
		mBuilder.setLargeIcon(iconUser);
		mBuilder.setContentText(message.getMsg());
		// Unlike setNumber above, this always shows the count, including "0".
		mBuilder.setContentInfo(""+user.getCountMsgNotRead());
		mBuilder.setSmallIcon(R.drawable.icona_mess_verde);
		mBuilder.setWhen(System.currentTimeMillis());
		mBuilder.setTicker(AppUtil.truncateFullName(user.getFullName(),-1)+": "+message.getMsg());
		mBuilder.setAutoCancel(true);
		
		if(vibrate) {
			// The pattern is {0, 200, 0}: start at once and vibrate for 200 ms.
			long[] vibration = new long[3];
			vibration[0] = 0;
			vibration[1] = 200;
			mBuilder.setVibrate(vibration);
		}
		
		if(led) {
			int color = Color.GREEN;
			// Green LED, 300 ms on and 1000 ms off, matching the other message builders.
			mBuilder.setLights(color, 300, 1000);
		}
		
		Intent intent = new Intent(
				context,
				destActivity);
		Bundle bundle = new Bundle();
		bundle.putParcelable("user", user);
		bundle.putBoolean("notify", true);
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent nIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		mBuilder.setContentIntent(nIntent);
		
		queueSound.push(uriSound);
		
	    // getNotification() is the compat builder's older name for build().
	    return mBuilder.getNotification();
		
	}
	
	/**
	 * A summary alert across contacts. The ticker shows the latest message, and the text reports
	 * the totals. Tapping opens destActivity with an empty extras bundle.
	 */
	public static Notification createSimpleNotification(Context context, Class<SelriLorActivity> destActivity, int countUnReadMessage, int countUserMessages, User user, MessageFb message, SharedPreferences pref, Queue<String> queueSound){
		
		if(message.isMe() || user==null){
			return null;
		}

		boolean led = pref.getBoolean("setting_led",false);
		boolean vibrate = pref.getBoolean("vibrate", false);
		
		Notification notificationUpdate = new Notification(R.drawable.icona_mess_verde, context.getString(R.string.app_name), System.currentTimeMillis());
		if(vibrate) {
			notificationUpdate.defaults |= Notification.DEFAULT_VIBRATE;
		}
		
		if(led) {
			int color = Color.GREEN;
			notificationUpdate.ledARGB = color;
			notificationUpdate.ledOnMS = 300;
			notificationUpdate.ledOffMS = 1000;
			notificationUpdate.flags = Notification.FLAG_SHOW_LIGHTS;
		}
		
		String uriSound = pref.getString("sound_preference", DEFAULT_SOUND_URI);
	    
	    queueSound.push(uriSound);
	    
	    notificationUpdate.flags |= Notification.FLAG_AUTO_CANCEL;
	    
	    notificationUpdate.tickerText = AppUtil.truncateFullName(user.getFullName(),-1)+" : "+message.getMsg();
	    
	    // The badge number appears only for a positive unread count.
	    if(countUnReadMessage>0){
	    	notificationUpdate.number = countUnReadMessage;
	    }

		Intent intent = new Intent(
				context,
				destActivity);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		Bundle bundle = new Bundle();
		
		intent.putExtras(bundle);
		
		// With 5 unread messages from 2 contacts, the text is the localized parts joined with
		// spaces around the numbers: there_are 5 posts di 2 contacts.
		String notRead = context.getString(R.string.notification_there_are);
			   notRead += 		    " "+countUnReadMessage
								+" "+context.getString(R.string.notification_posts)+" "
								+context.getString(R.string.notification_di)+" "+countUserMessages+" "+context.getString(R.string.notification_contacts);

		PendingIntent nIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		notificationUpdate.setLatestEventInfo(context, context.getString(R.string.app_name), notRead, nIntent);
		
	    return notificationUpdate;
		
	}
	

}
