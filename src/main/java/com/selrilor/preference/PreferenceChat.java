/*
 * Holds the string keys under which the app's settings and session values are stored in
 * SharedPreferences. CanvasPreference reads and writes its canvas, balloon, font and check box
 * entries through these constants. The values are the stored key names, so changing one leaves
 * data saved under the old key unread.
 */
package com.selrilor.preference;

public class PreferenceChat {
	public static final String	PREF_SESSION_KEY				= "sessionKey";
	public static final String	PREF_SESSION_SECRET				= "sessionSecret";
	public static final String	PREF_FULL_NAME					= "full_name_facebook_connect";
	
	public static final String PREF_TOKEN_ACCESS 				= "token_access";
	public static final String PREF_LAST_UID 					= "user_last_uid";
	public static final String PREF_LAST_TOKEN 					= "last_token";
	
	/**
	 * Boolean keys written by the CanvasPreference check box listeners.
	 */
	public static final String	PREF_CANVAS_SWITCH				= "canvas_switch";
	public static final String	PREF_CLOCK_ENGLISH				= "clock_english";
	public static final String	PREF_CLASSIC_VIEW				= "custom_view";
	public static final String	PREF_BALLOON_SEND				= "balloon_send";
	public static final String	PREF_BALLOON_RCV				= "balloon_rcv";
	/**
	 * Int type: 0 is a solid colour, 1 is a cropped photo, and any other value is a wallpaper id.
	 */
	public static final String	PREF_CANVAS_BACKGROUND			= "canvas_background";
	public static final String	PREF_VIEW_ICON_CHAT				= "icon_chat";
	/**
	 * Int colour used when the background type is 0.
	 */
	public static final String	PREF_CANVAS_BACKGROUND_COLOR	= "canvas_background_color";
	/**
	 * File path of the saved cropped photo; it is set to null when the colour or a wallpaper is
	 * chosen.
	 */
	public static final String	PREF_CANVAS_BACKGROUND_URL		= "canvas_background_url";
	public static final String	PREF_CONDITION_IMAGE_UPLOAD		= "condition_image_upload";
	
	public static final String	PREF_ADAPTER					= "contact_list";
	/**
	 * Both constants hold the same key string, so they read and write one entry.
	 */
	public static final String	PREF_SOUND_NOTIFICATION			= "sound_preference";
	public static final String 	PREF_SOUND_NOTIFY 				= "sound_preference";
	public static final String	PREF_NOTIFY_LED					= "setting_led";
	public static final String	PREF_NOTIFY_VIBRATE				= "vibrate";
	public static final String	PREF_STATE_RUNNING				= "state_running";
	public static final String	PREF_READ_NOTIFY				= "read_notify";
	public static final String	PREF_NOTIFY_MESSAGE				= "checkbox_preference";
	
	/**
	 * The three font keys store row indexes into the matching string arrays, not font values.
	 */
	public static final String	PREF_TYPE_FONT					= "balloon send";
	public static final String	PREF_SIZE_FONT					= "size_font";
	public static final String	PREF_STYLE_FONT					= "style_font";

	
	
	public static final String PREF_FAVORITE_ENABLE_NOTIFY  	= "favorite_enable_notify";
	public static final String PREF_FAVORITE_VIBRATE  			= "favorite_vibrate";
	public static final String PREF_FAVORITE_LED  				= "favorite_led";
	public static final String PREF_FAVORITE_SOUND_NOTIFY 		= "favorite_sound_notify";
	public static final String PREF_LED_COLOR 					= "color_led";

	
	public static final String PREF_VIEW_STATUS 				= "options_view_status";
	public static final String PREF_VIEW_SEARCH 				= "view_search";
	public static final String	PREF_SCREEN_ON					= "screen_on";
	public static final String	PREF_SHOW_GROUP_BIRTHDAY		= "show_group_birthdays";
	public static final String 	PREF_DOWNLOAD_NOTIFICATION 		= "notify_download";
	public static final String 	PREF_UPDATE_NOTIFY 				= "update_notify";
	public static final String 	PREF_VIEW_OFFLINE_CONTACT  		= "view_offline_contact";
	public static final String 	PREF_NOT_VIEW_MESSAGE_SEND_VIDEO = "not_view_message_send_video";
	public static final String 	PREF_NOT_VIEW_MESSAGE_SYNC		 = "not_view_message_sync";
	public static final String 	PREF_CONNECTION_TYPE			 = "preferredConnectionType";
	
	
	public static final String SUFFIX_SYNCHRONIZED				= "sync_";
}
