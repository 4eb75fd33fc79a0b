package com.selrilor.adapter;

import android.content.Context;

import com.selrilor.R;

/**
 * The media menu as a grid: gallery, photo, video, audio and location, in the order the chat
 * reads the positions.
 */
public class GridMenuItemSharedAdapter extends DialogMenuMediaAdapter {

	public GridMenuItemSharedAdapter(Context context) {
		super(context, R.layout.item_dialog_menu, R.id.menuText, new String[] {
				context.getString(R.string.item_gallery), context.getString(R.string.item_photo),
				context.getString(R.string.item_video), context.getString(R.string.item_audio),
				context.getString(R.string.item_location) }, new int[] { R.drawable.attach_gallery,
				R.drawable.attach_camera, R.drawable.attach_video, R.drawable.attach_audio,
				R.drawable.attach_location });
	}
}
