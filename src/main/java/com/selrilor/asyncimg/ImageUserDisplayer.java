/*
 * Runnable that puts a user's avatar into an ImageView. It uses the bitmap the shared
 * AvatarManager returns or, failing that, the bundled unknown drawable after
 * AvatarManager.getCroppedBitmap. Because run() touches the view, it has to run on the UI thread.
 */
package com.selrilor.asyncimg;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.selrilor.R;
import com.selrilor.SimpleChatApplication;
import com.selrilor.application.AvatarManager;
import com.selrilor.entity.User;

public class ImageUserDisplayer extends Displayer{

	private ImageView view;
	private Context context;
	private User user;
	private boolean animation = true;
	
	public ImageUserDisplayer(Context ctx, ImageView v, User user,boolean anim) {
		this.view = v;
		this.user = user;
		this.context = ctx;
		animation = anim;
		SimpleChatApplication simpleApp= SimpleChatApplication.getInstance(ctx.getApplicationContext());
		setAvatarManager(simpleApp.getAvatarManager());
	}

	@Override
	public void run() {
		Bitmap b = getAvatarManager().getBitmap(user);
		// A null bitmap means the manager has none for this user, so the default image is loaded
		// and cropped again on each such run.
		if(b == null){
			b = AvatarManager.loadBitmap(context, R.drawable.unknown );	
			b = AvatarManager.getCroppedBitmap(b, 20);
		}
		// When enabled, the view fades from 10% to full opacity over 800 ms. Otherwise any fade
		// left from an earlier run is stopped before the image is set.
		if(animation){
	        AlphaAnimation in = new AlphaAnimation( .1f, 1);
	        in.setDuration(800);
	        view.startAnimation(in);
		}else{
			view.clearAnimation();
		}
		view.setImageBitmap(b);
	}
	
	public void setAnimation(boolean b){
		animation = b;
		
	}

}
