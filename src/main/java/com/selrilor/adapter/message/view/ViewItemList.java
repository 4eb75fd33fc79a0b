/*
 * Shared base for the builders of message rows in a ListAdapterMessageMedia. buildItemView lets
 * the subclass prepare or reuse a view holder, then sends messages the user sent to the right-hand
 * layout and all others to the left. Subclasses also get the adapter, the ThumbnailCache
 * singleton, the application's MediaSqlManager and a fade-in for rows.
 */
package com.selrilor.adapter.message.view;

import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.selrilor.SimpleChatApplication;
import com.selrilor.adapter.message.ListAdapterMessageMedia;
import com.selrilor.entity.MessageFb;
import com.selrilor.entity.MimeTypeEntity;
import com.selrilor.sql.MediaSqlManager;

public abstract class ViewItemList {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_MEDIA = 2;
	public static final int RIGHT_MEDIA = 3;

	private int layoutLeft;
	private int layoutRight;
	private ListAdapterMessageMedia adapter;

	protected class TagMessage {

		public SpannableString linkify;
		public String time;
		public Spanned spanned;
	}

	/**
	 * T is the value handed to update.
	 */
	public interface OnUpdateListener<T> {
		public void update(T arguments);
	}

	protected class UpdateMediaType implements OnUpdateListener<MimeTypeEntity> {

		@Override
		public void update(MimeTypeEntity arguments) {

		}
	}

	private UpdateMediaType updateMediaTypeListener;
	private MediaSqlManager mediaManager;
	protected ThumbnailCache cache;

	public ViewItemList(ListAdapterMessageMedia adapter, int layoutLeft, int layoutRight) {
		this.layoutLeft = layoutLeft;
		this.layoutRight = layoutRight;
		this.adapter = adapter;
		this.updateMediaTypeListener = new UpdateMediaType();
		this.cache = ThumbnailCache.getInstance();
		// The context is read through getAdapter, so the adapter must be assigned first and must
		// not be null.
		mediaManager = SimpleChatApplication.getInstance(getAdapter().getContext()).getMediaManager();
	}

	public ThumbnailCache getCache() {
		return cache;
	}

	protected UpdateMediaType getUpdateMediaType() {
		return updateMediaTypeListener;
	}

	protected void animationItem(View view) {
		Animation animation = AnimationUtils.loadAnimation(adapter.getContext(), android.R.anim.fade_in);
		// Stretches the platform fade-in to one second.
		animation.setDuration(1000);
		view.startAnimation(animation);
	}

	public View buildItemView(MessageFb aItem, int pos, boolean imageItem, View convertView) {
		// left is true for received messages, matching the side chosen below.
		View view = buildViewHolder(convertView, !aItem.isSend());
		return aItem.isSend() ? buildItemViewRight(aItem, pos, imageItem, view) : buildItemViewLeft(aItem, pos, imageItem, view);
	}

	protected abstract View buildViewHolder(View convertView, boolean left);

	public abstract View buildItemViewLeft(MessageFb aItem, int position, boolean imageView, View v);

	public abstract View buildItemViewRight(MessageFb aItem, int position, boolean imageView, View v);

	public abstract Intent buildIntent(String cacheKey);

	public int getLayoutLeft() {
		return layoutLeft;
	}

	public ListAdapterMessageMedia getAdapter() {
		return adapter;
	}

	public int getLayoutRight() {
		return layoutRight;
	}

	public MediaSqlManager getMediaManager() {
		return mediaManager;
	}
}
