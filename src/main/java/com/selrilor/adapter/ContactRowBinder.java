/*
 * Binds one contact row of item_list_contact for the list and alphabetical adapters, which each
 * own an instance and set its callback, viewStatus, filter and scroll fields. getView inflates a
 * row once, caches its child views in a ViewHolder kept as the view's tag, and on every call sets
 * each part of the row both ways, since rows are recycled between contacts. contactOf turns an
 * update notification into the contact to apply, after the search filter. presence is static so
 * the grid mode picks the same icon.
 */
package com.selrilor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrilor.R;
import com.selrilor.application.AvatarManager;
import com.selrilor.asyncimg.ImageUserDisplayer;
import com.selrilor.asyncimg.ViewReceivedCallback;
import com.selrilor.entity.User;
import com.selrilor.util.AppUtil;
import com.selrilor.util.BitmapUtil;
import com.selrilor.util.StringUtil;

/**
 * Fills an item_list_contact row for a user as the group mode shows it: name, birthday cake,
 * presence, device, unread count, last message or status, and the avatar, which the callback
 * draws when the list is not scrolling.
 */
class ContactRowBinder {

	/**
	 * Child views found once per inflated row, so a recycled row skips the findViewById lookups.
	 */
	private static class ViewHolder {
		TextView name;
		ImageView icon;
		ImageView show;
		ImageView device;
		LinearLayout layoutNotifyMessage;
		TextView countMsg;
		TextView textLastMessage;
	}

	private final Context context;
	private final Bitmap unknown;
	private final Drawable drawableBirthday;
	private final Drawable iconMessage;
	/**
	 * Receives one ImageUserDisplayer per row bound while not scrolling; the adapters replace it
	 * through setImageReceivedCallback.
	 */
	ViewReceivedCallback callback;
	boolean viewStatus = false;
	/** The search text; contacts whose name does not match it are left out of updates. */
	String filter = "";
	/** True while the list scrolls: avatars are not loaded then. */
	boolean scroll = false;

	ContactRowBinder(Context context, ViewReceivedCallback callback) {
		this.context = context;
		this.callback = callback;
		// Placeholder avatar, cropped square with corners rounded by 20 pixels, set on every row
		// before any real avatar is asked for.
		unknown = AvatarManager.getCroppedBitmap(AvatarManager.loadBitmap(context, R.drawable.unknown), 20);
		float density = BitmapUtil.getDensity(context);
		drawableBirthday = context.getResources().getDrawable(R.drawable.birthday);
		// Sized in density pixels: 16 pixels at density 1, 32 at density 2.
		drawableBirthday.setBounds(0, 0, (int) (16 * density), (int) (16 * density));
		iconMessage = context.getResources().getDrawable(R.drawable.conversations);
		iconMessage.setBounds(0, 0, 16, 16);
	}

	/**
	 * The contact an "update_user" notification's Bundle brings, or null when it brings none or
	 * the search filter leaves him out.
	 */
	User contactOf(Object update) {
		if (!(update instanceof Bundle)) return null;
		User item = ((Bundle) update).getParcelable("user");
		if (item == null) return null;
		// A null or empty filter lets every contact through; otherwise the contact passes only
		// when AppUtil.ultraEquals of his full name and the filter is true.
		return filter != null && filter.length() > 0 && !AppUtil.ultraEquals(item.getFullName(), filter) ? null : item;
	}

	View getView(User user, View convertView) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_list_contact, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.TextViewName);
			holder.icon = (ImageView) convertView.findViewById(R.id.ImageViewUser);
			holder.show = (ImageView) convertView.findViewById(R.id.ImageViewShow);
			holder.device = (ImageView) convertView.findViewById(R.id.imageViewDevice);
			holder.layoutNotifyMessage = (LinearLayout) convertView.findViewById(R.id.layoutRight);
			holder.countMsg = (TextView) convertView.findViewById(R.id.TextViewMsgCount);
			holder.textLastMessage = (TextView) convertView.findViewById(R.id.textViewLastMessage);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Every branch below sets visibility both ways; with only the visible case, a recycled row
		// would keep the previous contact's badge or text.
		if (user.getCountMsgNotRead() > 0) {
			holder.countMsg.setText(user.getCountMsgNotRead() + "");
			holder.layoutNotifyMessage.setVisibility(View.VISIBLE);
		} else {
			holder.layoutNotifyMessage.setVisibility(View.GONE);
		}
		holder.name.setText(user.getFullName());
		holder.name.setCompoundDrawables(null, null, user.isBirthDay() ? drawableBirthday : null, null);

		// The placeholder goes first so a recycled row never shows the previous contact's avatar;
		// while scrolling no load is asked, and the row keeps the placeholder until the adapter
		// redraws on idle.
		holder.icon.setImageBitmap(unknown);
		if (!scroll) {
			callback.onDisplayerReceived(new ImageUserDisplayer(context, holder.icon, user, false));
		}

		// A last message wins over the status: with viewStatus true, a contact with a message
		// shows it cut by StringUtil.truncate with 50, and one without falls back to his status,
		// drawn with no icon.
		if (user.getLastMessage() != null && user.getLastMessage().length() > 0) {
			holder.textLastMessage.setText(StringUtil.truncate(user.getLastMessage(), 50));
			holder.textLastMessage.setVisibility(View.VISIBLE);
			holder.textLastMessage.setCompoundDrawables(iconMessage, null, null, null);
		} else if (viewStatus && user.getStatus() != null && user.getStatus().length() > 0) {
			holder.textLastMessage.setText(user.getStatus());
			holder.textLastMessage.setVisibility(View.VISIBLE);
			holder.textLastMessage.setCompoundDrawables(null, null, null, null);
		} else {
			holder.textLastMessage.setVisibility(View.GONE);
		}

		holder.show.setImageResource(presence(user));
		// Device names match exactly and case-sensitively; any other value, null included, hides
		// the icon.
		if ("Android".equals(user.getDevice())) {
			holder.device.setVisibility(View.VISIBLE);
			holder.device.setImageResource(R.drawable.device_android_gr);
		} else if ("iOS".equals(user.getDevice())) {
			holder.device.setVisibility(View.VISIBLE);
			holder.device.setImageResource(R.drawable.device_apple_gr);
		} else {
			holder.device.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Away is checked first, so a contact both away and online gets the away icon.
	 */
	static int presence(User user) {
		if (user.isAway()) return R.drawable.presence_away;
		return user.isOnline() ? R.drawable.presence_online : R.drawable.presence_offline;
	}
}
