package com.selrilor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.Toast;

import com.selrilor.adapter.DialogListAdapter;

/**
 * Static helpers that build the contact menus and the plain message dialog; every dialog is shown
 * from inside its helper.
 */
public class DialogFactory {

	/**
	 * launch the Facebook application for view the profile of user.
	 * 
	 * @param c the context value
	 * @param uid the uid of user for launch profile
	 */
	public static void launchFacebookProfileActivity(Context c, String uid) {
		try {
			// Takes the part before '@' and drops every '-', so "-100@x" becomes "100"; a value
			// that is not digits throws and is swallowed below.
			String digits = uid.split("@")[0].replace("-", "");
			// Parsing to a long makes only a numeric id reach the profile URI.
			long profileId = Long.parseLong(digits);
			String url = "fb://profile/" + String.valueOf(profileId);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			c.startActivity(intent);
		} catch (Throwable t) {
			// ignore
		}
	}
	
	/**
	 * create a menu with the option to view the facebook profile. 
	 * 
	 * @param c the context value
	 * @param uid uid of the user
	 */
    public static void createMenuDialogItem(final Context c, final String uid) 
    {
    	// This menu has one entry and is shown only when the Facebook app is installed; otherwise
    	// only a toast appears.
    	final Dialog dialog = new Dialog(c);
		dialog.setTitle(R.string.select);
		dialog.setCancelable(true);
		
        TableLayout tl = new TableLayout(c);
        tl.setBackgroundColor(Color.parseColor("#FFFFFF"));
        ListView listview = new ListView(c);
		 
		tl.addView(listview);
		dialog.setContentView(tl);
		
		String facebookDialogText = c.getString(R.string.label_view_profile);
		String items[] = new String[] {facebookDialogText };
		
		Drawable resFacebook = getIconFacebook(c);
		
		if(resFacebook==null){
			showToast(c, c.getString(R.string.error_facebook_application));
		}else{
			
			DialogListAdapter adapter = new DialogListAdapter(c, R.layout.item_dialog_menu, R.id.menuText, items);
		
			listview.setAdapter(adapter);
			
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Position 0 is the only entry, the profile link.
					if (position == 0) {
						launchFacebookProfileActivity(c, uid);
					}
					// Any tap closes the dialog.
					dialog.dismiss();
				}
			});
			
			dialog.show();
		}
    }
    
    protected static void showToast(Context c, String msg) {
		Toast t = Toast.makeText(c, msg, Toast.LENGTH_SHORT);
		t.show();
	}
    
    /**
     * try to load the icon of the facebook application. 
     * 
     * @param c the value of context
     * 
     * @return the facebook application icon if is present, otherwise null.
     */
    private static Drawable getIconFacebook(Context c){
    	Drawable drawable = null;
    	PackageInfo packInfo;
		try {
			// Throws NameNotFoundException when the package is absent, which leaves the result
			// null.
			packInfo = c.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			drawable = packInfo.applicationInfo.loadIcon(c.getPackageManager());
		} catch (PackageManager.NameNotFoundException e) {
			//ignore
		}
		
    	return drawable;
    }
	
	/**
	 * create a menu for options add or remove favorite and facebook profile. 
	 * 
	 * @param c the context value
	 * @param app the value of the application instance
	 * @param uid uid of the user
	 * @param onD the value of OnDismissListener listener
	 */
    public static void createMenuDialogItem(final Context c, final SimpleChatApplication app, final String uid,
    		DialogInterface.OnDismissListener onD) 
    {
		// Entry 0 toggles the favorite and entry 1, when present, opens the Facebook profile.
		final Dialog dialog = new Dialog(c);
		dialog.setCancelable(true);
		dialog.setTitle(R.string.select);
		
        TableLayout tl = new TableLayout(c);
        tl.setBackgroundColor(Color.parseColor("#FFFFFF"));
        ListView listview = new ListView(c);
		 
		tl.addView(listview);
		dialog.setContentView(tl);
		String favoriteDialogText = c.getString(R.string.add_favorite);
		
		// The label is picked once, from the favorite state at the time the menu is built.
		if(app.getEntityManager().isFavorite(uid)){
			favoriteDialogText = c.getString(R.string.remove_favorite);
		}
		
		String facebookDialogText = c.getString(R.string.label_view_profile);
		
		String items [] = new String[] {favoriteDialogText,facebookDialogText };
		Drawable resFacebook = getIconFacebook(c);
		
		// Without the Facebook app the list has a single entry, so position 1 can never be
		// clicked.
		if(resFacebook==null){
			items = new String[] {favoriteDialogText};
		}
	
		DialogListAdapter adapter = new DialogListAdapter(c, R.layout.item_dialog_menu, R.id.menuText, items);
	
		if( resFacebook!=null){
	    	// The adapter takes a Bitmap, so the icon is unwrapped from its BitmapDrawable.
	    	Bitmap icon = ((BitmapDrawable)resFacebook).getBitmap();
			adapter.setFacebook(icon);
		}
		
		listview.setAdapter(adapter);
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(position==0){
					
					Bundle b = new Bundle();
					b.putString("user", uid);
					
					// The state is read again at click time, so "add" is true only if the user is
					// not a favorite at that moment.
					if(!app.getEntityManager().isFavorite(uid)){
						b.putBoolean("add", true);
						app.getHandlerManager().notifyHandler("manage_favorite", b);
					}else{
						b.putBoolean("add", false);
						app.getHandlerManager().notifyHandler("manage_favorite", b);
					}
					
				}else if(position==1){
					launchFacebookProfileActivity(c, uid);	
				}
				dialog.dismiss();
			}
		});
		
		// The caller's listener is attached only when given; it also fires after an item click,
		// since that dismisses the dialog.
		if(onD!=null){
			dialog.setOnDismissListener(onD);
		}
		
		dialog.show();
    }

	public static void showDialogMessage(Context c, String title, String m) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(c);
		
		dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(m);
		dialogBuilder.setPositiveButton(c.getString(R.string.close),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		
		Dialog dialog = dialogBuilder.create();
		dialog.show();
	}
    
}
