/*
 * Runnable that sets a user's avatar as the background of any View, taking the bitmap from the
 * shared AvatarManager or the cropped unknown drawable when none exists. Unlike
 * ImageUserDisplayer, it starts with animation off. Since run() changes the view, it must be run
 * on the UI thread.
 */
package com.selrilor.asyncimg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.selrilor.R;
import com.selrilor.SimpleChatApplication;
import com.selrilor.application.AvatarManager;
import com.selrilor.entity.User;

public class ViewDisplayer extends Displayer implements Runnable {

	public View view;
	private Context context;
	/**
	 * Off by default; the constructor argument or setAnimation turns on the 800 ms fade from 10%
	 * opacity.
	 */
	private boolean animation = false;
	private User user;
	
	public ViewDisplayer(Context ctx, View v, User user ,boolean anim) {
		this.view = v;
		this.context = ctx;
		this.user = user;
		this.animation = anim;
		SimpleChatApplication simpleApp= SimpleChatApplication.getInstance(ctx.getApplicationContext());
		setAvatarManager(simpleApp.getAvatarManager());
	}

	@Override
	public void run() {
		Bitmap b = getAvatarManager().getBitmap(user);
		if( b == null){
			b = AvatarManager.loadBitmap(context, R.drawable.unknown );	
			b = AvatarManager.getCroppedBitmap(b, 20);
		}
		if(animation){
	        AlphaAnimation in = new AlphaAnimation( .1f, 1);
	        in.setDuration(800);
	        view.startAnimation(in);
		}else{
			view.clearAnimation();
		}
		// The bitmap is wrapped in a new BitmapDrawable on each run and replaces the view's
		// background, not an image source.
		view.setBackgroundDrawable(new BitmapDrawable(b));
	}

	public boolean isAnimation() {
		return animation;
	}

	public void setAnimation(boolean animation) {
		this.animation = animation;
	}

}
