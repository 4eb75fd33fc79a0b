/*
 * Holds the username, password and type used to sign in, and travels between Android components as
 * a Parcelable that writes and reads the three strings in the same order. Static helpers keep the
 * last signed-in account in SharedPreferences. saveUserAccount stores the full name and uid and
 * writes the avatar to a PNG named after the uid. loadUserAccount rebuilds a User only when both
 * values exist, and clearUserAccount blanks them. Further helpers record per-name publish
 * permissions and fetch the account picture over HTTP.
 */
package com.selrilor.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.selrilor.util.BitmapUtil;

/**Represent the information log**/
public class Login implements Parcelable{
	public static final String KEY_NAME = "login";
	
	private String username;
	private String password;
	private String type;
	
	public Login(String username, String password,String type) {
		super();
		this.username = username;
		this.password = password;
		this.type = type;
	}

	/**
	 * Reads the fields in the order writeToParcel writes them; changing one side without the other
	 * mixes up the values.
	 */
	public Login(Parcel src){
		   username = src.readString();
		   password = src.readString();
		   type = src.readString();
		   
	}
	
	public static final Parcelable.Creator<Login> CREATOR = new Parcelable.Creator<Login>() {
		public Login createFromParcel(Parcel src) {
			return new Login(src);
		}

		public Login[] newArray(int size) {
			return new Login[size];
		}
	};
	
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(username);
		dest.writeString(password);
		dest.writeString(type);
	}
	
	
	
	
	
	 /**
	  * Returns null unless both the uid and the full name were saved. The rebuilt user is marked
	  * as the current user and as online.
	  */
	 public static User loadUserAccount(SharedPreferences preferences){
		 User userAccount = null;
		 String uidLastAccount =  preferences.getString("user_last_uid",null);
		 String fullname = preferences.getString("full_name_facebook_connect", null);
		 if((uidLastAccount != null) && (fullname != null)){
			 userAccount = new User(uidLastAccount);
			 userAccount.setFullName(fullname);
			 userAccount.setMe(true);
			 userAccount.setOnline(true);
		 }
		 return userAccount;
	 }

	 public static Bitmap getIconUser(Context context,String name){
		 // When name is the uid, this loads the file saveUserAccount wrote, since that method
		 // names it uid plus ".png".
		 return BitmapUtil.loadBitmapForFileSD(context, name + ".png");
	 }

	 public static void saveUserAccount(Context context,SharedPreferences preferences,User user, byte[] imageUser) {
		 SharedPreferences.Editor e = preferences.edit();
		 //Save user name and last account id
		 e.putString("full_name_facebook_connect", user.getFullName());
		 e.putString("user_last_uid",user.getUid());
	     e.commit();
		
		 //Save avatar user
		 Bitmap icon = BitmapFactory.decodeByteArray(
				 imageUser, 0, imageUser.length);
		 if(icon != null){
			 BitmapUtil.saveSD(icon, icon.getWidth(), icon.getHeight(), context, user.getUid() + ".png");
		 }
	 	}

	 public static void clearUserAccount(SharedPreferences preferences) {
		 SharedPreferences.Editor e = preferences.edit();
		 // A null value on the editor removes the key, so loadUserAccount then returns null.
		 // Notification handling is switched off in the same commit.
		 e.putString("full_name_facebook_connect", null);
		 e.putString("user_last_uid", null);
	     e.putBoolean("manage_notifications", false);
	     
	     e.commit();
	 }
	 

	 public static void setPermissionForPublish(SharedPreferences preferences, String name) {
		 SharedPreferences.Editor e = preferences.edit();
		 // Each name is its own boolean key. It is set to true and never reset here, and
		 // isPermissionForPublish reads false for a name never set.
		 e.putBoolean(name, true);
		 
	     e.commit();
	 }
	 
	 
	 public static boolean isPermissionForPublish(SharedPreferences preferences, String name) {
		 return preferences.getBoolean(name, false);
	 }
	 
	 public static byte[] getIconMe(Context context, String uid,String pathPicture){
		 byte[] icon = null;
		 try {
		 	// Any failure of the download is printed and swallowed, so callers get null and must
		 	// handle it.
		 	icon = BitmapUtil.loadHttpImageBytes(pathPicture, 5000L);
		 } catch (Exception e) {
		 	e.printStackTrace();
		 }
		 return icon;
	 }
	
}
